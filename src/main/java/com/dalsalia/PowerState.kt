package com.dalsalia

/**
 * Power state of a display.
 */
enum class PowerState {
    /**
     * UNKNOWN is also returned when the status query itself fails.
     */
    ON, STANDBY, UNKNOWN
}
