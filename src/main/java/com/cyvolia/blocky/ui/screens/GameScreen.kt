/*
 * Draws a running game from one GameState as layers stacked in a Box, where each later child draws
 * over the earlier ones: header, playing field with the targets, poison smoke, slow-mo label,
 * legend card and pause overlay. Every tap is only passed on to a callback, and a target is passed
 * by its id. The caller therefore owns all state changes, and the screen shows them once a new
 * GameState arrives. The private lookOf table gives both the targets and the legend their colour,
 * symbol and name, so a target and its legend row match.
 */
package com.cyvolia.blocky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvolia.blocky.data.GameMode
import com.cyvolia.blocky.data.GameState
import com.cyvolia.blocky.data.Target
import com.cyvolia.blocky.data.TargetType
import kotlin.math.roundToInt

/**
 * Shows gameState and forwards taps to the callbacks; it changes no state itself. Target
 * positions and sizes are pixels on the 1080×1920 canvas that GameViewModel.spawnTarget assumes.
 */
@Composable
fun GameScreen(
    gameState: GameState,
    onTargetTapped: (String) -> Unit,
    onPauseGame: () -> Unit,
    onResumeGame: () -> Unit,
    onToggleLegend: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Slow motion counts as active while any time is left. The same flag tints the field and shows
    // the label below, so the two appear and disappear together.
    val slowMo = gameState.slowMoTimeRemaining > 0
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF0D47A1), // Dark blue
                        Color(0xFF1A237E)  // Dark indigo
                    )
                )
            )
    ) {
        // Targets are drawn over the header, which the canvas does not leave room for.
        GameHeader(
            gameState = gameState,
            onPauseGame = onPauseGame,
            onToggleLegend = onToggleLegend
        )

        // The playing field; screen shake moves it sideways by screenShakeIntensity pixels.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(gameState.screenShakeIntensity.roundToInt(), 0) }
                .background(if (slowMo) Color(0x4000BCD4) else Color.Transparent)
        ) {
            // Targets are hidden while paused, so none can be tapped then.
            if (!gameState.isPaused) {
                // Targets are drawn in list order, so a later one covers an earlier one where they
                // overlap. key(target.id) ties each target's composition to its id, so when one
                // target is removed the rest keep their own state instead of shifting into a
                // neighbour's slot.
                gameState.targets.forEach { target ->
                    key(target.id) {
                        TargetItem(target = target, onTargetTapped = onTargetTapped)
                    }
                }
            }
        }

        // Poison smoke, as opaque as smokeIntensity; it lets taps through.
        if (gameState.smokeIntensity > 0f) {
            // smokeIntensity is used directly as the alpha, so a value of 0.4 lays a grey that is
            // 40% opaque over the field.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF9E9E9E).copy(alpha = gameState.smokeIntensity))
            )
        }

        // This is drawn after the smoke, so the label stays on top of it.
        if (slowMo) {
            Text(
                text = "🐌 SLOW-MO",
                color = Color(0xFF00BCD4),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(32.dp)
            )
        }

        // The legend covers the field and the smoke but sits under the pause overlay, which is the
        // last child.
        if (gameState.showLegend) {
            Legend(
                onToggleLegend = onToggleLegend,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // This is drawn last, so its 70% black covers the whole screen, the legend included.
        if (gameState.isPaused) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.7f)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically)
            ) {
                Text(
                    text = "⏸️ PAUSED",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )
                // Resume only calls onResumeGame. The overlay goes away only when the caller sends
                // a state whose isPaused is false.
                GameButton(text = "▶️ Resume", color = Color(0xFF4CAF50), onClick = onResumeGame)
            }
        }
    }
}

/**
 * Score, level and high score; lives in Classic only and the seconds left in Timed only, since the
 * other modes hold 99999 lives and no time limit.
 */
@Composable
private fun GameHeader(
    gameState: GameState,
    onPauseGame: () -> Unit,
    onToggleLegend: () -> Unit
) {
    // SpaceBetween pushes the text column to the left edge and the two buttons to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.3f))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(
                text = "Score: ${gameState.score}",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text(text = "Level: ${gameState.level}", color = Color.White, fontSize = 14.sp)
            Text(text = "High Score: ${gameState.highScore}", color = Color.White, fontSize = 14.sp)
            when (gameState.gameMode) {
                GameMode.CLASSIC -> Text(
                    text = "❤️ Lives: ${gameState.lives}",
                    color = Color(0xFFFF8A80),
                    fontSize = 14.sp
                )
                // The division by 1000 drops the remainder, so 60_000 shows as 60s and 59_999
                // shows as 59s.
                GameMode.TIMED -> Text(
                    text = "⏱️ Time: ${gameState.timeRemaining / 1000}s",
                    color = Color(0xFFFFD180),
                    fontSize = 14.sp
                )
                // Kids shows neither lives nor time. The branch is still listed so that the when
                // covers every GameMode.
                GameMode.KIDS -> {}
            }
        }
        // These buttons only call back. Whether the legend opens or the game pauses depends on the
        // next GameState.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GameButton(text = "❓ Legend", color = Color(0xFF3F51B5), onClick = onToggleLegend)
            GameButton(text = "⏸️ Pause", color = Color(0xFFFF9800), onClick = onPauseGame)
        }
    }
}

/**
 * Gives every in-game button the same look: white bold text on the given colour, with corners
 * rounded by 28 dp.
 */
@Composable
private fun GameButton(text: String, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(28.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) {
        Text(text = text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A target centred on its position, size pixels wide; a poisoned one shows the taps it still needs.
 */
@Composable
private fun TargetItem(target: Target, onTargetTapped: (String) -> Unit) {
    val look = lookOf(target.type)
    // target.size is in pixels and Modifier.size takes dp, so it is converted with the current
    // density. At density 2, a size of 200 px becomes 100 dp, which is still 200 px on screen.
    val size = with(LocalDensity.current) { target.size.toDp() }
    // Modifier order matters here. The offset comes before size, so it moves the whole square.
    // Background and border come after size, so they fill it. The semantics label, such as "Normal
    // target", is what the tests use to find nodes. clickable reports only the id.
    Box(
        modifier = Modifier
            .offset {
                // offset places the top-left corner, so half the size is subtracted from both
                // coordinates to centre the square on position. A target at (540, 960) with size
                // 200 lands at (440, 860).
                IntOffset(
                    (target.position.x - target.size / 2).roundToInt(),
                    (target.position.y - target.size / 2).roundToInt()
                )
            }
            .size(size)
            .background(look.color, RoundedCornerShape(16.dp))
            .border(4.dp, if (target.isPoisoned) Color(0xFF9C27B0) else Color.White, RoundedCornerShape(16.dp))
            .semantics { contentDescription = "${look.name} target" }
            .clickable { onTargetTapped(target.id) },
        contentAlignment = Alignment.Center
    ) {
        // contentAlignment centres the symbol. The poison badge below aligns itself to the
        // top-right corner instead.
        Text(text = look.symbol, fontSize = 40.sp)
        // Only poisoned targets show the count. The outer padding keeps the purple circle 6 dp in
        // from the corner, and the inner padding adds 8 dp of purple on each side of the number.
        if (target.isPoisoned) {
            Text(
                text = "${target.tapsNeeded}",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .background(Color(0xFF9C27B0), CircleShape)
                    .padding(horizontal = 8.dp)
            )
        }
    }
}

/**
 * Names each target type and what a tap on it does, as GameViewModel.onTargetTapped rules it.
 */
@Composable
private fun Legend(onToggleLegend: () -> Unit, modifier: Modifier) {
    // fillMaxWidth with 24 dp of padding keeps the card 24 dp from each side. The modifier passed
    // in from GameScreen centres it.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.95f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 12.dp),
        shape = RoundedCornerShape(24.dp)
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "📖 TARGETS",
                color = Color(0xFF1976D2),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // There is one row per TargetType, in declaration order. A new type therefore gets a
            // row automatically, and lookOf's exhaustive when will not compile until that type has
            // a look.
            TargetType.entries.forEach { type ->
                val look = lookOf(type)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .background(look.color, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = look.symbol, fontSize = 18.sp)
                    }
                    Column {
                        Text(text = look.name, color = Color(0xFF333333), fontWeight = FontWeight.Bold)
                        Text(text = look.rule, color = Color(0xFF666666), fontSize = 12.sp)
                    }
                }
            }
            // Close calls the same onToggleLegend as the header button, so one toggle in the
            // caller handles both opening and closing.
            GameButton(text = "✖️ Close", color = Color(0xFF1976D2), onClick = onToggleLegend)
        }
    }
}

/**
 * Holds display data only. name also starts the target's content description, so the tests find a
 * normal target by the label "Normal target".
 */
private class TargetLook(val color: Color, val symbol: String, val name: String, val rule: String)

/**
 * Builds a new TargetLook on each call. As a when expression over an enum, it must list every
 * TargetType.
 */
private fun lookOf(type: TargetType): TargetLook = when (type) {
    TargetType.NORMAL -> TargetLook(
        Color(0xFF4CAF50), "🎯", "Normal", "+1 point; in Classic a missed one costs a life"
    )
    TargetType.BOMB -> TargetLook(
        Color(0xFFF44336), "💣", "Bomb", "Avoid it! Ends a Classic game, −5 points in Timed"
    )
    /**
     * The 5 s here matches the 5_000 of slow-mo time that the view-model test expects after this
     * tap.
     */
    TargetType.SLOW_MO -> TargetLook(Color(0xFF00BCD4), "🐌", "Slow-mo", "+2 points and 5 s of slow motion")
    TargetType.BONUS -> TargetLook(Color(0xFFFFD700), "⭐", "Bonus", "+5 points")
    TargetType.ERASER -> TargetLook(
        Color(0xFFECEFF1), "🧽", "Eraser", "+2 points and +1 for each nearby target it clears"
    )
    TargetType.POISON -> TargetLook(
        Color(0xFF9C27B0), "☠️", "Poison", "+4 points; its smoke makes the others need 2 taps"
    )
}
