/*
 * Alert levels, mildest first; this declaration order is the ordinal that alerts are ranked by.
 */
package com.evratec.forestweather.data

enum class HazardSeverity(val label: String) {
    ADVISORY("Advisory"),
    WATCH("Watch"),
    WARNING("Warning"),
    EMERGENCY("Emergency")
}
