/*
 * Six target kinds, matching the bomb, slow-mo, poison and eraser effects.
 */
package com.cyvolia.blocky.data

enum class TargetType {
    NORMAL, BOMB, SLOW_MO, BONUS, ERASER, POISON
}
