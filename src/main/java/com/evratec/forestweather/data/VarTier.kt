package com.evratec.forestweather.data

/** Tier a variable belongs to. */
enum class VarTier { CORE, HAZARD, ANTECEDENT }
