/*
 * Robolectric tests for AnySoundPlayer cover several behaviours: which volume-control stream each
 * play type sets and restores, how the play methods obey the ringer mode and vibrate,
 * media-message duration, and DTMF tones with their failure path. One-shot vibration is tested
 * too. setUp builds a fresh Activity and an adapter with logging off, and results are read back
 * through shadows.
 */
package cn.velmeria.phoneplus.audioadapter.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class AnySoundPlayerTest
{
	private static final int DURATION_MS = 1200;

	/**
	 * Lets assertFollowsRingerMode drive different play methods through one loop; isCheckSetting
	 * reaches only the methods that accept it.
	 */
	private interface Play
	{
		void play(AnySoundPlayer player, boolean isCheckSetting);
	}

	private Activity       m_Activity;
	private AudioManager   m_AudioManager;
	private AudioAdapter   m_Adapter;
	private ShadowVibrator m_Vibrator;

	@Before
	public void setUp()
	{
		// Every data source reports 1200 ms, so players can prepare without real media and the
		// duration has a known value.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
		m_AudioManager = (AudioManager) m_Activity.getSystemService(Context.AUDIO_SERVICE);
		m_Adapter = new AudioAdapter(m_Activity, AudioAdapter.LOG_LEVEL_NOLOG);
		m_Vibrator = Shadows.shadowOf((Vibrator) m_Activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void eachTypeSetsVolumeStreamUntilRelease()
	{
		// The resource and media-message types take their stream from the adapter's config, so the
		// expected values read that same config instead of fixed constants.
		int[][] typeToStream = {
				{ AnySoundPlayer.ANY_PLAY_TYPE_RINGTONE, AudioManager.STREAM_RING },
				{ AnySoundPlayer.ANY_PLAY_TYPE_DTMF, AudioManager.STREAM_RING },
				{ AnySoundPlayer.ANY_PLAY_TYPE_RESOURCE, m_Adapter.getAudioConfig().getRingStreamType() },
				{ AnySoundPlayer.ANY_PLAY_TYPE_MEDIAMSG, m_Adapter.getAudioConfig().getStreamType() } };
		// Sets a distinct starting stream, so the check after release shows the stream went back
		// to it.
		m_Activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		for (int[] pair : typeToStream)
		{
			AnySoundPlayer player = new AnySoundPlayer(m_Activity, pair[0], m_Adapter);
			assertEquals(pair[1], m_Activity.getVolumeControlStream());
			player.release();
			assertEquals(AudioManager.STREAM_MUSIC, m_Activity.getVolumeControlStream());
		}
	}

	@Test
	public void playSoundStartsUnlessUriIsNull()
	{
		AnySoundPlayer player = new AnySoundPlayer(m_Activity, AnySoundPlayer.ANY_PLAY_TYPE_RINGTONE, m_Adapter);
		assertEquals(0, player.playSound(Uri.parse("file:///sdcard/ring.ogg"), false));
		assertTrue(player.isPlayingMediaMsg());
		// A null Uri returns -1, and the player no longer reports the earlier playback as running.
		assertEquals(-1, player.playSound((Uri) null, false));
		assertFalse(player.isPlayingMediaMsg());
	}

	@Test
	public void mediaMsgPlaysWithItsDuration() throws Exception
	{
		// Gives setMediaMsgSource an existing path; the duration comes from the provider set in
		// setUp.
		File message = File.createTempFile("message", ".amr");
		message.deleteOnExit();
		AnySoundPlayer player = new AnySoundPlayer(m_Activity, AnySoundPlayer.ANY_PLAY_TYPE_MEDIAMSG, m_Adapter);
		player.setMediaMsgSource(message.getPath());
		assertEquals(DURATION_MS, player.getMediaMsgDuration());
		player.playMediaMsg();
		assertTrue(player.isPlayingMediaMsg());
		player.stop();
		// After stop the duration reads 0, no longer 1200.
		assertEquals(0, player.getMediaMsgDuration());
		assertFalse(player.isPlayingMediaMsg());
	}

	/**
	 * Silent does nothing, vibrate mode vibrates the repeating pattern when vibrates is set, normal
	 * mode plays; with isCheckSetting false (where checkSettings holds it) nothing happens.
	 */
	private void assertFollowsRingerMode(Play play, boolean vibrates, boolean... checkSettings)
	{
		int[] ringerModes = { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE,
				AudioManager.RINGER_MODE_NORMAL };
		// Each check value runs against all three ringer modes with a fresh player, and the
		// release at the end keeps one round's playback or vibration from leaking into the next.
		for (boolean check : checkSettings)
		{
			for (int ringerMode : ringerModes)
			{
				m_AudioManager.setRingerMode(ringerMode);
				AnySoundPlayer player = new AnySoundPlayer(m_Activity, AnySoundPlayer.ANY_PLAY_TYPE_RINGTONE, m_Adapter);
				play.play(player, check);
				// Playback is expected only in normal mode with the check on; for example, check
				// false in normal mode must stay silent.
				assertEquals(check && ringerMode == AudioManager.RINGER_MODE_NORMAL, player.isPlayingMediaMsg());
				boolean vibrating = check && vibrates && ringerMode == AudioManager.RINGER_MODE_VIBRATE;
				assertEquals(vibrating, m_Vibrator.isVibrating());
				if (vibrating)
				{
					assertArrayEquals(new long[] { 100, 3000, 2000, 3000, 2000, 3000, 2000, 3000, 2000, 3000 },
							m_Vibrator.getPattern());
					assertEquals(2, m_Vibrator.getRepeat());
				}
				player.release();
			}
		}
	}

	@Test
	public void ringTonesFollowRingerMode()
	{
		// playRingTong takes no check flag, so its lambda ignores check and the helper runs it
		// only with true.
		assertFollowsRingerMode((player, check) -> player.playRingTong(RingtoneManager.TYPE_RINGTONE), true, true);
		assertFollowsRingerMode((player, check) -> player.playRingToneByDefault(RingtoneManager.TYPE_RINGTONE, check),
				true, true, false);
		assertFollowsRingerMode((player, check) -> player.playRingToneByResource(0x7f0b0001, check), true, true, false);
	}

	@Test
	public void soundByResourceFollowsRingerModeWithoutVibration()
	{
		// vibrates is false, so in vibrate mode this method must neither play nor vibrate.
		assertFollowsRingerMode((player, check) -> player.playSoundByResource(0x7f0b0001, check), false, true, false);
	}

	@Test
	public void dtmfPlaysToneAndVibratesWhenAsked()
	{
		AnySoundPlayer player = new AnySoundPlayer(m_Activity, AnySoundPlayer.ANY_PLAY_TYPE_DTMF, m_Adapter);
		// A third argument of 0 asks for no vibration, and the tone constant is what ToneGenerator
		// records as the type.
		assertEquals(0, player.playDtmf(AnySoundPlayer.ANY_PLAY_DTMF_5, 150, 0));
		// Takes the last recorded tone, because the shadow's static list may hold earlier ones.
		ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1);
		assertEquals(AnySoundPlayer.ANY_PLAY_DTMF_5, tone.type());
		assertEquals(Duration.ofMillis(150), tone.duration());
		assertFalse(m_Vibrator.isVibrating());

		// A nonzero third argument, here 30, makes the same call vibrate as well.
		assertEquals(0, player.playDtmf(AnySoundPlayer.ANY_PLAY_DTMF_9, 150, 30));
		assertTrue(m_Vibrator.isVibrating());
	}

	/**
	 * A phone whose tone generator cannot start, as the native setup fails on some devices.
	 */
	@Implements(ToneGenerator.class)
	public static class FailingToneGenerator
	{
		/**
		 * Replaces ToneGenerator's constructor only in the test that names this shadow, so
		 * creating a generator throws.
		 */
		@Implementation
		protected void __constructor__(int streamType, int volume)
		{
			throw new RuntimeException("Init failed");
		}
	}

	@Test
	@Config(shadows = FailingToneGenerator.class)
	public void dtmfFailsWithoutToneGenerator()
	{
		AnySoundPlayer player = new AnySoundPlayer(m_Activity, AnySoundPlayer.ANY_PLAY_TYPE_DTMF, m_Adapter);
		// The failure comes back as -1 and does not propagate as an exception.
		assertEquals(-1, player.playDtmf(AnySoundPlayer.ANY_PLAY_DTMF_5, 150, 30));
	}

	@Test
	public void vibrateOnceVibratesForGivenTime()
	{
		// A null context is accepted and does nothing.
		AnySoundPlayer.vibrateOnce(null, 300);
		assertFalse(m_Vibrator.isVibrating());
		AnySoundPlayer.vibrateOnce(m_Activity, 300);
		assertEquals(300, m_Vibrator.getMilliseconds());
	}
}
