/*
 * Starts the app by making TapTargetNavigation the activity's Compose content, and gives it a
 * GameViewModelFactory built on the application context rather than on the activity.
 */
package com.cyvolia.blocky

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.cyvolia.blocky.ui.navigation.TapTargetNavigation
import com.cyvolia.blocky.viewmodel.GameViewModelFactory

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TapTargetNavigation(gameViewModelFactory = GameViewModelFactory(applicationContext))
        }
    }
}
