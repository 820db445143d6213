package com.dalsalia

/**
 * Creates DisplayController instances based on the site's configured
 * brand and control type.
 */
object DisplayControllerFactory {

    /**
     * Create a controller for the given display.
     * Resolves the control type through [SiteConfig.controlTypeFor],
     * then combines the resolved protocol with the brand to produce
     * the right implementation:
     *
     *   LocalAPI -> LocalApiController
     *   TCP, RS232, CloudAPI -> not implemented, throws
     */
    fun createController(display: DisplayConfig, site: SiteConfig): DisplayController {
        // The protocol comes from the site's resolution, not from display.controlType directly.
        val controlType = site.controlTypeFor(display)
        // Normalised so brand matching ignores case and surrounding spaces, e.g. " Sony" becomes
        // "sony".
        val brand = display.brand.trim().lowercase()

        // Matching is exact and case-sensitive: "localapi" falls to the final else and throws.
        return when (controlType) {
            "TCP" -> {
                // Every brand throws for TCP, RS232 and CloudAPI; only LocalAPI returns a
                // controller.
                when (brand) {
                    else -> throw UnsupportedOperationException("No TCP controller implemented for brand '$brand'.")
                }
            }
            "RS232" -> {
                when (brand) {
                    else -> throw UnsupportedOperationException("No RS232 controller implemented for brand '$brand'. Create a subclass of Rs232Controller for this brand.")
                }
            }
            "CloudAPI" -> {
                when (brand) {
                    else -> throw UnsupportedOperationException("No CloudAPI controller implemented for brand '$brand'.")
                }
            }
            "LocalAPI" -> {
                // Every brand currently uses the same Local API controller
                when (brand) {
                    "sony" -> LocalApiController(display.ip, site.psk)
                    else -> LocalApiController(display.ip, site.psk)
                }
            }
            else -> throw UnsupportedOperationException("Unknown controlType '$controlType' for brand '$brand'.")
        }
    }

    /**
     * Returns the appropriate DisplayDiscovery implementation for the given control type.
     * 
     * LocalAPI discovery: SSDP scanning
     * TCP/RS232/CloudAPI and unknown types: Rs232Discovery
     */
    fun createDiscovery(controlType: String): DisplayDiscovery {
        // Every type other than LocalAPI, including unknown ones, gets Rs232Discovery, so this
        // never throws.
        return when (controlType) {
            "LocalAPI" -> SsdpDiscovery
            "TCP" -> Rs232Discovery
            "RS232" -> Rs232Discovery
            "CloudAPI" -> Rs232Discovery
            else -> Rs232Discovery // Default for unknown types
        }
    }
}
