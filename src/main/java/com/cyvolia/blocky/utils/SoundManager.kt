/*
 * Wraps a SoundPool for short game sounds. A clip plays only while sound is enabled and soundIds
 * holds an id for the requested SoundType. The pool is built in the constructor. release() frees
 * it and clears the ids, after which playSound does nothing.
 */
package com.cyvolia.blocky.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

class SoundManager(private val context: Context) {

    private var soundPool: SoundPool? = null
    private val soundIds = mutableMapOf<SoundType, Int>()
    private var isEnabled = true

    enum class SoundType {
        TAP, MISS, BONUS, BOMB, GAME_OVER, BACKGROUND
    }

    init {
        initSoundPool()
    }

    private fun initSoundPool() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // At most five clips can sound at once.
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .setAudioAttributes(audioAttributes)
            .build()

        loadSounds()
    }

    private fun loadSounds() {
        // No sound resources are loaded yet, so soundIds stays empty
        if (soundPool != null) {
        }
    }

    /**
     * volume is applied to both the left and right channels. The clip plays once (loop 0) at
     * normal rate with priority 1.
     */
    fun playSound(soundType: SoundType, volume: Float = 1.0f) {
        if (!isEnabled) return

        soundPool?.let { pool ->
            soundIds[soundType]?.let { soundId ->
                pool.play(soundId, volume, volume, 1, 0, 1.0f)
            }
        }
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun release() {
        soundPool?.release()
        soundPool = null
        soundIds.clear()
    }
}
