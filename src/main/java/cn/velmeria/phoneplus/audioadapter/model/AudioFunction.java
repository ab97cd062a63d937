/*
 * Base for one AudioManager call bound to an integer; subclasses read m_Value when doFunction
 * runs.
 */
package cn.velmeria.phoneplus.audioadapter.model;

import android.media.AudioManager;

/**
 * 音频操作：以一个值调用一次AudioManager
 */
public abstract class AudioFunction
{
	protected int m_Value;
	
	public AudioFunction(int value)
	{
		m_Value = value;
	}
	
	public abstract void doFunction(AudioManager audioManager);
}
