package com.dalsalia

/**
 * RS-232 serial controller.
 * stty is run via `su`, then command bytes are written to the port device.
 */
abstract class Rs232Controller(
    protected val port: String,
    protected val rs232: Rs232Config,
    protected val displayId: Int = 1
) : DisplayController {

    // ── Abstract: subclass provides packet builders ───────────────────────────

    protected abstract fun buildPowerCommand(on: Boolean, displayId: Int): ByteArray?
    protected abstract fun buildInputCommand(input: String, displayId: Int): ByteArray?

    /** No status feedback from the display */
    override fun getPowerStatus(): PowerState = PowerState.UNKNOWN

    /** No status feedback from the display */
    override fun getInput(): String? = null

    /** Serial display — no system info */
    override fun getSystemInfo(): DisplaySystemInfo? = null

    override fun setPower(on: Boolean) {
        // A null packet means the subclass has no bytes for this request, so nothing is sent and
        // no error is raised.
        sendCommand(buildPowerCommand(on, displayId) ?: return)
    }

    override fun setInput(input: String) {
        sendCommand(buildInputCommand(input, displayId) ?: return)
    }

    // ── Transport: configure port then write bytes ────────────────────────────

    private fun sendCommand(command: ByteArray) {
        try {
            // Step 1: configure port via su
            val sttyProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", buildSttyCommand()))
            // The port is configured before any bytes are written, so the packet goes out at the
            // configured baud rate and framing.
            try { sttyProcess.waitFor() } finally { sttyProcess.destroy() }

            // Step 2: write packet bytes to the port via su
            val writeProcess = Runtime.getRuntime().exec(arrayOf("su", "-c", "cat > ${shellQuote(port)}"))
            try {
                writeProcess.outputStream.write(command)
                writeProcess.outputStream.flush()
                // Closing stdin ends `cat`, so the waitFor below can return.
                writeProcess.outputStream.close()
                writeProcess.waitFor()
            } finally {
                // This also closes the process's pipes.
                writeProcess.destroy()
            }
        } catch (e: Exception) {
            // silent fail
        }
    }

    private fun buildSttyCommand(): String {
        // Any unrecognised parity value turns parity off.
        val parityFlag = when (rs232.parity.lowercase()) {
            "even"  -> "-parodd parenb -cmspar"
            "odd"   -> "parodd parenb -cmspar"
            "mark"  -> "parodd parenb cmspar"
            "space" -> "-parodd parenb cmspar"
            else    -> "-parenb"
        }
        val flowFlags = when (rs232.flowControl.lowercase()) {
            "hardware" -> "crtscts"
            "software" -> "ixon ixoff"
            else       -> "-crtscts -ixon -ixoff"
        }
        // Any stop-bit count other than 2 gives one stop bit.
        val stopFlag = if (rs232.stopBits == 2) "cstopb" else "-cstopb"

        return "stty -F ${shellQuote(port)} ${shellQuote(rs232.baudRate.toString())} " +
                "${shellQuote("cs${rs232.dataBits}")} " +
                "$stopFlag $parityFlag $flowFlags raw"
    }

    /**
     * This wraps the value in single quotes and turns each embedded quote into '\'' so the value
     * stays one shell word. For example, a'b becomes 'a'\''b'.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"
}
