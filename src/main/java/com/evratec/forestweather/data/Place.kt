package com.evratec.forestweather.data

/** A named place (town / region) with its district and coordinates. */
data class Place(val name: String, val district: String, val lat: Double, val lon: Double)
