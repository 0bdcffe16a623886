package com.evratec.forestweather.ui

/** Why a location fix could not be acted on. */
enum class LocationFailure(val message: String) {
    PERMISSION_DENIED("Location permission denied. Pick a district from the list instead."),
    DISABLED("Location is switched off on this phone. Turn it on, or pick a district."),
    TIMED_OUT("Could not get a fix — try again outdoors, or pick a district."),
    /**
     * The only case that still acts on the fix; the others suggest picking a district.
     */
    OUTSIDE_AJK("You appear to be outside AJK. Showing your actual position anyway."),
}
