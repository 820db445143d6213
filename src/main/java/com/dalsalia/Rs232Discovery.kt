package com.dalsalia

/**
 * RS-232 display discovery — not supported over a serial port.
 */
object Rs232Discovery : DisplayDiscovery {

    /**
     * A serial port gives no way to find displays, so this always returns empty.
     */
    override val supportsDiscovery = false

    override fun discover(config: SiteConfig, maxCount: Int): List<DisplayConfig> = emptyList()
}
