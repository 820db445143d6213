/*
 * Plain pair holding a display's IP address and MAC address.
 */
package com.dalsalia

data class DisplayInfo(
    val ip: String,
    val mac: String
)
