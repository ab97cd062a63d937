/*
 * Wraps Android playback for one kind of sound: ringing, DTMF key tones, packaged resource sounds
 * or a recorded voice message, chosen once in the constructor. The constructor picks the audio
 * stream and the player. DTMF gets a ToneGenerator and every other type gets a MediaPlayer. It
 * also switches the hosting Activity's volume keys to that stream and remembers the previous one,
 * which release() puts back while freeing the players. The ring methods read the system ringer
 * mode and vibrate setting to decide whether to play, vibrate, both or neither, and each sound
 * path goes through playSound, which resets the shared MediaPlayer. Voice messages need
 * setMediaMsgSource before playMediaMsg, and the position and duration queries read that same
 * player.
 */
package cn.velmeria.phoneplus.audioadapter.model;

import android.app.Activity;
import android.content.Context;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 播放声音的类，用于播放铃声，DTMF音，语音消息。
 * 播放音频时，音频流的类型需要根据不同的手机产品在adapter中配置<br>
 */
public class AnySoundPlayer{

    /**
     * Vibrates once without needing an instance; a null context does nothing, and the duration in
     * milliseconds goes straight to Vibrator.vibrate.
     */
    public static void vibrateOnce(Context context,int milliseconds)
    {
        if (context!=null)
        {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            vibrator.vibrate(milliseconds);
        }
    }
    
    /**
     * Type codes for the constructor; any value other than the first three takes its final branch,
     * so it gets a MediaPlayer on the adapter's stream type, the same as MEDIAMSG.
     */
    public static final int                        ANY_PLAY_TYPE_RINGTONE       = 1;
    public static final int                        ANY_PLAY_TYPE_DTMF           = 2;
    public static final int                        ANY_PLAY_TYPE_RESOURCE       = 3;
    public static final int                        ANY_PLAY_TYPE_MEDIAMSG       = 4;

    public static final int                        ANY_PLAY_DTMF_NONE           = -1;
    /**
     * These aliases let callers pass the values straight to playDtmf, which hands them unchanged
     * to ToneGenerator.startTone.
     */
    public static final int                        ANY_PLAY_DTMF_0              = ToneGenerator.TONE_DTMF_0;
    public static final int                        ANY_PLAY_DTMF_1              = ToneGenerator.TONE_DTMF_1;
    public static final int                        ANY_PLAY_DTMF_2              = ToneGenerator.TONE_DTMF_2;
    public static final int                        ANY_PLAY_DTMF_3              = ToneGenerator.TONE_DTMF_3;
    public static final int                        ANY_PLAY_DTMF_4              = ToneGenerator.TONE_DTMF_4;
    public static final int                        ANY_PLAY_DTMF_5              = ToneGenerator.TONE_DTMF_5;
    public static final int                        ANY_PLAY_DTMF_6              = ToneGenerator.TONE_DTMF_6;
    public static final int                        ANY_PLAY_DTMF_7              = ToneGenerator.TONE_DTMF_7;
    public static final int                        ANY_PLAY_DTMF_8              = ToneGenerator.TONE_DTMF_8;
    public static final int                        ANY_PLAY_DTMF_9              = ToneGenerator.TONE_DTMF_9;
    public static final int                        ANY_PLAY_DTMF_A              = ToneGenerator.TONE_DTMF_A;
    public static final int                        ANY_PLAY_DTMF_B              = ToneGenerator.TONE_DTMF_B;
    public static final int                        ANY_PLAY_DTMF_RINGBACK       = ToneGenerator.TONE_SUP_RINGTONE;
    public static final int                        ANY_PLAY_DTMF_BUSY           = ToneGenerator.TONE_SUP_BUSY;

    /**
     * Meant as the ringToneType argument of the ring methods, which pass it to
     * RingtoneManager.getDefaultUri.
     */
    public static final int                        ANY_PLAY_RINGTONE_CALL       = RingtoneManager.TYPE_RINGTONE;


    private AsyncPlayer                            _asyncPlayer                 = null;
    // 播放DTMF声音时使用
    private ToneGenerator                          _toneGenerator               = null;
    // 播放铃声和语音消息时使用
    private MediaPlayer                            _mediaPlayer                 = null;
    private Ringtone                               _ringtone                    = null;

    private Vibrator                               _vibrator                    = null;
    // 记录当前的音频流，当不再播放消息后，需要还原成该值。
    private int                                    _lastStreamType              = AudioManager.STREAM_MUSIC;
    /**
     * Stream used by every player this instance creates and by the Activity's volume keys; set in
     * the constructor and overwritten with STREAM_RING when playDtmf has to create a
     * ToneGenerator.
     */
    private int                                    _defaultStreamType           = AudioManager.STREAM_VOICE_CALL;
    
    private Context                                _context                     = null;

    // 记录当前语音消息的播放时长。
    private int                                    _mediaMsgDuration            = 0;
    
    /**
     * Read only for the RESOURCE type and the final else branch, so it may be null for RINGTONE
     * and DTMF players.
     */
    private AudioAdapter                           mAudioAdapter;

    /**
     * The context must be an Activity, because its volume control stream is read and replaced here
     * and again in release().
     */
    public AnySoundPlayer(Context context,int type,AudioAdapter a)
    {

        _context = context;
        mAudioAdapter = a;

        // 根据不同的ANY_PLAY_TYPE，采用不同的音频流类型和播放器
        if (type == ANY_PLAY_TYPE_RINGTONE)
        {
            _defaultStreamType = AudioManager.STREAM_RING;
            _mediaPlayer = new MediaPlayer();
        }
        else if (type == ANY_PLAY_TYPE_DTMF)
        {
            _defaultStreamType = AudioManager.STREAM_RING;

            if (_toneGenerator == null)
            {
                try
                {
                    // The volume 50 is on ToneGenerator's 0 to 100 scale; a RuntimeException here
                    // is caught so construction still completes, and playDtmf tries again later.
                    _toneGenerator = new ToneGenerator(_defaultStreamType, 50);
                }
                catch (RuntimeException e)
                {
                    // ToneGenerator 创建失败时忽略，不影响其他功能
                    Log.d("<<>>", "AnySoundPlayer create ToneGenerator failed");
                }
            }
        }
        else if (type == ANY_PLAY_TYPE_RESOURCE)
        {
            _defaultStreamType = mAudioAdapter.getAudioConfig().getRingStreamType();
            _mediaPlayer = new MediaPlayer();
        }
        else
        {
            _defaultStreamType = mAudioAdapter.getAudioConfig().getStreamType();
            _mediaPlayer = new MediaPlayer();
        }

        // Saves the Activity's current volume stream before overriding it, so release() can
        // restore it; until then the hardware volume keys adjust _defaultStreamType.
        _lastStreamType = ((Activity) _context).getVolumeControlStream();
        ((Activity) _context).setVolumeControlStream(_defaultStreamType);

        Log.d("<<>>", "commit Volume control:"+ _lastStreamType +"-->"+ _defaultStreamType);

    }


    /**
     * Returns 0 once playback has started and -1 when there is no MediaPlayer (DTMF type, or after
     * release), the URI is null, or setDataSource, prepare or start throws; prepare is synchronous
     * and blocks the calling thread.
     */
    public int playSound(Uri resUri, boolean loop)
    {

        if (_mediaPlayer != null)
        {
            // reset returns the player to idle from any earlier state so a new data source can be
            // set; stream type and looping are applied before prepare.
            _mediaPlayer.reset();
            _mediaPlayer.setAudioStreamType(_defaultStreamType);
            _mediaPlayer.setLooping(loop);

            // Checked after reset, so a null URI still stops and clears whatever was playing
            // before returning -1.
            if (resUri == null)
                return -1;
            else
            {

                try
                {
                    _mediaPlayer.setDataSource(_context, resUri);
                    _mediaPlayer.prepare();
                    _mediaPlayer.start();
                    return 0;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return -1;
                }

            }

        }
        return -1;

    }

    public int playSound(int resId, boolean loop)
    {

        Uri resUri = Uri.parse("android.resource://" + _context.getPackageName() + "/" + resId);

        return playSound(resUri, loop);

    }

    /**
     * 设置语音消息的文件位置。
     */
    public void setMediaMsgSource(String mediaMsgfilePath)
    {

        Log.d("<<>>", "mediaMsgfilepath: " + mediaMsgfilePath);

        if (_mediaPlayer != null)
        {
            // The file stream is closed in the finally block right after setDataSource returns and
            // before prepare; any failure is only printed, and the player is still prepared below.
            _mediaPlayer.reset();
            FileInputStream stream = null;
            try
            {
                stream = new FileInputStream(new File(mediaMsgfilePath));
                _mediaPlayer.setDataSource(stream.getFD());

                Log.d("<<>>", "setDataSource:---->" + stream.getFD());

            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (stream != null)
                        stream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

            _mediaPlayer.setAudioStreamType(_defaultStreamType);

            // If setDataSource failed above, the player is still idle and prepare throws
            // IllegalStateException, which leaves isPrepared false.
            boolean isPrepared = false;
            try
            {
                _mediaPlayer.prepare();
                isPrepared = true;
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // If the file could not be set or prepared, the duration is 0, so the caller can tell
            // that no message is loaded. The cached duration stays until stop() resets it to 0.
            _mediaMsgDuration = isPrepared ? _mediaPlayer.getDuration() : 0;
            Log.d("<<>>", "Get duration: " + _mediaMsgDuration);

        }
    }

    /**
     * Milliseconds cached by setMediaMsgSource; 0 when nothing was loaded or after stop().
     */
    public int getMediaMsgDuration()
    {
        return _mediaMsgDuration;
    }

    /**
     * Returns 0 whenever the player is not playing, so a paused message reports 0 rather than its
     * pause point; otherwise milliseconds from the start.
     */
    public int getMediaMsgPosition()
    {
        if (!isPlayingMediaMsg())
            return 0;

        int position = _mediaPlayer.getCurrentPosition();

        Log.d("<<>>", "getCurrentPosition: " + position);

        return position;
    }

    /**
     * Starts or resumes the message prepared by setMediaMsgSource; after stop() the player must be
     * loaded and prepared again by another setMediaMsgSource call.
     */
    public void playMediaMsg()
    {
        if (_mediaPlayer != null)
            _mediaPlayer.start();

    }

    public boolean isPlayingMediaMsg()
    {

        if (_mediaPlayer != null)
            return _mediaPlayer.isPlaying();

        return false;

    }

    /**
     * 播放设备默认铃声的方式。</br> 采用MediaPlay进行的播放。</br>
     * TYPE_RINGTONE ： 电话通知铃声</br> TYPE_NOTIFICATION： 警报/消息铃声</br>
     * TYPE_ALARM : 响铃
     */
    public int playRingTong(int ringToneType)
    {

        boolean isRing = false;
        boolean isVibrate = false;

        // Ringer mode decides the outcome: SILENT gives neither sound nor vibration, VIBRATE gives
        // vibration only, and NORMAL rings and vibrates only when the ringer vibrate setting is
        // neither OFF nor ONLY_SILENT; the method returns 0 whatever playSound returns.
        AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);

        switch (am.getRingerMode())
        {

        case AudioManager.RINGER_MODE_SILENT:
            break;

        case AudioManager.RINGER_MODE_VIBRATE:
            isVibrate = true;
            break;

        case AudioManager.RINGER_MODE_NORMAL:
            isRing = true;
            if (am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_OFF)
            {
                isVibrate = false;
            }
            else if (am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ONLY_SILENT)
            {
                isVibrate = false;
            }
            else
            {
                isVibrate = true;
            }
            break;
        }

        if (isRing)
        {
            // Loops the device default sound for the given type until stop() or release().
            playSound(RingtoneManager.getDefaultUri(ringToneType), true);

        }
        if (isVibrate)
        {
            if (_vibrator == null)
                _vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);

            // Values alternate pause and buzz in milliseconds, starting with a pause: 100 ms wait,
            // 3000 ms buzz, and repeat index 2 then cycles from the first 2000 ms pause to the
            // end, giving 2 s off and 3 s on until stop() or release() cancels it.
            long[] vibratePattern =
            { 100, 3000, 2000, 3000, 2000, 3000, 2000, 3000, 2000, 3000, };

            _vibrator.vibrate(vibratePattern, 2);
        }

        return 0;

    }

    /**
     * 播放设备默认铃声的方式。</br> 采用MediaPlay进行的播放。</br>
     * TYPE_RINGTONE ： 电话通知铃声</br> TYPE_NOTIFICATION： 警报/消息铃声</br>
     * TYPE_ALARM : 响铃
     */
    public int playRingToneByDefault(int ringToneType, boolean isCheckSetting)
    {

        boolean isRing = false;
        boolean isVibrate = false;

        // Same decision as playRingTong, except that isCheckSetting false suppresses both ringing
        // and vibration in every ringer mode; true gives identical behavior.
        AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);

        switch (am.getRingerMode())
        {
        case AudioManager.RINGER_MODE_SILENT:
            break;

        case AudioManager.RINGER_MODE_VIBRATE:
            isVibrate = isCheckSetting;
            break;

        case AudioManager.RINGER_MODE_NORMAL:
            isRing = isCheckSetting;
            if (am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_OFF)
            {
                isVibrate = false;
            }
            else if (am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ONLY_SILENT)
            {
                isVibrate = false;
            }
            else
            {
                isVibrate = isCheckSetting;
            }
            break;
        }

        if (isRing)
        {
            playSound(RingtoneManager.getDefaultUri(ringToneType), true);

        }
        if (isVibrate)
        {
            if (_vibrator == null)
                _vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);

            long[] vibratePattern =
            { 100, 3000, 2000, 3000, 2000, 3000, 2000, 3000, 2000, 3000, };

            _vibrator.vibrate(vibratePattern, 2);
        }

        return 0;

    }

    /**
     * 播放自定义铃声资源</br>
     */
    public int playRingToneByResource(int resId, boolean isCheckSetting)
    {

        boolean isRing = false;
        boolean isVibrate = false;

        // Same ringer-mode decision as playRingToneByDefault, but the loop plays a packaged
        // resource through playSound(int) on _defaultStreamType.
        AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);

        switch (am.getRingerMode())
        {
        case AudioManager.RINGER_MODE_SILENT:
            break;

        case AudioManager.RINGER_MODE_VIBRATE:
            isVibrate = isCheckSetting;
            break;

        case AudioManager.RINGER_MODE_NORMAL:
            isRing = isCheckSetting;

            if (am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_OFF)
            {
                isVibrate = false;
            }
            else if (am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ONLY_SILENT)
            {
                isVibrate = false;
            }
            else
            {
                isVibrate = isCheckSetting;
            }
            break;
        }

        if (isRing)
        {
            playSound(resId, true);

        }
        if (isVibrate)
        {
            if (_vibrator == null)
                _vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);

            long[] vibratePattern =
            { 100, 3000, 2000, 3000, 2000, 3000, 2000, 3000, 2000, 3000, };

            _vibrator.vibrate(vibratePattern, 2);
        }

        return 0;

    }

    public void playSoundByResource(int resId, boolean isCheckSetting)
    {

        boolean isRing = false;

        // Plays only in NORMAL ringer mode with isCheckSetting true and never vibrates; the sound
        // loops, so the caller must call stop(), and the playSound result is dropped.
        AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode())
        {
        case AudioManager.RINGER_MODE_SILENT:
            break;

        case AudioManager.RINGER_MODE_VIBRATE:
            break;

        case AudioManager.RINGER_MODE_NORMAL:
            isRing = isCheckSetting;
            break;
        }

        if (isRing)
        {
            playSound(resId, true);

        }

    }

    /**
     * 播放DTMF音，并使用振动回馈</br>
     * 播放DTMF按键 用ToneGenerator直接播放</br>
     * 
     * @param DTMFType
     *            ToneGenerator定义了0-9与*和#的播放方式</br>
     * @param durationsDTMF
     *            DTMF音的播放时长</br>
     * @param durationVibrate
     *            振动回馈的时长
     */
    public int playDtmf(int DTMFType, int durationsDTMF, int durationVibrate)
    {

        // Recreates the generator lazily when the constructor failed or release() cleared it; this
        // also switches _defaultStreamType to STREAM_RING, which later MediaPlayer calls on this
        // instance then use.
        if (_toneGenerator == null)
        {
            _defaultStreamType = AudioManager.STREAM_RING;

            if (_toneGenerator == null)
            {
                try
                {
                    _toneGenerator = new ToneGenerator(_defaultStreamType, 50);
                }
                catch (RuntimeException e)
                {
                    // ToneGenerator 再次创建失败时，无法播放DTMF音
                    Log.d("<<>>", "AnySoundPlayer create ToneGenerator failed");
                    return -1;
                }
            }

        }

        if (_toneGenerator != null)
        {
            // 0 skips the tone, -1 plays it until stopTone is called from stop() or release(), and
            // any other value is passed on as milliseconds; a rejected startTone returns -1 before
            // any vibration.
            if (durationsDTMF != 0)
            {
                if (durationsDTMF == -1)
                {
                    if (!_toneGenerator.startTone(DTMFType))
                    {
                        return -1;
                    }
                }
                else if (!_toneGenerator.startTone(DTMFType, durationsDTMF))
                {
                    return -1;
                }
            }

        }

        // Only positive durations vibrate; for example playDtmf(ANY_PLAY_DTMF_5, 0, 30) gives a 30
        // ms buzz and no tone.
        if (durationVibrate > 0)
        {
            if (_vibrator == null)
                _vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);

            _vibrator.vibrate(durationVibrate);

        }

        return 0;
    }

    /**
     * Halts sound and vibration but keeps every object for reuse and leaves the volume stream
     * unchanged; the stopped MediaPlayer is reset by the next playSound or setMediaMsgSource.
     */
    public void stop()
    {

        _mediaMsgDuration = 0;
        
        if (_mediaPlayer != null)
            _mediaPlayer.stop();

        if (_asyncPlayer != null)
            _asyncPlayer.stop();

        if (_toneGenerator != null)
            _toneGenerator.stopTone();

        if (_ringtone != null)
        {
            try
            {
                if (_ringtone.isPlaying())
                    _ringtone.stop();
            }
            catch (IllegalStateException e)
            {

            }

        }

        if (_vibrator != null)
            _vibrator.cancel();

    }

    /**
     * Frees the players and nulls them, so later playSound returns -1 and the media-message
     * methods do nothing, while playDtmf would build a new ToneGenerator; the Activity's volume
     * stream returns to the value saved in the constructor.
     */
    public void release()
    {

        if (_mediaPlayer != null)
        {
            _mediaPlayer.stop();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        if (_asyncPlayer != null)
        {
            _asyncPlayer.stop();
            _asyncPlayer = null;
        }

        if (_toneGenerator != null)
        {
            _toneGenerator.stopTone();
            _toneGenerator.release();
            _toneGenerator = null;
        }

        if (_ringtone != null)
        {
            try
            {
                if (_ringtone.isPlaying())
                    _ringtone.stop();
            }
            catch (IllegalStateException e)
            {

            }
            _ringtone = null;

        }

        if (_vibrator != null)
        {
            _vibrator.cancel();
            _vibrator = null;

        }

        Log.d("<<>>", "rollback Volume controll " + _defaultStreamType +"-->"+ _lastStreamType);

        ((Activity) _context).setVolumeControlStream(_lastStreamType);


    }
}
