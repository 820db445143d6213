package com.dalsalia

/**
 * Interface for a single display controller.
 * Each implementation knows how to talk to one specific brand/protocol.
 */
interface DisplayController {
    /**
     * UNKNOWN covers both failed queries and unrecognised display states.
     */
    fun getPowerStatus(): PowerState
    fun setPower(on: Boolean)
    fun getInput(): String?
    fun setInput(input: String)
    fun getSystemInfo(): DisplaySystemInfo?
}
