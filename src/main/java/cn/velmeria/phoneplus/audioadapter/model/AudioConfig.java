/*
 * Holds the parsed audio policy: modes looked up by name, plus the stream types that players use
 * for voice messages and resource ringtones. The two stream types keep the Android defaults unless
 * a config element overrides them.
 */
package cn.velmeria.phoneplus.audioadapter.model;

import android.media.AudioManager;

import java.util.HashMap;

/**
 * 音频策略配置：按名字保存的模式，以及播放时使用的音频流类型
 */
public class AudioConfig
{
	/**
	 * Keyed by module name, so adding a module under a name already present replaces the earlier
	 * module.
	 */
	private HashMap<String, AudioModule> m_Modules 	= new HashMap<String, AudioModule>();
	private int    m_StreamType 					= AudioManager.STREAM_VOICE_CALL;  // 语音消息的音频流
	private int    m_RingStreamType 				= AudioManager.STREAM_RING;        // 资源铃声的音频流
	
	public void addModule(AudioModule module)
	{
		m_Modules.put(module.getName(), module);
	}
	
	public AudioModule getAudioModule(String name)
	{
		// Returns null for a name that no module was added under.
		return m_Modules.get(name);
	}
	
	public int getStreamType()
	{
		return m_StreamType;
	}
	
	public void setStreamType(int streamType)
	{
		m_StreamType = streamType;
	}
	
	public int getRingStreamType()
	{
		return m_RingStreamType;
	}
	
	public void setRingStreamType(int ringStreamType)
	{
		m_RingStreamType = ringStreamType;
	}
}
