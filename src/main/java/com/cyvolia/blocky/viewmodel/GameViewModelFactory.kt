/*
 * Builds GameViewModel instances for ViewModelProvider. Each create call makes a new
 * PreferencesManager and SoundManager from the given context.
 */
package com.cyvolia.blocky.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.cyvolia.blocky.utils.PreferencesManager
import com.cyvolia.blocky.utils.SoundManager

class GameViewModelFactory(private val context: Context) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A requested class that GameViewModel cannot be assigned to ends in
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(GameViewModel::class.java)) {
            val preferencesManager = PreferencesManager(context)
            val soundManager = SoundManager(context)
            return GameViewModel(context, preferencesManager, soundManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
