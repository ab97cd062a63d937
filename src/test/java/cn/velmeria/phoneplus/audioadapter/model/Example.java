/*
 * Runs the adapter end to end under Robolectric and prints what happened: the result of reading
 * the asset config, the speakerphone after speakerOn, and mode and speaker after reset. It then
 * prints each tone that a DTMF player recorded.
 */
package cn.velmeria.phoneplus.audioadapter.model;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The example: Robolectric plays the phone and hands in an Activity, as an app would.
 * Run it with mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		AudioAdapter adapter = new AudioAdapter(activity, AudioAdapter.LOG_LEVEL_ALL);
		// Prints false and does not stop if the file cannot be read, so the later lines still run
		// on the config already loaded.
		System.out.println("readConfig: " + adapter.readConfig("src/main/assets/", "audio.xml"));
		adapter.setRightMode("speakerOn");
		System.out.println("speakerOn -> speakerphone: " + audioManager.isSpeakerphoneOn());
		adapter.setRightMode("reset");
		System.out.println("reset -> mode: " + audioManager.getMode() + ", speakerphone: " + audioManager.isSpeakerphoneOn());

		AnySoundPlayer player = new AnySoundPlayer(activity, AnySoundPlayer.ANY_PLAY_TYPE_DTMF, adapter);
		player.playDtmf(AnySoundPlayer.ANY_PLAY_DTMF_1, 150, 0);
		// Lists every tone ToneGenerator recorded, with its duration in milliseconds.
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones())
		{
			System.out.println("played tone " + tone.type() + " for " + tone.duration().toMillis() + " ms");
		}
		player.release();
	}
}
