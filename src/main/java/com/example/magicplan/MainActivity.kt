/*
 * Hosts the app's single Compose screen, drawn edge to edge under the system bars.
 */
package com.example.magicplan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // MagicPlanApp becomes the activity's whole content tree.
        setContent {
            MagicPlanApp()
        }
    }
    
    override fun onPause() {
        super.onPause()
    }
}
