/*
 * Drives the whole app through MainActivity under Robolectric. It checks the first screen, that
 * high scores written through PreferencesManager appear on the menu and the scoreboard, and that
 * tapping a mode starts a game. Each test writes stored values first and then makes the app show
 * them, either by recreating the activity or by moving to another screen.
 */
package com.cyvolia.blocky

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import com.cyvolia.blocky.data.GameMode
import com.cyvolia.blocky.utils.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 2 and 8: the app as MainActivity starts it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheMainMenu() {
        composeRule.onNodeWithText("BLOCKY").assertIsDisplayed()
        listOf("🏆 Classic Mode", "⏱️ Timed Mode", "👶 Kids Mode", "📊 Scoreboard").forEach {
            composeRule.onNodeWithText(it).assertIsDisplayed()
        }
        println(composeRule.onRoot().printToString())
    }

    @Test
    fun menuShowsStoredHighScoresAndStartsTheTappedMode() {
        val preferences = PreferencesManager(composeRule.activity)
        preferences.setHighScore(GameMode.TIMED, 42)
        // Recreating the activity rebuilds its content, so the menu is composed again after the
        // score of 42 was written.
        composeRule.activityRule.scenario.recreate()

        // The Timed button's two lines form one merged node, so both texts must match that node.
        // Classic has nothing stored and is expected to show 0.
        composeRule.onNode(hasText("⏱️ Timed Mode") and hasText("High score: 42")).assertIsDisplayed()
        composeRule.onNode(hasText("🏆 Classic Mode") and hasText("High score: 0")).assertIsDisplayed()
        composeRule.onNodeWithText("⏱️ Timed Mode").performClick()

        composeRule.onNodeWithText("⏱️ Time: 60s").assertIsDisplayed()
        composeRule.onNodeWithText("High Score: 42").assertIsDisplayed()
        // Starting a game is expected to count it as played, even before it has ended.
        assertEquals(1, preferences.getTotalGamesPlayed())
    }

    @Test
    fun scoreboardShowsEveryModeAndGamesPlayedAndGoesBack() {
        val preferences = PreferencesManager(composeRule.activity)
        preferences.setHighScore(GameMode.CLASSIC, 7)
        preferences.setHighScore(GameMode.KIDS, 30)
        preferences.incrementGamesPlayed()
        preferences.incrementGamesPlayed()

        // No recreate is done here. The test expects the scoreboard, opened after the writes, to
        // show them.
        composeRule.onNodeWithText("📊 Scoreboard").performClick()
        composeRule.onNode(hasText("🏆 Classic Mode") and hasText("7")).assertIsDisplayed()
        composeRule.onNode(hasText("⏱️ Timed Mode") and hasText("0")).assertIsDisplayed()
        composeRule.onNode(hasText("👶 Kids Mode") and hasText("30")).assertIsDisplayed()
        composeRule.onNodeWithText("🎮 Games played: 2").assertIsDisplayed()

        composeRule.onNodeWithText("⬅️ Back").performClick()
        composeRule.onNodeWithText("BLOCKY").assertIsDisplayed()
    }
}
