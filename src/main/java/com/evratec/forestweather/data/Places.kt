/*
 * Holds a fixed, ordered list of named places with their district and latitude/longitude, plus a
 * default place taken from that list.
 */
package com.evratec.forestweather.data

/**
 * In-memory list of places in Azad Jammu & Kashmir.
 */
object Places {
    /**
     * Several places share a district, so district is not a unique key. The order matters because
     * the default place is read from the head of this list.
     */
    val ajk: List<Place> = listOf(
        Place("Muzaffarabad", "Muzaffarabad", 34.3700, 73.4711),
        Place("Neelum Valley (Athmuqam)", "Neelum", 34.5836, 73.9067),
        Place("Sharda", "Neelum", 34.7900, 74.1800),
        Place("Kel", "Neelum", 34.8200, 74.3700),
        Place("Leepa Valley", "Jhelum Valley", 34.2167, 73.9333),
        Place("Hattian Bala", "Jhelum Valley", 34.1667, 73.7500),
        Place("Bagh", "Bagh", 33.9800, 73.7700),
        Place("Sudhnoti (Pallandri)", "Sudhnoti", 33.7167, 73.6833),
        Place("Poonch (Rawalakot)", "Poonch", 33.8578, 73.7602),
        Place("Banjosa", "Poonch", 33.8100, 73.7900),
        Place("Toli Peer", "Poonch", 33.7700, 73.8700),
        Place("Kotli", "Kotli", 33.5180, 73.9020),
        Place("Mirpur", "Mirpur", 33.1478, 73.7519),
        Place("Bhimber", "Bhimber", 32.9742, 74.0781),
        Place("Haveli (Forward Kahuta)", "Haveli", 33.9500, 74.0800),
    )

    /**
     * first() throws on an empty list, so ajk must keep at least one entry. Moving another place
     * to the top changes the default.
     */
    val default: Place = ajk.first() // Muzaffarabad
}
