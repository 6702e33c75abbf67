/*
 * Shows each entry's mode and high score on the shared MenuCard, then the number of games played,
 * then a back button that only calls onBack. Rows follow the list as given, so any sorting or
 * filtering is up to the caller. An empty list leaves just the two dividers and the games count.
 */
package com.cyvolia.blocky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvolia.blocky.data.ScoreEntry

/**
 * Lists the entries in the order given, one row each, which reads as one item.
 */
@Composable
fun ScoreboardScreen(
    highScores: List<ScoreEntry>,
    totalGamesPlayed: Int,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    MenuCard(modifier) {
        Text(text = "🏆", fontSize = 64.sp, textAlign = TextAlign.Center)

        Text(
            text = "SCOREBOARD",
            color = Color(0xFF1976D2),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        HorizontalDivider(color = Color(0xFFE0E0E0))

        // mergeDescendants gathers the title and the score into one node, so a screen reader reads
        // the row as one item. Tests can also match hasText(title) and hasText(score) on that
        // node. The empty lambda adds no properties of its own.
        highScores.forEach { entry ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = gameModeTitle(entry.gameMode),
                    color = Color(0xFF666666),
                    fontSize = 18.sp
                )
                // The score is printed as a plain number with no digit grouping, so 12345 shows as
                // 12345.
                Text(
                    text = entry.score.toString(),
                    color = Color(0xFFFF9800),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        HorizontalDivider(color = Color(0xFFE0E0E0))

        Text(
            text = "🎮 Games played: $totalGamesPlayed",
            color = Color(0xFF9C27B0),
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )

        // Back only forwards to onBack; the caller decides where it leads.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(28.dp)
        ) {
            Text(
                text = "⬅️ Back",
                color = Color(0xFF1976D2),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
