/*
 * Renders the end-of-game screen: a full-screen gradient with a centered card that reports the
 * finished game's mode, score, high score and level, then offers replay and menu actions. The
 * caller computes isNewHighScore, and the screen only reads it alongside GameState. That flag
 * drives the background gradient, the header emoji and title, and the closing message.
 * GameOverScreen lays everything out and hands each of the three score figures to ScoreItem. The
 * buttons hold no logic of their own: they invoke the caller's onPlayAgain and onMainMenu lambdas,
 * so navigation and any state reset belong to the caller.
 */
package com.cyvolia.blocky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvolia.blocky.data.GameMode
import com.cyvolia.blocky.data.GameState

/**
 * Holds no state of its own, so it redraws from whatever GameState and flag it is given on each
 * recomposition.
 */
@Composable
fun GameOverScreen(
    gameState: GameState,
    isNewHighScore: Boolean,
    onPlayAgain: () -> Unit,
    onMainMenu: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The warm gold-to-tomato gradient marks a new high score and blue-to-purple marks an ordinary
    // ending. The title color and the closing message reuse the tomato or blue tone, so the card
    // matches its background.
    val gradientBrush = if (isNewHighScore) {
        Brush.verticalGradient(
            colors = listOf(
                Color(0xFFFFD700), // Gold
                Color(0xFFFFA500), // Orange
                Color(0xFFFF6347)  // Tomato
            )
        )
    } else {
        Brush.verticalGradient(
            colors = listOf(
                Color(0xFF2196F3), // Blue
                Color(0xFF3F51B5), // Indigo
                Color(0xFF673AB7)  // Deep purple
            )
        )
    }
    
    // The caller's modifier is applied only to this outer Box, so it sizes or places the whole
    // screen. The card and its contents start from a fresh Modifier instead.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(gradientBrush),
        contentAlignment = Alignment.Center
    ) {
        // The container is white at 95% alpha, so the gradient shows faintly through the card. Its
        // 32dp outer padding plus the Column's 32dp inner padding sets the content well in from
        // the screen edges.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White.copy(alpha = 0.95f)
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 12.dp),
            shape = RoundedCornerShape(24.dp)
        ) {
            // spacedBy(24.dp) puts the same gap between every child, including the dividers and
            // the nested button Column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // Game Over / High Score Header
                Text(
                    text = if (isNewHighScore) "🎉" else "💀",
                    fontSize = 64.sp,
                    textAlign = TextAlign.Center
                )
                
                Text(
                    text = if (isNewHighScore) "NEW HIGH SCORE!" else "GAME OVER",
                    color = if (isNewHighScore) Color(0xFFFF6347) else Color(0xFF1976D2),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                
                Text(
                    text = gameModeTitle(gameState.gameMode),
                    color = Color(0xFF666666),
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center
                )
                
                HorizontalDivider(color = Color(0xFFE0E0E0))
                
                // Score Summary
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each figure is turned into text with toString, so it appears without any
                    // grouping or formatting. Whether HIGH SCORE already includes this game's
                    // score depends on how the caller filled gameState.highScore.
                    ScoreItem(
                        label = "FINAL SCORE",
                        value = gameState.score.toString(),
                        color = Color(0xFF4CAF50)
                    )
                    
                    ScoreItem(
                        label = "HIGH SCORE",
                        value = gameState.highScore.toString(),
                        color = Color(0xFFFF9800)
                    )
                    
                    ScoreItem(
                        label = "LEVEL",
                        value = gameState.level.toString(),
                        color = Color(0xFF9C27B0)
                    )
                }
                
                HorizontalDivider(color = Color(0xFFE0E0E0))
                
                // Game Stats
                if (gameState.gameMode == GameMode.TIMED) {
                    // Only TIMED and CLASSIC get a stats line. For any other mode this whole block
                    // is skipped, leaving the second divider directly above the buttons.
                    Text(
                        text = "⏱️ Time's up! You scored ${gameState.score} points in 60 seconds!",
                        color = Color(0xFF666666),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                } else if (gameState.gameMode == GameMode.CLASSIC) {
                    // Only lives at zero or below count as running out of lives. Any positive
                    // count is reported as a bomb ending, so lives = 2 yields "Bomb explosion!".
                    val deathReason = if (gameState.lives <= 0) "You ran out of lives!" else "Bomb explosion!"
                    // The "\n" splits the message into two centered lines: the reason, then the
                    // level reached.
                    Text(
                        text = "💥 $deathReason\nYou reached level ${gameState.level}",
                        color = Color(0xFF666666),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
                
                // Action Buttons
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Play Again is the filled primary action and Main Menu the outlined secondary
                    // one. Both are 56dp tall with a 28dp corner radius, which is half the height,
                    // so each button renders as a pill.
                    Button(
                        onClick = onPlayAgain,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        shape = RoundedCornerShape(28.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF4CAF50)
                        )
                    ) {
                        Text(
                            text = "🔄 Play Again",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    
                    OutlinedButton(
                        onClick = onMainMenu,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        shape = RoundedCornerShape(28.dp)
                    ) {
                        Text(
                            text = "🏠 Main Menu",
                            color = Color(0xFF1976D2),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                
                // Encouragement Message
                if (isNewHighScore) {
                    // A new high score always gets this fixed line, whatever the score value.
                    Text(
                        text = "🌟 Amazing! You're getting better!",
                        color = Color(0xFFFF6347),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                } else {
                    // The branches are checked in ascending order and the first match wins. For
                    // example, 9 gives "Keep practicing", 10 through 24 give "Good effort", 25
                    // through 49 give "Great job", and 50 or more give "Excellent". A negative
                    // score lands in the first branch.
                    val encouragement = when {
                        gameState.score < 10 -> "Keep practicing! You'll improve!"
                        gameState.score < 25 -> "Good effort! Try to beat your score!"
                        gameState.score < 50 -> "Great job! You're getting the hang of it!"
                        else -> "Excellent! You're a tapping master!"
                    }
                    Text(
                        text = "💪 $encouragement",
                        color = Color(0xFF1976D2),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Stacks a small grey label above a large bold value tinted with the caller's color. Its width
 * wraps its content, so the parent Row's SpaceEvenly arrangement spreads the three items across
 * the card.
 */
@Composable
private fun ScoreItem(
    label: String,
    value: String,
    color: Color
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = Color(0xFF888888),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = value,
            color = color,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
