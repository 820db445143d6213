package com.dalsalia

/**
 * Top-level site configuration.
 */
data class SiteConfig(
    val enabled: Boolean = false,
    val displayCount: Int = 1,
    val defaultControlType: String = "LocalAPI",
    val psk: String = "0",
    val rs232: Rs232Config = Rs232Config(),
    val displays: List<DisplayConfig> = emptyList()
) {
    /** Resolves the control type for a display, falling back to the site default */
    fun controlTypeFor(display: DisplayConfig): String =
        display.controlType.ifBlank { defaultControlType }
}
