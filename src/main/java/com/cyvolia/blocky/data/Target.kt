/*
 * One on-screen target: its kind, Compose position and size, age against maxLifetime, and taps
 * needed.
 */
package com.cyvolia.blocky.data

import androidx.compose.ui.geometry.Offset
import kotlin.random.Random

data class Target(
    val id: String = Random.nextInt().toString(),
    val type: TargetType,
    val position: Offset,
    val size: Float,
    val timeAlive: Long = 0,
    val maxLifetime: Long = 1500,
    val isAlive: Boolean = true,
    val isPoisoned: Boolean = false,
    val tapsNeeded: Int = 1 // Number of taps required
)
