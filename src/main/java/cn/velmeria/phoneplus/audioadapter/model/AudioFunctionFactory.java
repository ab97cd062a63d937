/*
 * Maps a function name read from the config to an AudioFunction that applies the stored value to
 * AudioManager, and rejects every other name.
 */
package cn.velmeria.phoneplus.audioadapter.model;

import android.media.AudioManager;

/**
 * 按名字创建音频操作
 */
public class AudioFunctionFactory
{
	public static AudioFunction create(String name, int value)
	{
		if("setSpeakerphoneOn".equals(name))
		{
			return new AudioFunction(value)
			{
				public void doFunction(AudioManager audioManager)
				{
					// Any nonzero value turns the speakerphone on: 1 or -1 gives on, and only 0
					// gives off.
					audioManager.setSpeakerphoneOn(m_Value != 0);
				}
			};
		}
		else if("setMode".equals(name))
		{
			return new AudioFunction(value)
			{
				public void doFunction(AudioManager audioManager)
				{
					audioManager.setMode(m_Value);
				}
			};
		}
		// 未知的操作名使配置加载失败
		throw new IllegalArgumentException("unknown audio function: " + name);
	}
}
