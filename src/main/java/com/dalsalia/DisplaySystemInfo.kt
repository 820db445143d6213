package com.dalsalia

/**
 * Generic system information for a display, retrieved from any controller.
 * `model` and `name` are empty when not available.
 */
data class DisplaySystemInfo(
    val mac: String,
    val model: String = "",
    val name: String = ""
)
