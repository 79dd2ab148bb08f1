package com.velnozo.dolphindict.utils

import android.content.Context
import android.media.AudioManager

object SoundUtils {
    /** False when the music stream is muted or below a fifth of its range. */
    fun isVolumeOk(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Multiplies instead of dividing to avoid integer rounding. Example: max 15 needs a volume
        // of at least 3 (3 * 5 = 15).
        return max > 0 && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 5 >= max
    }
}
