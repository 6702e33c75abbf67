/*
 * Builds the start menu and the card frame that the menu screens share. MainMenuScreen fills a
 * MenuCard with a title block, one coloured button per GameMode and a scoreboard button.
 * gameModeTitle supplies the label the scoreboard also prints, so tests can find a mode by the
 * same text on either screen. Nothing here holds state: taps go to the callbacks, and the high
 * scores come in as a map.
 */
package com.cyvolia.blocky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

/**
 * One button per mode, each with that mode's high score from highScores (0 when the map has
 * none); this screen only forwards taps to the two callbacks.
 */
@Composable
fun MainMenuScreen(
    onStartGame: (GameMode) -> Unit,
    onViewScoreboard: () -> Unit,
    highScores: Map<GameMode, Int>,
    modifier: Modifier = Modifier
) {
    // The modifier is applied to MenuCard's outer Box, so a caller that sizes this screen also
    // sizes the gradient backdrop.
    MenuCard(modifier) {
        Text(text = "🎯", fontSize = 64.sp, textAlign = TextAlign.Center)

        Text(
            text = "BLOCKY",
            color = Color(0xFF1976D2),
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Text(
            text = "Tap the targets before they vanish!",
            color = Color(0xFF666666),
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )

        HorizontalDivider(color = Color(0xFFE0E0E0))

        // Buttons follow the order of GameMode.entries, so a new mode gets a button automatically.
        // The colour when below and gameModeTitle then need a branch for it before the code
        // compiles.
        GameMode.entries.forEach { gameMode ->
            Button(
                onClick = { onStartGame(gameMode) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = when (gameMode) {
                        GameMode.CLASSIC -> Color(0xFF4CAF50)
                        GameMode.TIMED -> Color(0xFFFF9800)
                        GameMode.KIDS -> Color(0xFF9C27B0)
                    }
                )
            ) {
                // Both lines sit inside the Button, which merges them into one semantics node. A
                // test can therefore match the title and the score on the same node.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = gameModeTitle(gameMode),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A mode missing from the map shows 0, as on a first run with nothing stored.
                    // For example, {TIMED=42} shows 42 for Timed and 0 for the other modes.
                    Text(
                        text = "High score: ${highScores[gameMode] ?: 0}",
                        color = Color.White,
                        fontSize = 12.sp
                    )
                }
            }
        }

        OutlinedButton(
            onClick = onViewScoreboard,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(28.dp)
        ) {
            Text(
                text = "📊 Scoreboard",
                color = Color(0xFF1976D2),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** Each mode's label, as the menu, the scoreboard and GameOverScreen show it. */
internal fun gameModeTitle(gameMode: GameMode): String = when (gameMode) {
    GameMode.CLASSIC -> "🏆 Classic Mode"
    GameMode.TIMED -> "⏱️ Timed Mode"
    GameMode.KIDS -> "👶 Kids Mode"
}

/**
 * The blue gradient and white card of GameOverScreen, with the content in a centred column.
 */
@Composable
internal fun MenuCard(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // contentAlignment centres the card vertically, so short content sits mid-screen.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF2196F3), // Blue
                        Color(0xFF3F51B5), // Indigo
                        Color(0xFF673AB7)  // Deep purple
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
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
            // content runs in this Column's ColumnScope, so callers can use Column-only modifiers.
            // spacedBy puts 16 dp between each pair of children.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = content
            )
        }
    }
}
