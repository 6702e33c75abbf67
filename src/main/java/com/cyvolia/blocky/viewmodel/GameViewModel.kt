package com.cyvolia.blocky.viewmodel

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvolia.blocky.data.GameMode
import com.cyvolia.blocky.data.GameState
import com.cyvolia.blocky.data.Target
import com.cyvolia.blocky.data.TargetType
import com.cyvolia.blocky.utils.PreferencesManager
import com.cyvolia.blocky.utils.SoundManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Holds one GameState in Compose state and drives it from several coroutines on viewModelScope.
 * They share the main dispatcher, so each read-copy-write that does not suspend finishes before
 * another coroutine runs.
 */
class GameViewModel(
    private val context: Context,
    val preferencesManager: PreferencesManager,
    private val soundManager: SoundManager
) : ViewModel() {

    private val _gameState = mutableStateOf(GameState())
    val gameState: State<GameState> = _gameState

    private var gameLoopJob: Job? = null
    private var timerJob: Job? = null
    private var targetSpawnJob: Job? = null
    private var backupSpawnJob: Job? = null
    private var stateMonitorJob: Job? = null
    private var emergencySpawnJob: Job? = null
    private var targetCleanupJob: Job? = null
    private var poisonDecayJob: Job? = null

    fun startGame(gameMode: GameMode) {
        // Counted on every start, including restarts.
        preferencesManager.incrementGamesPlayed()

        val highScore = preferencesManager.getHighScore(gameMode)
        // Non-timed modes never count down, because the timer starts only for TIMED.
        val timeLimit = if (gameMode == GameMode.TIMED) 60_000L else Long.MAX_VALUE

        // Set initial spawn rate immediately
        val initialSpawnRate = when (gameMode) {
            GameMode.KIDS -> 2500L     // Slow for kids
            GameMode.TIMED -> 1500L    // Fast for time pressure
            else -> 1800L              // Medium for classic
        }

        // Set initial target size
        val initialTargetSize = if (gameMode == GameMode.KIDS) 280f else 240f

        // 99999 lives marks a mode without lives. Misses only count down at 3 or fewer, and the
        // monitor treats more than 10 as unlimited, so only CLASSIC, set to 3 below, ever loses
        // lives.
        _gameState.value = GameState(
            highScore = highScore,
            lives = 99999,
            timeRemaining = timeLimit,
            gameMode = gameMode,
            isPlaying = true,
            isGameOver = false,
            targetSpawnRate = initialSpawnRate,    // Set immediately
            targetSize = initialTargetSize         // Set immediately
        )

        // Only classic mode has limited lives
        if (gameMode == GameMode.CLASSIC) {
            _gameState.value = _gameState.value.copy(lives = 3)
        }

        startGameLoop()
        startInfiniteTargetSpawning()  // Always start spawning for all modes
        startBackupSpawning()          // Backup system for all modes
        startStateMonitoring()         // Monitor and fix state issues
        startEmergencySpawning()       // Extra spawning when few targets are on screen
        startTargetCleanup()           // Clean up expired targets

        if (gameMode == GameMode.TIMED) {
            startTimer()
        }
    }

    private fun startGameLoop() {
        gameLoopJob?.cancel()
        gameLoopJob = viewModelScope.launch {
            while (true) {  // Infinite loop
                try {
                    // Don't let any state issues stop the game loop
                    // Update targets and effects regardless of game over state
                    updateGame()

                    // The period is 16 ms plus the work time, so ticks run a little under 60 per
                    // second while ages still advance 16 per tick.
                    delay(16)  // 60 FPS
                } catch (e: Exception) {
                    // Continue game loop
                    delay(16)
                }
            }
        }
    }

    private fun updateGame() {
        try {
            val currentState = _gameState.value

            // Update targets - handle time alive (always update, never skip)
            val updatedTargets = currentState.targets.mapNotNull { target ->
                val newTimeAlive = target.timeAlive + 16

                // Age grows by 16 per tick even while paused, so a 2500 ms NORMAL target is
                // dropped on tick 157 (16 × 157 = 2512). When paused it still expires but no miss
                // is counted.
                if (newTimeAlive >= target.maxLifetime) {
                    // Target expired - handle miss for normal targets (only in appropriate modes)
                    if (target.type == TargetType.NORMAL &&
                        currentState.gameMode == GameMode.CLASSIC &&
                        currentState.lives <= 10 && // Only if not infinite lives
                        !currentState.isPaused) {  // Don't process misses when paused
                        // A miss counts only for an expired NORMAL target in CLASSIC with at most
                        // 10 lives. Bombs and power-ups simply vanish.
                        handleTargetMissed()
                    }
                    null // Remove expired target
                } else {
                    target.copy(timeAlive = newTimeAlive)
                }
            }

            // Update slow-mo effect
            val newSlowMoTime = maxOf(0, currentState.slowMoTimeRemaining - 16)

            // Update smoke effect (dissipate over time)
            val newSmokeIntensity = maxOf(0f, currentState.smokeIntensity - 0.01f)

            // Read the latest state so changes made by missed targets are kept
            _gameState.value = _gameState.value.copy(
                targets = updatedTargets,
                slowMoTimeRemaining = newSlowMoTime,
                smokeIntensity = newSmokeIntensity
            )

        } catch (e: Exception) {
            // Prevent any state corruption from stopping the loop
        }
    }

    private fun startInfiniteTargetSpawning() {
        targetSpawnJob?.cancel()
        targetSpawnJob = viewModelScope.launch {
            // Initial delay before first spawn
            delay(1000)

            // The list starts empty, so the emergency spawner usually places the first round at
            // 500 ms, before this 1 s wait ends.
            while (true) {  // Infinite loop
                try {
                    val currentState = _gameState.value

                    // Spawn targets regardless of game over state for all modes
                    if (!currentState.isPaused) {
                        spawnTarget()
                        // The rate is read before the wait, so a difficulty change during the wait
                        // applies from the next round.
                        val spawnRate = currentState.targetSpawnRate
                        delay(spawnRate)
                    } else {
                        delay(100)
                    }
                } catch (e: Exception) {
                    // Prevent spawning failures from stopping infinite loop
                    delay(500)
                }
            }
        }
    }

    private fun spawnTarget() {
        try {
            val currentState = _gameState.value

            // Prevent spawning if we have too many targets
            if (currentState.targets.size >= 20) {
                return
            }

            // Use standard device dimensions
            val screenWidth = 1080f
            val screenHeight = 1920f

            // Spawn multiple targets for more action
            val newTargets = mutableListOf<Target>()
            // Adds at most 4 per call and never more than the room left below 20. With 18 on
            // screen it spawns 2, so no caller can push the list past 20.
            val maxTargetsToSpawn = minOf(4, 20 - currentState.targets.size)

            repeat(maxTargetsToSpawn) {
                // Different spawn weights for different game modes
                val targetType = when (currentState.gameMode) {
                    GameMode.KIDS -> {
                        // Kids mode: mostly safe targets, no bombs or poison
                        val random = Random.nextFloat()
                        when {
                            // Ranges share end points, but the first match wins and nextFloat is
                            // below 1, giving 70/15/10/5 percent.
                            random in 0f..0.70f -> TargetType.NORMAL      // 70% normal (easy to tap)
                            random in 0.70f..0.85f -> TargetType.BONUS    // 15% bonus (reward)
                            random in 0.85f..0.95f -> TargetType.SLOW_MO  // 10% slow-mo (helpful)
                            else -> TargetType.ERASER                     // 5% eraser (fun effect)
                        }
                    }
                    else -> {
                        // Classic/Timed mode: more challenge
                        val random = Random.nextFloat()
                        when {
                            // The same first-match rule gives 40% normal, 15% each for bomb, bonus
                            // and slow-mo, 10% eraser and 5% poison.
                            random in 0f..0.4f -> TargetType.NORMAL
                            random in 0.4f..0.55f -> TargetType.BOMB
                            random in 0.55f..0.7f -> TargetType.BONUS
                            random in 0.7f..0.85f -> TargetType.SLOW_MO
                            random in 0.85f..0.95f -> TargetType.ERASER
                            else -> TargetType.POISON
                        }
                    }
                }

                // Different sizes and lifetimes for different target types
                val baseSize = currentState.targetSize
                // Slow-mo makes new targets 20% larger, so 240 becomes 288. Targets already on
                // screen keep their size.
                val targetSize = baseSize * (if (currentState.slowMoTimeRemaining > 0) 1.2f else 1f)

                // Lifetimes are in ms and compared against the 16-per-tick age. NORMAL and BOMB
                // get 2500, or 3000 during slow-mo.
                val maxLifetime = when (targetType) {
                    TargetType.BONUS -> 3000L
                    TargetType.SLOW_MO -> 3500L
                    TargetType.ERASER -> 3300L
                    TargetType.POISON -> 4000L
                    else -> if (currentState.slowMoTimeRemaining > 0) 3000L else 2500L
                }

                // Safe spawn positions for all modes
                val spawnX = Random.nextFloat() * (screenWidth - targetSize) + targetSize / 2
                // Positions assume a fixed 1080×1920 canvas. x lies in [size/2, 1080 − size/2), so
                // for size 240 it is in [120, 960). y lies in [200, 1544).
                val spawnY = Random.nextFloat() * (screenHeight * 0.7f) + 200f

                // Targets spawned while poison is active also need two taps.
                val target = Target(
                    type = targetType,
                    position = Offset(spawnX, spawnY),
                    size = targetSize,
                    maxLifetime = maxLifetime,
                    isPoisoned = currentState.poisonTimeRemaining > 0,
                    tapsNeeded = if (currentState.poisonTimeRemaining > 0) 2 else 1
                )

                newTargets.add(target)
            }

            // Add all new targets to the current list
            if (newTargets.isNotEmpty()) {
                // New targets go after the existing ones, keeping the oldest first.
                _gameState.value = currentState.copy(
                    targets = currentState.targets + newTargets
                )
            }

        } catch (e: Exception) {
            // Target spawning failed, but continue gameplay
        }
    }

    /**
     * Smoke fades linearly from 0.4 over the duration captured at launch. For example, 1000 ms
     * into a 4000 ms poison gives 3000/4000 × 0.4 = 0.3. This overwrites the 0.01-per-tick fade in
     * updateGame every 100 ms.
     */
    private fun startPoisonDecay() {
        poisonDecayJob?.cancel()
        poisonDecayJob = viewModelScope.launch {
            val totalPoisonTime = _gameState.value.poisonTimeRemaining

            while (_gameState.value.poisonTimeRemaining > 0) {
                delay(100)
                val currentState = _gameState.value
                val newPoisonTime = maxOf(0L, currentState.poisonTimeRemaining - 100L)

                // Smooth smoke intensity calculation
                val smokeIntensity = if (newPoisonTime > 0) {
                    (newPoisonTime.toFloat() / totalPoisonTime.toFloat()) * 0.4f // Start at 0.4 and gradually decrease
                } else {
                    0f
                }

                _gameState.value = currentState.copy(
                    poisonTimeRemaining = newPoisonTime,
                    smokeIntensity = smokeIntensity
                )

                // When poison runs out, every target in this snapshot goes back to one tap.
                if (newPoisonTime <= 0L) {
                    // Remove poison from all targets
                    val updatedTargets = currentState.targets.map { target ->
                        target.copy(isPoisoned = false, tapsNeeded = 1)
                    }
                    _gameState.value = currentState.copy(
                        targets = updatedTargets,
                        poisonTimeRemaining = 0L,
                        smokeIntensity = 0f
                    )
                    break
                }
            }
        }
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            // Time counts down only while unpaused, checked before each 100 ms step, so 60 s takes
            // 600 unpaused steps. Reaching 0 calls endGame, whose TIMED guard then passes.
            while (_gameState.value.gameMode == GameMode.TIMED &&
                _gameState.value.timeRemaining > 0) {
                if (!_gameState.value.isPaused) {
                    delay(100)
                    val currentState = _gameState.value
                    val newTime = maxOf(0L, currentState.timeRemaining - 100)
                    _gameState.value = currentState.copy(timeRemaining = newTime)

                    if (newTime <= 0L && currentState.gameMode == GameMode.TIMED) {
                        endGame()
                    }
                } else {
                    delay(100)
                }
            }
        }
    }

    fun onTargetTapped(targetId: String) {
        try {
            val currentState = _gameState.value
            // A tap on an id no longer in the list, because it already expired or was cleared, is
            // ignored.
            val target = currentState.targets.find { it.id == targetId } ?: return

            // Handle poisoned targets
            if (target.tapsNeeded > 1) {
                // A poisoned target only loses one required tap. It gives no score, no effect and
                // no difficulty step until the last tap.
                val updatedTarget = target.copy(tapsNeeded = target.tapsNeeded - 1)
                val updatedTargets = currentState.targets.map {
                    if (it.id == targetId) updatedTarget else it
                }
                _gameState.value = currentState.copy(targets = updatedTargets)
                soundManager.playSound(SoundManager.SoundType.TAP)
                return
            }

            val updatedTargets = currentState.targets.filter { it.id != targetId }.toMutableList()

            when (target.type) {
                TargetType.BONUS -> {
                    soundManager.playSound(SoundManager.SoundType.BONUS)
                    _gameState.value = currentState.copy(
                        score = currentState.score + 5,
                        targets = updatedTargets
                    )
                }
                // 5000 ms of slow-mo lasts 313 game ticks, since 5000 / 16 = 312.5 rounded up.
                TargetType.SLOW_MO -> {
                    soundManager.playSound(SoundManager.SoundType.BONUS)
                    _gameState.value = currentState.copy(
                        score = currentState.score + 2,
                        slowMoTimeRemaining = 5_000L,
                        targets = updatedTargets
                    )
                }
                TargetType.POISON -> {
                    soundManager.playSound(SoundManager.SoundType.BONUS)
                    // Apply smoke effect to all remaining targets
                    val poisonedTargets = updatedTargets.map { t ->
                        t.copy(isPoisoned = true, tapsNeeded = 2)
                    }
                    // The upper bound is exclusive, so poison lasts 3000–5999 ms.
                    val poisonDuration = Random.nextLong(3_000L, 6_000L)

                    _gameState.value = currentState.copy(
                        score = currentState.score + 4,
                        targets = poisonedTargets,
                        poisonTimeRemaining = poisonDuration,
                        smokeIntensity = 0.4f
                    )
                    startPoisonDecay()
                }
                TargetType.ERASER -> {
                    soundManager.playSound(SoundManager.SoundType.BONUS)
                    // Clear nearby targets
                    val clearRadius = currentState.targetSize * 1.5f
                    // The radius uses the base targetSize, not the tapped target's size, so 240
                    // gives 360. Everything inside, bombs and poison included, is removed without
                    // its own effect and adds 1 point to the base 2.
                    val (targetsToRemove, remainingTargets) = updatedTargets.partition { t ->
                        val distance = sqrt(
                            (t.position.x - target.position.x) * (t.position.x - target.position.x) +
                                    (t.position.y - target.position.y) * (t.position.y - target.position.y)
                        )
                        distance <= clearRadius
                    }

                    val bonusPoints = targetsToRemove.size

                    _gameState.value = currentState.copy(
                        score = currentState.score + 2 + bonusPoints,
                        targets = remainingTargets,
                        screenShakeIntensity = 8f
                    )

                    // Screen shake effect
                    startScreenShakeDecay()
                }
                TargetType.BOMB -> {
                    soundManager.playSound(SoundManager.SoundType.BOMB)
                    when (currentState.gameMode) {
                        GameMode.KIDS -> {
                            // Kids mode: no penalty, just a gentle warning
                            _gameState.value = currentState.copy(
                                targets = updatedTargets
                            )
                        }
                        GameMode.TIMED -> {
                            // A TIMED bomb costs 5 points, floored at 0. The remaining time is
                            // untouched.
                            _gameState.value = currentState.copy(
                                score = maxOf(0, currentState.score - 5),
                                targets = updatedTargets
                            )
                        }
                        GameMode.CLASSIC -> {
                            if (currentState.lives <= 3 && currentState.lives > 0) {
                                // A bomb takes every life, so endGame's CLASSIC guard passes.
                                _gameState.value = currentState.copy(lives = 0, targets = updatedTargets)
                                endGame()
                            } else {
                                _gameState.value = currentState.copy(
                                    score = maxOf(0, currentState.score - 5),
                                    targets = updatedTargets
                                )
                            }
                        }
                    }
                }
                TargetType.NORMAL -> {
                    soundManager.playSound(SoundManager.SoundType.TAP)
                    _gameState.value = currentState.copy(
                        score = currentState.score + 1,
                        targets = updatedTargets
                    )
                }
            }

            // Increase difficulty
            updateDifficulty()

        } catch (e: Exception) {
            // Handle tap errors gracefully
        }
    }

    /**
     * Shake drops 0.8 per 16 ms tick, so 8 fades out in about 10 ticks, roughly 160 ms.
     */
    private fun startScreenShakeDecay() {
        viewModelScope.launch {
            while (_gameState.value.screenShakeIntensity > 0f) {
                delay(16)
                val currentState = _gameState.value
                val shakeIntensity = maxOf(0f, currentState.screenShakeIntensity - 0.8f)
                _gameState.value = currentState.copy(screenShakeIntensity = shakeIntensity)
            }
        }
    }

    fun toggleLegend() {
        val currentState = _gameState.value
        _gameState.value = currentState.copy(showLegend = !currentState.showLegend)
    }

    private fun startBackupSpawning() {
        backupSpawnJob?.cancel()
        backupSpawnJob = viewModelScope.launch {
            // Backup spawning that runs every 1 second to catch missed spawns
            delay(2000) // Initial delay

            while (true) {
                try {
                    delay(1000) // Check every second

                    val currentState = _gameState.value
                    // Spawns a round of up to 4 when fewer than 2 targets remain, checked every
                    // second after a 2 s start.
                    val targetCount = currentState.targets.size

                    // If we have too few targets and we're not paused, spawn backup
                    if (targetCount < 2 && targetCount < 12 && !currentState.isPaused) {
                        spawnTarget()
                    }

                } catch (e: Exception) {
                    delay(1000) // Continue even if there's an error
                }
            }
        }
    }

    private fun startStateMonitoring() {
        stateMonitorJob?.cancel()
        stateMonitorJob = viewModelScope.launch {
            // Continuously monitor and fix game state issues
            while (true) {
                try {
                    delay(1000) // Check every second

                    val currentState = _gameState.value

                    // Fix kids mode being stuck in game over state
                    if (currentState.gameMode == GameMode.KIDS && (currentState.isGameOver || !currentState.isPlaying)) {
                        _gameState.value = currentState.copy(
                            isGameOver = false,
                            isPlaying = true
                        )
                    }

                    // Keep classic games with infinite lives running
                    if (currentState.gameMode == GameMode.CLASSIC &&
                        currentState.lives > 10 &&
                        (currentState.isGameOver || !currentState.isPlaying)) {
                        _gameState.value = currentState.copy(
                            isGameOver = false,
                            isPlaying = true
                        )
                    }

                    // Force reset if something is completely wrong
                    if (!currentState.isPlaying && !currentState.isGameOver && !currentState.isPaused) {
                        _gameState.value = currentState.copy(isPlaying = true)
                    }

                    // Spawn when the screen is empty
                    if (currentState.targets.isEmpty() && !currentState.isPaused) {
                        // Spawn an emergency target
                        spawnTarget()
                    }

                    // Clear any corrupted state
                    if (currentState.targets.size > 25) {
                        // Too many targets, clear some
                        val clearedTargets = currentState.targets.take(20)
                        // Keeps the first 20, which are the oldest because spawns append to the
                        // end.
                        _gameState.value = currentState.copy(targets = clearedTargets)
                    }

                } catch (e: Exception) {
                    delay(1000)
                }
            }
        }
    }

    private fun startEmergencySpawning() {
        emergencySpawnJob?.cancel()
        emergencySpawnJob = viewModelScope.launch {
            // Emergency spawning system that ensures targets always appear
            while (true) {
                try {
                    delay(500) // Check every 500ms for emergency

                    val currentState = _gameState.value
                    // Checks every 500 ms and spawns a round when fewer than 3 targets remain.
                    val targetCount = currentState.targets.size

                    // If few targets are on screen and the game is not paused, emergency spawn
                    if (targetCount < 3 && targetCount < 15 && // Don't spawn if too many
                        !currentState.isPaused) {
                        spawnTarget()
                    }

                } catch (e: Exception) {
                    delay(500)
                }
            }
        }
    }

    private fun startTargetCleanup() {
        targetCleanupJob?.cancel()
        targetCleanupJob = viewModelScope.launch {
            // Clean up expired targets that might not be properly removed
            while (true) {
                try {
                    delay(100) // Check every 100ms

                    val currentState = _gameState.value

                    // Remove any targets that might be stuck
                    val activeTargets = currentState.targets.filter { target ->
                        target.timeAlive < target.maxLifetime
                    }

                    // Drops expired targets without counting a miss; only updateGame counts
                    // misses.
                    if (activeTargets.size != currentState.targets.size) {
                        _gameState.value = currentState.copy(targets = activeTargets)
                    }

                } catch (e: Exception) {
                    delay(100)
                }
            }
        }
    }

    fun resetGame() {
        gameLoopJob?.cancel()
        timerJob?.cancel()
        targetSpawnJob?.cancel()
        backupSpawnJob?.cancel()
        stateMonitorJob?.cancel()
        emergencySpawnJob?.cancel()
        targetCleanupJob?.cancel()

        // Forcefully reset to a clean state
        val currentGameMode = _gameState.value.gameMode
        val currentHighScore = _gameState.value.highScore

        // Everything except mode and high score returns to GameState defaults. The jobs above are
        // cancelled first so none of them writes over this state.
        _gameState.value = GameState(
            highScore = currentHighScore,
            gameMode = currentGameMode
        )
    }

    private fun handleTargetMissed() {
        try {
            val currentState = _gameState.value
            soundManager.playSound(SoundManager.SoundType.MISS)

            // Only handle misses for appropriate game modes and situations
            if (currentState.gameMode == GameMode.CLASSIC &&
                currentState.lives <= 3 && // Only if not infinite lives mode
                currentState.lives > 0) {  // Only if we don't already have 0 lives

                // The life is removed and written before endGame runs, so its CLASSIC guard sees
                // 0.
                val newLives = currentState.lives - 1
                _gameState.value = currentState.copy(lives = newLives)

                // Only trigger game over if we actually lost our last life
                if (newLives <= 0 && currentState.gameMode == GameMode.CLASSIC) {
                    endGame()
                }
            }
            // All other modes: just play miss sound but don't affect game state

        } catch (e: Exception) {
            // Don't let miss handling crash the game
        }
    }

    private fun updateDifficulty() {
        val currentState = _gameState.value
        val score = currentState.score

        // Runs after a tap whose resulting score is a positive multiple of 3, reading the score
        // that tap just wrote. A jump from 1 to 6 takes one step. At score 3, 1800 ms becomes 1760
        // ms and the level becomes 2.
        if (score > 0 && score % 3 == 0) {  // Difficulty increases every 3 points
            // The interval never drops below 400 ms.
            val newSpawnRate = maxOf(
                400L,
                currentState.targetSpawnRate - when {
                    score < 30 -> 40L      // Very gradual increase
                    score < 60 -> 30L      // Slower increase
                    score < 100 -> 20L     // Moderate increase
                    else -> 10L            // Fine progression
                }
            )

            // Size stays put below score 50, then shrinks 0.5 per step down to 200, and from score
            // 100 down to 160. For example, KIDS size 280 needs 160 steps to reach 200.
            val newSize = when {
                score < 50 -> currentState.targetSize  // Keep original size longer
                score < 100 -> maxOf(200f, currentState.targetSize - 0.5f)  // Very minimal size reduction
                else -> maxOf(160f, currentState.targetSize - 0.5f)         // Still gradual even at end
            }

            _gameState.value = currentState.copy(
                targetSpawnRate = newSpawnRate,
                targetSize = newSize,
                level = (score / 3) + 1  // Increment level every 3 points
            )
        }
    }

    fun pauseGame() {
        _gameState.value = _gameState.value.copy(isPaused = true)
    }

    fun resumeGame() {
        _gameState.value = _gameState.value.copy(isPaused = false)
    }

    fun endGame() {
        try {
            val currentState = _gameState.value

            // Only legitimately end the game if it makes sense for the game mode
            val shouldReallyEnd = when (currentState.gameMode) {
                GameMode.KIDS -> false // Never legitimately end kids mode
                GameMode.CLASSIC -> currentState.lives <= 0 && currentState.lives < 10 // Only if actually out of lives
                GameMode.TIMED -> currentState.timeRemaining <= 0 // Only if actually out of time
            }

            if (!shouldReallyEnd) {
                // Not a real game over; keep playing
                return
            }

            soundManager.playSound(SoundManager.SoundType.GAME_OVER)

            // Update high score
            val isNewHighScore = preferencesManager.updateHighScoreIfNeeded(
                currentState.gameMode,
                currentState.score
            )

            _gameState.value = currentState.copy(
                isPlaying = false,
                isGameOver = true,
                highScore = if (isNewHighScore) currentState.score else currentState.highScore
            )

            // Stop all game loops
            gameLoopJob?.cancel()
            // Cancelling stops every listed loop, including the one that called endGame, at its
            // next suspension point. The poison and shake coroutines are not cancelled here and stop
            // when their values reach 0.
            timerJob?.cancel()
            targetSpawnJob?.cancel()
            backupSpawnJob?.cancel()
            stateMonitorJob?.cancel()
            emergencySpawnJob?.cancel()
            targetCleanupJob?.cancel()

        } catch (e: Exception) {
            // Handle game over errors gracefully
        }
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is also cancelled on clear, which stops the untracked poison and shake
        // coroutines too.
        gameLoopJob?.cancel()
        timerJob?.cancel()
        targetSpawnJob?.cancel()
        backupSpawnJob?.cancel()
        stateMonitorJob?.cancel()
        emergencySpawnJob?.cancel()
        targetCleanupJob?.cancel()
    }
}
