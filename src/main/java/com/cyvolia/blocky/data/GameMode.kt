/*
 * Defines a fixed set of three mode values: classic, timed and kids.
 */
package com.cyvolia.blocky.data

enum class GameMode { CLASSIC, TIMED, KIDS }
