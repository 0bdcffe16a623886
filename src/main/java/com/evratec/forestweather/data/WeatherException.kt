/*
 * An Exception subclass that carries only a message, with no cause or extra fields.
 */
package com.evratec.forestweather.data

class WeatherException(message: String) : Exception(message)
