/*
 * One recorded score with its game mode and creation time in epoch milliseconds.
 */
package com.cyvolia.blocky.data

data class ScoreEntry(
    val score: Int,
    val gameMode: GameMode,
    val timestamp: Long = System.currentTimeMillis()
)
