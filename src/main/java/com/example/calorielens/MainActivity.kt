package com.example.calorielens

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is the sitoApp composable, placed inside sitoTheme.
        setContent {
            sitoTheme {
                sitoApp()
            }
        }
    }
}
