/*
 * Holds the audio configuration as named modules of AudioManager operations and applies one by
 * name through setRightMode. The constructor installs a built-in default, which initData overloads
 * or readConfig can replace from a plain stream, an encrypted stream or a file; a failed parse
 * keeps the previous configuration. It also requests and abandons transient focus on the
 * voice-call stream and gates logging through a static flag.
 */
package cn.velmeria.phoneplus.audioadapter.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 音频策略管理类
 */
public class AudioAdapter
{
	public static final int LOG_LEVEL_NOLOG		 		= -1;
    public static final int LOG_LEVEL_ADAPTER           = 0;
	public static final int LOG_LEVEL_ACTIVITY 		 	= 1;
	public static final int LOG_LEVEL_MANAGER 			= 2;
	public static final int LOG_LEVEL_DATABASE 			= 3;
	public static final int LOG_LEVEL_ALL			 	= 4;
	private static String  TAG 							= "AudioAdapter";
	/**
	 * Static, so constructing any adapter sets logging for all of them, and the last constructor
	 * called wins.
	 */
	private static boolean isPrintLog  					= false;
	private AudioConfig    m_AudioConfig;   // 当前的配置信息
	private AudioManager   m_AudioManager;  // Audio管理类
	
	public AudioAdapter(Context context,int PrintLogLevel)
	{
		m_AudioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	// Only NOLOG is distinguished; every other level switches on all logging equally.
    	if(PrintLogLevel != LOG_LEVEL_NOLOG)
    	{
    		isPrintLog = true;
    	}
    	else
    		isPrintLog = false;
        initData();
	}
	
	/**
	 * 从输入流解析配置
	 */
	public boolean initData(InputStream instream)
	{
		boolean iRet = false;
		
		try {
			// The field is assigned only if parse returns, so on an exception the previous
			// configuration stays in place.
			m_AudioConfig = ParserConfig.parse(instream);
			iRet = true;
		} catch (Exception e) {
			iRet = false;
			e.printStackTrace();
		}
		
		return iRet;
	}
	
	/**
	 * 解密输入流后解析配置
	 */
	public boolean initData(InputStream instream, String key)
	{
	    boolean iRet = false;
	    try 
	    {
	        // Reads the whole stream into memory, decrypts it with key and parses the result; an
	        // exception at any step returns false.
	        byte[] encrypted = Encryption.getByteArray(instream);
	        byte[] decrypted = Encryption.decrypt(key, encrypted);
	        InputStream is = Encryption.getInputStream(decrypted);
	        iRet = initData(is);
	        is.close();
	    } 
	    catch (Exception e) 
	    {
	        iRet = false;
	        e.printStackTrace();
	    }
	 
	    return iRet;
	}
	
	/**
	 * Always replaces the current configuration and returns true; afterVoice, processIncall and
	 * ringBack are added with no functions, while speakerOn, speakerOff and reset call
	 * setSpeakerphoneOn with 1 or 0, and reset also calls setMode with 0.
	 */
	public boolean initData()
	{
		AudioConfig config = new AudioConfig();
		AudioModule module = null;
		AudioFunction func = null;
		
		module = new AudioModule("afterVoice");
		config.addModule(module);
		module = new AudioModule("processIncall");
		config.addModule(module);
		// 扬声器打开
		module = new AudioModule("speakerOn");
		func = AudioFunctionFactory.create("setSpeakerphoneOn", 1);
		module.addFunction(func);
		config.addModule(module);
		// 扬声器关闭
		module = new AudioModule("speakerOff");
		func = AudioFunctionFactory.create("setSpeakerphoneOn", 0);
		module.addFunction(func);		
		config.addModule(module);
		// reset
		module = new AudioModule("reset");
		func = AudioFunctionFactory.create("setMode", 0);
		module.addFunction(func);
		func = AudioFunctionFactory.create("setSpeakerphoneOn", 0);
		module.addFunction(func);		
		config.addModule(module);
		module = new AudioModule("ringBack");
		config.addModule(module);
		m_AudioConfig = config;
		return true;
	}
	
	public AudioConfig getAudioConfig()
	{
		return m_AudioConfig;
	}
	
	protected String getXMLContent(InputStream instream) throws IOException
	{
		StringBuilder result = new StringBuilder();
		// Uses the platform default charset and appends "\n" to each line, so CRLF endings come
		// out as LF and the result ends with a newline.
		BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
		String line = "";
		while((line = reader.readLine()) != null)
		{
			result.append(line + "\n");
		}
		
		return result.toString();
	}
	
	/**
	 * 按模式名设置模式
	 */
	public void setRightMode(String retmode)
	{
	    log("setRightMode:" + retmode);
		// Runs the named module's functions against the current configuration and AudioManager.
		m_AudioConfig.getAudioModule(retmode).doFunctions(m_AudioConfig, m_AudioManager);
	}
	/**
	 * 请求获取焦点
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void requestAudioFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			// The null listener means no focus-change callbacks are received; the SDK check skips
			// the call below API level 8.
			m_AudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void abandonAudioFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			m_AudioManager.abandonAudioFocus(null);
		}
	}
	
	public static void log(String msg)
	{
		if(isPrintLog)
		{
			Log.i(TAG,msg);
		}
	}
	
	public static void logE(String msg)
	{
		if(isPrintLog)
		{
			Log.e(TAG, msg);
		}
	}
	
	public boolean readConfig(String path,String filename)
	{
		// Strings are concatenated directly, so path needs a trailing separator: "/data/cfg/" +
		// "audio.xml" works, but "/data/cfg" + "audio.xml" names /data/cfgaudio.xml; the method
		// returns true only when the file exists and parses.
		File file=new File(path+ filename);
		if(file.exists() && file.isFile())
		{
			FileInputStream fis=null;
            try 
			{
				fis = new FileInputStream(file);
				boolean ret=initData(fis);
				if(ret)
				{
					return true;
				}
				else
				{
				    Log.d("readConfig","readConfig1:mode配置失败！");
					return false;
				}
			} 
			catch (FileNotFoundException e) {
			    Log.d("readConfig","readConfig2:mode配置失败！");
				e.printStackTrace();
			}
            finally
            {
                // Runs even after the returns inside try, so the stream is closed on both success
                // and failure.
                if(fis!=null)
                {
                    try {
                        fis.close();
                    } 
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
			
		}
		else
		{
			Log.d("readConfig","readConfig3:mode配置失败！");
			return false;
		}
		return false;
	}
}
