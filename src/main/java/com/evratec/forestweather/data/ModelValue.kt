package com.evratec.forestweather.data

/** One model's value for a variable at one hour; null when the model gave none. */
data class ModelValue(val model: NwpModel, val value: Double?)
