/*
 * Hosts the Compose UI. It draws edge to edge, wraps the screen in the app theme and passes
 * WeatherScreen the view model's state, read as Compose state so the screen redraws when that
 * state changes.
 */
package com.evratec.forestweather

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evratec.forestweather.ui.ForestWeatherTheme
import com.evratec.forestweather.ui.WeatherScreen
import com.evratec.forestweather.ui.WeatherViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ForestWeatherTheme {
                // viewModel() returns the same WeatherViewModel across recompositions and
                // configuration changes of this activity.
                val vm: WeatherViewModel = viewModel()
                val state by vm.state.collectAsState()
                WeatherScreen(state, vm)
            }
        }
    }
}
