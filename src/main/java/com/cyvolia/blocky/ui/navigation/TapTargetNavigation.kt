/*
 * Wires the game's four screens into one navigation graph that starts at the main menu, with a
 * single GameViewModel shared by every destination. Starting from the menu calls startGame on the
 * view model before moving to the game route. The game route watches the observed state and goes
 * to game over only when the mode's end condition holds. Game over resets the view model before
 * replaying or returning to the menu.
 */
package com.cyvolia.blocky.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.cyvolia.blocky.data.GameMode
import com.cyvolia.blocky.ui.screens.GameOverScreen
import com.cyvolia.blocky.ui.screens.GameScreen
import com.cyvolia.blocky.ui.screens.MainMenuScreen
import com.cyvolia.blocky.ui.screens.ScoreboardScreen
import com.cyvolia.blocky.viewmodel.GameViewModel
import com.cyvolia.blocky.viewmodel.GameViewModelFactory

@Composable
fun TapTargetNavigation(
    navController: NavHostController = rememberNavController(),
    gameViewModelFactory: GameViewModelFactory
) {
    // Created here, outside NavHost, so every route reads and changes the same game state rather
    // than each destination getting its own view model.
    val gameViewModel: GameViewModel = viewModel(factory = gameViewModelFactory)
    // The delegated read recomposes this function whenever the view model publishes a new state,
    // which drives the effect and screens below.
    val gameState by gameViewModel.gameState

    NavHost(
        navController = navController,
        startDestination = "main_menu"
    ) {
        composable("main_menu") {
            // Rebuilt each time the menu is composed, so scores saved during a game appear on
            // return.
            val highScores = mapOf(
                GameMode.CLASSIC to gameViewModel.preferencesManager.getHighScore(GameMode.CLASSIC),
                GameMode.TIMED to gameViewModel.preferencesManager.getHighScore(GameMode.TIMED),
                GameMode.KIDS to gameViewModel.preferencesManager.getHighScore(GameMode.KIDS)
            )
            
            // startGame runs before navigate, so the game screen's first frame already sees the
            // chosen mode's state.
            MainMenuScreen(
                onStartGame = { gameMode ->
                    gameViewModel.startGame(gameMode)
                    navController.navigate("game")
                },
                onViewScoreboard = {
                    navController.navigate("scoreboard")
                },
                highScores = highScores
            )
        }
        
        composable("game") {
            // Navigate to game over screen when game ends
            LaunchedEffect(gameState.isGameOver, gameState.gameMode) {
                // The effect is keyed only on isGameOver and gameMode, so a change to
                // timeRemaining or lives alone does not rerun this check.
                if (gameState.isGameOver) {
                    // Different conditions for navigation based on game mode
                    val shouldNavigateToGameOver = when (gameState.gameMode) {
                        // For example, game over with 0 ms left navigates, while with 1500 ms left
                        // it stays.
                        GameMode.TIMED -> {
                            // In timed mode, navigate only when time runs out
                            gameState.timeRemaining <= 0L
                        }
                        GameMode.CLASSIC -> {
                            // In classic mode, navigate when lives run out
                            gameState.lives <= 0
                        }
                        // From this route a kids game never reaches game over, even once
                        // isGameOver is true.
                        GameMode.KIDS -> {
                            // In kids mode, never auto-navigate
                            false
                        }
                    }
                    
                    if (shouldNavigateToGameOver) {
                        navController.navigate("game_over") {
                            // Removing "game" from the back stack means Back on the game over
                            // screen cannot return to the finished game.
                            popUpTo("game") { inclusive = true }
                        }
                    }
                }
            }
            
            GameScreen(
                gameState = gameState,
                onTargetTapped = { targetId ->
                    gameViewModel.onTargetTapped(targetId)
                },
                onPauseGame = {
                    gameViewModel.pauseGame()
                },
                onResumeGame = {
                    gameViewModel.resumeGame()
                },
                onToggleLegend = {
                    gameViewModel.toggleLegend()
                }
            )
        }
        
        composable("game_over") {
            // Counts as a new record only when the positive score equals the stored high score;
            // for example, 120 against 120 is true, and a score of 0 never counts.
            val isNewHighScore = gameState.score == gameState.highScore && gameState.score > 0
            
            GameOverScreen(
                gameState = gameState,
                isNewHighScore = isNewHighScore,
                onPlayAgain = {
                    gameViewModel.resetGame()
                    gameViewModel.startGame(gameState.gameMode)
                    navController.navigate("game") {
                        // Popping game_over keeps repeated replays from stacking game over
                        // entries.
                        popUpTo("game_over") { inclusive = true }
                    }
                },
                onMainMenu = {
                    gameViewModel.resetGame()
                    navController.navigate("main_menu") {
                        // Popping every entry back to and including the old menu leaves one fresh
                        // menu entry.
                        popUpTo("main_menu") { inclusive = true }
                    }
                }
            )
        }
        
        composable("scoreboard") {
            // Read at each composition, so totals reflect games finished since the last visit.
            val allHighScores = gameViewModel.preferencesManager.getAllHighScores()
            val totalGamesPlayed = gameViewModel.preferencesManager.getTotalGamesPlayed()
            
            ScoreboardScreen(
                highScores = allHighScores,
                totalGamesPlayed = totalGamesPlayed,
                onBack = {
                    navController.popBackStack()
                }
            )
        }
    }
}
