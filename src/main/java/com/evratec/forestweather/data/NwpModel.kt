package com.evratec.forestweather.data

/**
 * The six global models that are blended. [apiId] is the service's model id, used in requests
 * and as the suffix of each variable in a several-model response.
 */
enum class NwpModel(val apiId: String, val label: String) {
    ECMWF("ecmwf_ifs025", "ECMWF IFS (Europe)"),
    GFS("gfs_global", "NOAA GFS (USA)"),
    ICON("icon_global", "DWD ICON (Germany)"),
    GEM("gem_global", "CMC GEM (Canada)"),
    JMA("jma_gsm", "JMA GSM (Japan)"),
    UKMO("ukmo_global_deterministic_10km", "UK Met Office"),
}
