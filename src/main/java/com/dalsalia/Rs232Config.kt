package com.dalsalia

/**
 * RS232 serial port configuration.
 */
data class Rs232Config(
    val port: String = "",
    val baudRate: Int = 9600,
    val dataBits: Int = 8,
    val stopBits: Int = 1,
    val parity: String = "None",
    val flowControl: String = "None"
)
