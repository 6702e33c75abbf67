/*
 * Checks GameViewModel's scoring rules directly, without a screen. It creates the view model
 * through GameViewModelFactory and advances Robolectric's main looper so that targets spawn. The
 * tap helper waits for targets of the wanted types, taps them by id and returns the earlier state,
 * so each test can compare score, lives and targets before and after. No looper time passes
 * between a tap and the asserts, so nothing spawns or expires in between.
 */
package com.cyvolia.blocky

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyvolia.blocky.data.GameMode
import com.cyvolia.blocky.data.GameState
import com.cyvolia.blocky.data.Target
import com.cyvolia.blocky.data.TargetType
import com.cyvolia.blocky.viewmodel.GameViewModel
import com.cyvolia.blocky.viewmodel.GameViewModelFactory
import java.time.Duration
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** GameViewModel's rules, made the way the app makes it. */
@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private val viewModel = GameViewModelFactory(ApplicationProvider.getApplicationContext())
        .create(GameViewModel::class.java)

    private val state: GameState
        get() = viewModel.gameState.value

    private fun play(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Plays, starting the mode again if it ends first, until unpoisoned targets of these types
     * show; taps them in order and returns the state before with the targets tapped.
     */
    private fun tap(vararg types: TargetType): Pair<GameState, List<Target>> {
        // The search runs at most 2000 rounds of 16 ms, about 32 s of game time. Each type is
        // matched to a different target that needs one tap, so asking for BOMB twice needs two
        // bombs on screen. If the game ends meanwhile, it is restarted in the same mode.
        repeat(2000) {
            val found = mutableListOf<Target>()
            types.forEach { type ->
                state.targets.firstOrNull { it.type == type && it.tapsNeeded == 1 && it !in found }?.let(found::add)
            }
            if (found.size == types.size) {
                val before = state
                found.forEach { viewModel.onTargetTapped(it.id) }
                return before to found
            }
            if (state.isGameOver) viewModel.startGame(state.gameMode)
            play(16)
        }
        throw AssertionError("no ${types.toList()} targets")
    }

    @Test
    fun eachTargetTypeScoresAndActsByItsRule() {
        // mapOf keeps insertion order, so SLOW_MO is tapped last. Its slow-motion time is then
        // read right after the tap, before any time runs.
        mapOf(TargetType.NORMAL to 1, TargetType.BONUS to 5, TargetType.SLOW_MO to 2).forEach { (type, points) ->
            viewModel.startGame(GameMode.CLASSIC)
            val (before, tapped) = tap(type)
            assertEquals(type.name, before.score + points, state.score)
            assertTrue(state.targets.none { it.id == tapped[0].id })
        }
        assertEquals(5_000, state.slowMoTimeRemaining)

        viewModel.startGame(GameMode.CLASSIC)
        val (beforeEraser, erasers) = tap(TargetType.ERASER)
        val eraser = erasers[0]
        // The cleared set is worked out from the state before the tap: every other target whose
        // centre lies within 1.5 target sizes of the eraser's centre. With a targetSize of 200,
        // that is a radius of 300 px.
        val cleared = beforeEraser.targets.filter {
            it.id != eraser.id &&
                hypot(it.position.x - eraser.position.x, it.position.y - eraser.position.y) <= 1.5f * beforeEraser.targetSize
        }
        // The score gains 2 for the eraser and 1 per cleared target. The target count drops by the
        // eraser plus the cleared targets.
        assertEquals(beforeEraser.score + 2 + cleared.size, state.score)
        assertEquals(beforeEraser.targets.size - 1 - cleared.size, state.targets.size)
        assertEquals(8f, state.screenShakeIntensity)
    }

    @Test
    fun poisonMakesTheOthersTakeTwoTapsUntilItsSmokeClears() {
        viewModel.startGame(GameMode.TIMED)
        // Both targets are found before either tap, so the normal one is unpoisoned when picked
        // and poisoned by the time it is tapped.
        val (before, tapped) = tap(TargetType.POISON, TargetType.NORMAL)
        assertEquals(before.score + 4, state.score)
        assertEquals(0.4f, state.smokeIntensity)
        // After its first tap the poisoned normal remains with 1 tap left and adds no points. The
        // second tap adds its 1 point.
        assertEquals(1, state.targets.single { it.id == tapped[1].id }.tapsNeeded)
        assertTrue(state.targets.all { it.isPoisoned })

        viewModel.onTargetTapped(tapped[1].id)
        assertEquals(before.score + 5, state.score)

        // Runs 100 ms at a time, for at most 10 s, and stops once the poison time reaches 0.
        repeat(100) { if (state.poisonTimeRemaining > 0) play(100) }
        assertEquals(0, state.poisonTimeRemaining)
        assertEquals(0f, state.smokeIntensity)
        assertTrue(state.targets.none { it.isPoisoned })
    }

    @Test
    fun difficultyStepsOnlyWhenTheScoreReachesAMultipleOfThree() {
        viewModel.startGame(GameMode.TIMED)
        // Starting from 0, the bonus gives 5 points, which is not a multiple of three. Level and
        // spawn rate therefore keep their starting values.
        tap(TargetType.BONUS)
        assertEquals(1, state.level)
        assertEquals(1500, state.targetSpawnRate)

        // The normal target brings the score to 6, and the test expects level 3 and a spawn rate
        // of 1460.
        tap(TargetType.NORMAL)
        assertEquals(3, state.level)
        assertEquals(1460, state.targetSpawnRate)
    }

    @Test
    fun bombCostsFivePointsInTimedEndsAClassicGameAndKidsGetNone() {
        viewModel.startGame(GameMode.TIMED)
        // The sum 5 − 5 − 5 would be −5, so the expected 0 means the score does not go below 0.
        tap(TargetType.BONUS, TargetType.BOMB, TargetType.BOMB)
        assertEquals(0, state.score)

        viewModel.startGame(GameMode.CLASSIC)
        // In Classic the bomb adds no points and takes every remaining life at once.
        val (before, _) = tap(TargetType.BONUS, TargetType.BOMB)
        assertEquals(before.score + 5, state.score)
        assertEquals(0, state.lives)
        assertTrue(state.isGameOver)

        viewModel.startGame(GameMode.KIDS)
        // Checks once a second for 20 s that a Kids game shows neither bombs nor poison.
        repeat(20) {
            play(1_000)
            assertTrue(state.targets.none { it.type == TargetType.BOMB || it.type == TargetType.POISON })
        }
    }
}
