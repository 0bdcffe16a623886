/*
 * Lists the navigation destinations, each carrying the title shown for it.
 */
package com.evratec.forestweather.ui

/** Navigation destinations. */
enum class Screen(val title: String) {
    HOME("Forecast"), MAP("Weather map"), ALERTS("Alerts & notifications"), ABOUT("About")
}
