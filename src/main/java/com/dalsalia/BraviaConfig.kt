/*
 * Holds the settings that ConfigFile reads and writes, with their defaults.
 */
package com.dalsalia

data class BraviaConfig(
    val enabled: Boolean = false,
    val ip1: String = "0.0.0.0",
    val ip2: String = "0.0.0.0",
    val ip3: String = "0.0.0.0",
    val psk: String = "0"
)
