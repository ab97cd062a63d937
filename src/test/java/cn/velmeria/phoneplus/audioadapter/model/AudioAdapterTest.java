/*
 * Robolectric tests for AudioAdapter cover the built-in modes it starts with, audio focus,
 * logging, and loading configs from a stream, a file or an encrypted stream. A failed load must
 * keep the config that was there before, which assertSpeakerOnAnswers checks through the built-in
 * speakerOn mode.
 */
package cn.velmeria.phoneplus.audioadapter.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AudioAdapterTest
{
	/**
	 * Stream types 3 and 5 and a module that sets mode 3 and then 2; since functions run in order,
	 * inCall ends on MODE_IN_CALL.
	 */
	private static final String CALL_CONFIG = "<config streamType=\"3\" ringStreamType=\"5\">"
			+ "<module name=\"inCall\"><function name=\"setMode\" value=\"3\"/>"
			+ "<function name=\"setMode\" value=\"2\"/></module></config>";

	private Activity     m_Activity;
	private AudioManager m_AudioManager;
	private AudioAdapter m_Adapter;

	@Before
	public void setUp()
	{
		m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
		m_AudioManager = (AudioManager) m_Activity.getSystemService(Context.AUDIO_SERVICE);
		m_Adapter = new AudioAdapter(m_Activity, AudioAdapter.LOG_LEVEL_ALL);
	}

	private static InputStream stream(byte[] bytes)
	{
		return new ByteArrayInputStream(bytes);
	}

	private void assertSpeakerOnAnswers()
	{
		// Switching the speaker off first means a true reading can only come from the mode.
		m_AudioManager.setSpeakerphoneOn(false);
		m_Adapter.setRightMode("speakerOn");
		assertTrue(m_AudioManager.isSpeakerphoneOn());
	}

	@Test
	public void builtInModesSwitchSpeakerAndReset()
	{
		m_Adapter.setRightMode("speakerOn");
		assertTrue(m_AudioManager.isSpeakerphoneOn());
		m_Adapter.setRightMode("speakerOff");
		assertFalse(m_AudioManager.isSpeakerphoneOn());

		m_AudioManager.setMode(AudioManager.MODE_IN_CALL);
		m_AudioManager.setSpeakerphoneOn(true);
		// These modes must leave an in-call mode and the speakerphone as they were.
		for (String mode : new String[] { "afterVoice", "processIncall", "ringBack" })
		{
			m_Adapter.setRightMode(mode);
			assertEquals(AudioManager.MODE_IN_CALL, m_AudioManager.getMode());
			assertTrue(m_AudioManager.isSpeakerphoneOn());
		}
		m_Adapter.setRightMode("reset");
		assertEquals(AudioManager.MODE_NORMAL, m_AudioManager.getMode());
		assertFalse(m_AudioManager.isSpeakerphoneOn());
	}

	@Test
	public void audioFocusIsRequestedAndAbandoned()
	{
		ShadowAudioManager shadow = Shadows.shadowOf(m_AudioManager);
		m_Adapter.requestAudioFocus();
		// The focus request is expected to be a transient gain on the voice-call stream.
		assertEquals(AudioManager.STREAM_VOICE_CALL, shadow.getLastAudioFocusRequest().streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadow.getLastAudioFocusRequest().durationHint);

		// Abandons with another listener first so that a recorded listener exists; the adapter's
		// call must then leave the recorded one null.
		m_AudioManager.abandonAudioFocus(focusChange -> { });
		m_Adapter.abandonAudioFocus();
		assertNull(shadow.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void setRightModeLogsUnlessNoLog()
	{
		m_Adapter.setRightMode("reset");
		// With LOG_LEVEL_ALL the mode name is logged under the AudioAdapter tag, and with
		// LOG_LEVEL_NOLOG nothing is.
		assertEquals("setRightMode:reset", ShadowLog.getLogsForTag("AudioAdapter").get(0).msg);

		ShadowLog.clear();
		new AudioAdapter(m_Activity, AudioAdapter.LOG_LEVEL_NOLOG).setRightMode("reset");
		assertTrue(ShadowLog.getLogsForTag("AudioAdapter").isEmpty());
	}

	@Test
	public void initDataReplacesConfig()
	{
		assertTrue(m_Adapter.initData(stream(CALL_CONFIG.getBytes(StandardCharsets.UTF_8))));
		m_Adapter.setRightMode("inCall");
		assertEquals(AudioManager.MODE_IN_CALL, m_AudioManager.getMode());

		new AnySoundPlayer(m_Activity, AnySoundPlayer.ANY_PLAY_TYPE_RESOURCE, m_Adapter);
		// Resource players take ringStreamType 5 and media-message players take streamType 3 from
		// the loaded config.
		assertEquals(5, m_Activity.getVolumeControlStream());
		new AnySoundPlayer(m_Activity, AnySoundPlayer.ANY_PLAY_TYPE_MEDIAMSG, m_Adapter);
		assertEquals(3, m_Activity.getVolumeControlStream());
	}

	@Test
	public void unreadableConfigKeepsEarlierOne()
	{
		// The first input is malformed XML and the second names an unknown function, so both loads
		// return false.
		assertFalse(m_Adapter.initData(stream("<config><module name=\"x\"></config>".getBytes(StandardCharsets.UTF_8))));
		assertFalse(m_Adapter.initData(stream(("<config><module name=\"x\">"
				+ "<function name=\"setVolume\" value=\"1\"/></module></config>").getBytes(StandardCharsets.UTF_8))));
		assertSpeakerOnAnswers();
	}

	@Test
	public void readConfigLoadsFileOrFails()
	{
		// The path resolves against the test's working directory, and a missing file returns
		// false.
		assertTrue(m_Adapter.readConfig("src/main/assets/", "audio.xml"));
		assertSpeakerOnAnswers();
		assertFalse(m_Adapter.readConfig("src/main/assets/", "missing.xml"));
	}

	@Test
	public void encryptedConfigLoadsWithItsKeyOnly() throws Exception
	{
		// Encrypts with the same transformation as Encryption.decrypt and a key of 16 UTF-8 bytes.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"));
		byte[] encrypted = cipher.doFinal(CALL_CONFIG.getBytes(StandardCharsets.UTF_8));

		// A wrong key fails the load and leaves the built-in modes active.
		assertFalse(m_Adapter.initData(stream(encrypted), "fedcba9876543210"));
		assertSpeakerOnAnswers();

		assertTrue(m_Adapter.initData(stream(encrypted), "0123456789abcdef"));
		m_Adapter.setRightMode("inCall");
		assertEquals(AudioManager.MODE_IN_CALL, m_AudioManager.getMode());
	}
}
