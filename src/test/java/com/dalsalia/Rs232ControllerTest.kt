package com.dalsalia

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class Rs232ControllerTest {

    /** The caller's part: a brand's fixed packets, with none for inputs. */
    private class TestBrand(port: String, rs232: Rs232Config) : Rs232Controller(port, rs232) {
        override fun buildPowerCommand(on: Boolean, displayId: Int) = byteArrayOf(0x02, if (on) 0x01 else 0x00, 0x0A, 0x03)
        override fun buildInputCommand(input: String, displayId: Int): ByteArray? = null
    }

    @Test
    fun powerConfiguresThePortThenWritesExactlyThePacket() {
        // A pseudo-terminal: a cooked one would turn 0x0A into 0x0D 0x0A, so exact bytes mean stty ran first.
        // (Linux keeps a pty at cs8 without parity, so only the speed of the framing shows there.)
        val pty = ProcessBuilder("python3", "-c",
            "import os,pty,sys; m,s=pty.openpty(); print(os.ttyname(s),flush=True); sys.stdin.readline(); " +
                "print(os.read(m,64).hex(),flush=True)").start()
        val out = pty.inputStream.bufferedReader()
        val port = out.readLine()
        TestBrand(port, Rs232Config(port, baudRate = 4800)).setPower(true)
        val settings = ProcessBuilder("stty", "-F", port, "-a").start().inputStream.bufferedReader().readText()
        pty.outputStream.apply { write('\n'.code); flush() }

        assertEquals("0201" + "0a03", out.readLine())
        assertTrue(settings, settings.startsWith("speed 4800 baud"))
    }

    @Test
    fun markAndSpaceAreStickParity() {
        // A pty drops parenb but keeps parodd and cmspar: mark is parodd with cmspar, space -parodd with cmspar.
        val pty = ProcessBuilder("python3", "-c", "import os,pty,sys; m,s=pty.openpty(); print(os.ttyname(s),flush=True); sys.stdin.readline()").start()
        val port = pty.inputStream.bufferedReader().readLine()
        fun flags(parity: String): List<String> {
            TestBrand(port, Rs232Config(port, parity = parity)).setPower(true)
            val settings = ProcessBuilder("stty", "-F", port, "-a").start().inputStream.bufferedReader().readText()
            return settings.split(Regex("\\s+")).filter { it.endsWith("parodd") || it.endsWith("cmspar") }
        }
        assertEquals(listOf("parodd", "cmspar"), flags("mark"))
        assertEquals(listOf("-parodd", "cmspar"), flags("space"))
        assertEquals(listOf("-parodd", "-cmspar"), flags("even"))
        pty.destroy()
    }

    @Test
    fun aNullPacketWritesNothing() {
        val port = File.createTempFile("port", "").apply { writeText("x") }
        TestBrand(port.path, Rs232Config(port.path)).setInput("HDMI1")
        assertArrayEquals("x".toByteArray(), port.readBytes())
        port.delete()
    }
}
