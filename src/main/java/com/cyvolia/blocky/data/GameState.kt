/*
 * Immutable snapshot of one game session, holding score, lives, timers, live targets, mode and
 * effect levels; as a data class it is updated through copy(). Defaults describe a fresh idle
 * game: 3 lives, level 1, not playing, 60000 left on the clock, spawn rate 2000 and target size
 * 240f.
 */
package com.cyvolia.blocky.data

/**
 * The three booleans are separate fields, so a state can be playing and paused at once.
 */
data class GameState(
    val score: Int = 0,
    val highScore: Int = 0,
    val lives: Int = 3,
    val timeRemaining: Long = 60000,
    val targets: List<Target> = emptyList(),
    val gameMode: GameMode = GameMode.CLASSIC,
    val isPlaying: Boolean = false,
    val isGameOver: Boolean = false,
    val isPaused: Boolean = false,
    val slowMoTimeRemaining: Long = 0,
    val targetSpawnRate: Long = 2000,
    val targetSize: Float = 240f,
    val level: Int = 1,
    val screenShakeIntensity: Float = 0f,
    val showLegend: Boolean = false,
    val poisonTimeRemaining: Long = 0,
    val smokeIntensity: Float = 0f
)
