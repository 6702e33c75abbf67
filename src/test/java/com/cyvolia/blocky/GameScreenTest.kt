/*
 * Plays real games through MainActivity, using Robolectric's main looper as the clock. playUntil
 * advances it in 16 ms steps, which runs the view model's timed work. The state property reads the
 * live GameState to decide when to stop. normalTarget picks a target that a click at its centre
 * will really hit. The tests then compare what the screen shows with that state and with the
 * stored preferences.
 */
package com.cyvolia.blocky

import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.test.assertTopPositionInRootIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import androidx.test.espresso.Espresso.pressBackUnconditionally
import com.cyvolia.blocky.data.GameMode
import com.cyvolia.blocky.data.GameState
import com.cyvolia.blocky.data.Target
import com.cyvolia.blocky.data.TargetType
import com.cyvolia.blocky.utils.PreferencesManager
import com.cyvolia.blocky.viewmodel.GameViewModel
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3 to 7, 9 and 10: games played through MainActivity on a 1080x1920 px screen. */
@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so each read fetches the activity's GameViewModel and its current value
     * rather than one kept from earlier.
     */
    private val state: GameState
        get() = ViewModelProvider(composeRule.activity)[GameViewModel::class.java].gameState.value

    /** Runs the main looper, and so GameViewModel's loops, 16 ms at a time until done. */
    private fun playUntil(limitMs: Long = 90_000, done: () -> Boolean) {
        // Time moves only in 16 ms steps, and the check throws with the last state in its message.
        // The default limit of 90 s is 5625 steps. waitForIdle at the end lets Compose catch up,
        // so the screen matches the state just checked.
        var played = 0L
        while (!done()) {
            check(played < limitMs) { "not reached in $limitMs ms: $state" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            played += 16
        }
        composeRule.waitForIdle()
    }

    private fun play(ms: Long) {
        // idleFor also advances Robolectric's uptime clock, so the end time is read from it.
        // play(5_000) stops after 313 steps, or 5008 ms, because 312 steps fall 8 ms short. Any
        // call longer than playUntil's 90 s limit throws.
        val end = SystemClock.uptimeMillis() + ms
        playUntil { SystemClock.uptimeMillis() >= end }
    }

    /** Plays until a normal target shows that no later, so higher, target covers, and finds it. */
    private fun normalTarget(): Pair<Target, SemanticsNodeInteraction> {
        // The chosen target is the first normal, unpoisoned one that no later target covers. Later
        // targets are drawn on top, and a centre counts as covered when it lies within half the
        // later target's size on both axes, where a click would land on that target instead.
        // Poisoned targets are skipped because one tap would not remove them.
        var found: Target? = null
        playUntil {
            val targets = state.targets
            found = targets.withIndex().firstOrNull { (index, target) ->
                target.type == TargetType.NORMAL && !target.isPoisoned && targets.drop(index + 1).none {
                    abs(it.position.x - target.position.x) < it.size / 2 && abs(it.position.y - target.position.y) < it.size / 2
                }
            }?.value
            found != null
        }
        val target = found!!
        // Nodes labelled "Normal target" come in the order the screen draws state.targets,
        // poisoned ones included. The target's position among all normal targets therefore picks
        // its node.
        val index = state.targets.filter { it.type == TargetType.NORMAL }.indexOfFirst { it.id == target.id }
        return target to composeRule.onAllNodesWithContentDescription("Normal target")[index]
    }

    /** A Classic game scored 1 and then lost to missed normal targets. */
    private fun loseClassicGameWithScoreOne() {
        composeRule.onNodeWithText("🏆 Classic Mode").performClick()
        // Only this one target is tapped, so the score stays 1 however the game ends.
        normalTarget().second.performClick()
        playUntil { state.isGameOver }
    }

    @Test
    fun targetsShowWhereTheirPositionSaysAndATapScores() {
        composeRule.onNodeWithText("🏆 Classic Mode").performClick()
        composeRule.onNodeWithText("❤️ Lives: 3").assertIsDisplayed()
        composeRule.onNodeWithText("Level: 1").assertIsDisplayed()
        val (target, node) = normalTarget()
        // State positions and sizes are pixels, and they are converted to dp through the test
        // density to compare with the node's bounds. For example, position (540, 960) with size
        // 200 gives a 200 px square whose corner is at (440, 860).
        val half = target.size / 2
        with(composeRule.density) {
            node.assertLeftPositionInRootIsEqualTo((target.position.x - half).toDp())
                .assertTopPositionInRootIsEqualTo((target.position.y - half).toDp())
                .assertWidthIsEqualTo(target.size.toDp())
                .assertHeightIsEqualTo(target.size.toDp())
                .performClick()
        }
        composeRule.onNodeWithText("Score: 1").assertIsDisplayed()
        // The tapped target must also be gone from the state, not only scored.
        assertTrue(state.targets.none { it.id == target.id })
    }

    @Test
    fun pauseShowsAnOverlayUntilResumed() {
        composeRule.onNodeWithText("🏆 Classic Mode").performClick()
        composeRule.onNodeWithText("⏸️ Pause").performClick()
        composeRule.onNodeWithText("⏸️ PAUSED").assertIsDisplayed()
        assertTrue(state.isPaused)

        composeRule.onNodeWithText("▶️ Resume").performClick()
        composeRule.onNodeWithText("⏸️ PAUSED").assertDoesNotExist()
        assertFalse(state.isPaused)
    }

    @Test
    fun legendNamesEveryTargetTypeUntilClosed() {
        composeRule.onNodeWithText("🏆 Classic Mode").performClick()
        composeRule.onNodeWithText("❓ Legend").performClick()
        // Besides the six names, "+5 points" checks that the rule lines are shown too.
        listOf("Normal", "Bomb", "Slow-mo", "Bonus", "Eraser", "Poison", "+5 points").forEach {
            composeRule.onNodeWithText(it).assertIsDisplayed()
        }

        composeRule.onNodeWithText("✖️ Close").performClick()
        composeRule.onNodeWithText("📖 TARGETS").assertDoesNotExist()
    }

    @Test
    fun classicGameEndsWhenMissesTakeItsLivesAndStoresTheHighScore() {
        loseClassicGameWithScoreOne()

        composeRule.onNodeWithText("NEW HIGH SCORE!").assertIsDisplayed()
        composeRule.onNodeWithText("💥 You ran out of lives!\nYou reached level 1").assertIsDisplayed()
        assertEquals(1, PreferencesManager(composeRule.activity).getHighScore(GameMode.CLASSIC))
    }

    @Test
    fun timedGameEndsWhenItsSixtySecondsRunOut() {
        composeRule.onNodeWithText("⏱️ Timed Mode").performClick()
        play(10_000)
        // After 10 s the clock must have moved on, and the header must show the remaining time in
        // whole seconds, matching GameHeader's division by 1000.
        assertTrue(state.timeRemaining < 60_000)
        composeRule.onNodeWithText("⏱️ Time: ${state.timeRemaining / 1000}s").assertIsDisplayed()

        playUntil { state.isGameOver }
        // Nothing was tapped, so the final message is expected to report 0 points.
        composeRule.onNodeWithText("⏱️ Time's up! You scored 0 points in 60 seconds!").assertIsDisplayed()
    }

    @Test
    fun playAgainRestartsTheModeAndMainMenuShowsTheNewHighScore() {
        loseClassicGameWithScoreOne()
        composeRule.onNodeWithText("🔄 Play Again").performClick()
        composeRule.onNodeWithText("❤️ Lives: 3").assertIsDisplayed()
        composeRule.onNodeWithText("Score: 0").assertIsDisplayed()
        assertEquals(GameMode.CLASSIC, state.gameMode)

        // The second game scores 0, so the stored Classic high score on the menu must still be 1.
        playUntil { state.isGameOver }
        composeRule.onNodeWithText("🏠 Main Menu").performClick()
        composeRule.onNode(hasText("🏆 Classic Mode") and hasText("High score: 1")).assertIsDisplayed()
        // Pressing back on the main menu is expected to finish the activity.
        pressBackUnconditionally()
        assertTrue(composeRule.activity.isFinishing)
    }

    @Test
    fun kidsGameNeverEndsAndBackLeavesIt() {
        composeRule.onNodeWithText("👶 Kids Mode").performClick()
        // Thirty seconds without taps would end a Classic game through misses. In Kids the score
        // stays 0 and no lives line appears.
        play(30_000)
        composeRule.onNodeWithText("Score: 0").assertIsDisplayed()
        composeRule.onNodeWithText("❤️ Lives", substring = true).assertDoesNotExist()
        assertFalse(state.isGameOver)

        pressBack()
        composeRule.onNodeWithText("BLOCKY").assertIsDisplayed()
    }

    @Test
    fun aSecondTimedGameRunsOneTimer() {
        composeRule.onNodeWithText("⏱️ Timed Mode").performClick()
        play(2_000)
        pressBack()
        composeRule.onNodeWithText("⏱️ Timed Mode").performClick()
        // If the first game's timer were still running, both timers would take about 10 s off in
        // these 5 s. That would leave near 50_000, below the bound.
        play(5_000)
        // Each timer step waits 100 ms, so one timer takes off no more than the time played.
        assertTrue(state.timeRemaining >= 55_000)
    }

    @Test
    fun highScoresAndGamesPlayedLastIntoANewStart() {
        loseClassicGameWithScoreOne()
        // The first activity is closed and a new one launched, so the high score and games count
        // must come back from storage rather than from the old activity.
        composeRule.activityRule.scenario.close()

        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.onNode(hasText("🏆 Classic Mode") and hasText("High score: 1")).assertIsDisplayed()
            composeRule.onNodeWithText("📊 Scoreboard").performClick()
            composeRule.onNodeWithText("🎮 Games played: 1").assertIsDisplayed()
        }
    }
}
