package com.dalsalia

/**
 * DisplayControllerFactory trims and lowercases brand, so "Sony " and "sony" match.
 */
data class DisplayConfig(
    val ip: String = "0.0.0.0",    // IP address of the display
    val mac: String = "",           // MAC address
    val displayId: Int = 1,         // Display ID within the site
    val brand: String = "Sony",     // Display brand (e.g., "Sony", "Samsung", "LG")
    val controlType: String = ""    // Control type of this display; empty when not set
)
