package com.cyvolia.blocky.data

// --- STATE MODELS ---

enum class GameMode { CLASSIC, TIMED, KIDS }
