/*
 * Builds a SoundPool limited to five streams at once. On Lollipop and later it uses the builder
 * with game-usage, sonification audio attributes. On older versions it uses the plain constructor
 * on the music stream.
 */
package com.evvofen.android.internal.utils;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundUtils {
    public static SoundPool createSoundPool() {
        final SoundPool retVal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            retVal = createNewSoundPool();
        }
        else {
            retVal = createOldSoundPool();
        }
        return retVal;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static SoundPool createNewSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        SoundPool.Builder builder = new SoundPool.Builder();
        // The stream limit here should stay equal to the one in createOldSoundPool so the pool
        // behaves the same on every API level.
        return builder.setMaxStreams(5).setAudioAttributes(attributes).build();
    }

    private static SoundPool createOldSoundPool() {
        return new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }
}
