package com.dalsalia

import android.content.Context

/**
 * Interface for display discovery mechanisms.
 * Each implementation knows how to discover displays via a specific protocol.
 */
interface DisplayDiscovery {
    /**
     * Discover displays using this mechanism.
     *
     * @param config Site configuration
     * @param maxCount Stop after discovering this many displays
     * @return List of discovered displays
     */
    fun discover(config: SiteConfig, maxCount: Int): List<DisplayConfig>

    /**
     * By default the context is ignored. Implementations that need Android services override this
     * overload, so callers holding a Context should prefer it.
     */
    fun discover(config: SiteConfig, maxCount: Int, context: Context?): List<DisplayConfig> {
        return discover(config, maxCount)
    }

    /**
     * Indicates whether this discovery mechanism can actually discover displays.
     */
    val supportsDiscovery: Boolean
}
