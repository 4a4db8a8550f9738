/*
 * Raises or lowers volume through the system AudioManager and shows the volume panel. The manager
 * is fetched again from the application context on each call and stored in a static field.
 */
package com.galvator.utils;

import android.content.Context;
import android.media.AudioManager;

public class VolumeController
{
    static AudioManager audioManager;

    public static AudioManager getAudioManager()
    {
        Context context = FrameworkApplication.getAppContext();
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager;
    }

    public static void increaseVolume()
    {
        AudioManager am = getAudioManager();
        if(am != null)
        {
            // adjustVolume lets the system pick the stream to change; FLAG_SHOW_UI shows the
            // volume slider.
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }

    public static void decreaseVolume()
    {
        AudioManager am = getAudioManager();
        if(am != null)
        {
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

}
