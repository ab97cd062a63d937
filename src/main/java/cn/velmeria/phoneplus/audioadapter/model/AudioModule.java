/*
 * A named mode whose functions run against AudioManager in the order they were added, so with two
 * setMode calls the last one decides the final mode.
 */
package cn.velmeria.phoneplus.audioadapter.model;

import android.media.AudioManager;

import java.util.ArrayList;

/**
 * 音频模式：一组按加入顺序执行的音频操作
 */
public class AudioModule
{
	private String                   m_Name;
	private ArrayList<AudioFunction> m_Functions = new ArrayList<AudioFunction>();
	
	public AudioModule(String name)
	{
		m_Name = name;
	}
	
	public String getName()
	{
		return m_Name;
	}
	
	public void addFunction(AudioFunction func)
	{
		m_Functions.add(func);
	}
	
	public void doFunctions(AudioConfig config, AudioManager audioManager)
	{
		// A module with no functions leaves AudioManager untouched.
		for(AudioFunction func : m_Functions)
		{
			func.doFunction(audioManager);
		}
	}
}
