/*
 * Keeps game settings and statistics in the private "tap_target_game" SharedPreferences file: one
 * best score per GameMode, a sound flag and a count of games played. Each mode-specific read or
 * write maps a GameMode to its own key through a when. updateHighScoreIfNeeded is built on
 * getHighScore and setHighScore. Writes use apply(), so reads see new values at once while the
 * disk write runs in the background.
 */
package com.cyvolia.blocky.utils

import android.content.Context
import android.content.SharedPreferences

import com.cyvolia.blocky.data.GameMode
import com.cyvolia.blocky.data.ScoreEntry

class PreferencesManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("tap_target_game", Context.MODE_PRIVATE)

    companion object {
        private const val HIGH_SCORE_CLASSIC = "high_score_classic"
        private const val HIGH_SCORE_TIMED = "high_score_timed"
        private const val HIGH_SCORE_KIDS = "high_score_kids"
        private const val SOUND_ENABLED = "sound_enabled"
        private const val TOTAL_GAMES_PLAYED = "total_games_played"
    }

    /**
     * Returns 0 for a mode that has never had a score saved.
     */
    fun getHighScore(gameMode: GameMode): Int {
        return when (gameMode) {
            GameMode.CLASSIC -> prefs.getInt(HIGH_SCORE_CLASSIC, 0)
            GameMode.TIMED -> prefs.getInt(HIGH_SCORE_TIMED, 0)
            GameMode.KIDS -> prefs.getInt(HIGH_SCORE_KIDS, 0)
        }
    }

    fun setHighScore(gameMode: GameMode, score: Int) {
        val key = when (gameMode) {
            GameMode.CLASSIC -> HIGH_SCORE_CLASSIC
            GameMode.TIMED -> HIGH_SCORE_TIMED
            GameMode.KIDS -> HIGH_SCORE_KIDS
        }
        prefs.edit().putInt(key, score).apply()
    }

    /**
     * Only a strictly higher score is saved. With 120 stored, a score of 120 returns false and
     * changes nothing, while 121 stores it and returns true.
     */
    fun updateHighScoreIfNeeded(gameMode: GameMode, score: Int): Boolean {
        val currentHighScore = getHighScore(gameMode)
        return if (score > currentHighScore) {
            setHighScore(gameMode, score)
            true
        } else {
            false
        }
    }

    /**
     * Defaults to true, so sound counts as on until it is turned off.
     */
    fun isSoundEnabled(): Boolean {
        return prefs.getBoolean(SOUND_ENABLED, true)
    }

    fun setSoundEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(SOUND_ENABLED, enabled).apply()
    }

    fun getTotalGamesPlayed(): Int {
        return prefs.getInt(TOTAL_GAMES_PLAYED, 0)
    }

    fun incrementGamesPlayed() {
        val current = getTotalGamesPlayed()
        prefs.edit().putInt(TOTAL_GAMES_PLAYED, current + 1).apply()
    }

    /**
     * Always returns three entries in the order classic, timed, kids, with 0 for any mode that has
     * no saved score.
     */
    fun getAllHighScores(): List<ScoreEntry> {
        return listOf(
            ScoreEntry(getHighScore(GameMode.CLASSIC), GameMode.CLASSIC),
            ScoreEntry(getHighScore(GameMode.TIMED), GameMode.TIMED),
            ScoreEntry(getHighScore(GameMode.KIDS), GameMode.KIDS)
        )
    }
}
