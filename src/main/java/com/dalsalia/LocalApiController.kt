/*
 * Talks to a display over its local HTTP API to read and set power and input and to read system
 * information. Each public method builds a JSON request with a method name, params, id 1 and
 * version "1.0", hands it to post with a service name, and reads the first element of the
 * response's "result" array. Input codes are translated to URIs and back through two shared maps.
 * Every exception is caught, so callers get UNKNOWN, null or a silent no-op instead of an error.
 * Apart from ip and psk, nothing is kept between calls.
 */
package com.dalsalia

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local API controller for Sony BRAVIA displays.
 *
 * All requests are POST to http://{ip}/sony/{service}
 * with X-Auth-PSK header and a JSON body (version "1.0").
 * Failures are swallowed: status queries return UNKNOWN or null.
 */
class LocalApiController(
    private val ip: String,
    private val psk: String
) : DisplayController {

    /**
     * URI_MAP is derived from INPUT_MAP, so one new entry there serves both setInput and getInput;
     * URIs must stay unique, because associate keeps only the last code for a repeated URI.
     */
    companion object {
        /**
         * Applied separately to connecting and to reading, so an unreachable display makes a call
         * fail after about five seconds rather than hang.
         */
        private const val TIMEOUT_MS = 5000

        // Map user-facing codes to Sony URIs
        private val INPUT_MAP = mapOf(
            "HDMI1" to "extInput:hdmi?port=1",
            "HDMI2" to "extInput:hdmi?port=2",
            "HDMI3" to "extInput:hdmi?port=3",
            "HDMI4" to "extInput:hdmi?port=4",
            "VGA" to "extInput:component?port=1",
            "DP1" to "extInput:displayPort?port=1"
        )

        // Reverse map: Sony URI -> user-facing code
        private val URI_MAP = INPUT_MAP.entries.associate { (code, uri) -> uri to code }
    }

    override fun getPowerStatus(): PowerState {
        return try {
            val request = JSONObject().apply {
                put("method", "getPowerStatus")
                put("params", JSONArray())
                put("id", 1)
                put("version", "1.0")
            }

            val response = post("system", request)
            val result = JSONObject(response)
                .getJSONArray("result")
                .getJSONObject(0)
            // getString throws when "status" is absent, which the catch below turns into UNKNOWN.
            val status = result.getString("status")

            when (status) {
                "active" -> PowerState.ON
                "standby" -> PowerState.STANDBY
                else -> PowerState.UNKNOWN
            }
        } catch (_: Exception) {
            PowerState.UNKNOWN
        }
    }

    override fun setPower(on: Boolean) {
        try {
            val request = JSONObject().apply {
                put("method", "setPowerStatus")
                // The flag is sent as a JSON boolean, e.g. on=true gives params [{"status":true}].
                put("params", JSONArray().put(JSONObject().put("status", on)))
                put("id", 1)
                put("version", "1.0")
            }

            // The reply is discarded, so there is no confirmation; poll getPowerStatus to check
            // the result.
            post("system", request)
        } catch (_: Exception) {
        }
    }

    override fun getInput(): String? {
        return try {
            val request = JSONObject().apply {
                put("method", "getPlayingContentInfo")
                put("params", JSONArray())
                put("id", 1)
                put("version", "1.0")
            }

            val response = post("avContent", request)
            val result = JSONObject(response)
                .getJSONArray("result")
                .getJSONObject(0)
            // A missing uri becomes "", which is not a key of URI_MAP, so the result is null.
            val uri = result.optString("uri", "")

            // For example "extInput:hdmi?port=2" gives "HDMI2"; any URI not listed yields null,
            // the same value as a failed request.
            URI_MAP[uri]
        } catch (_: Exception) {
            null
        }
    }

    override fun setInput(input: String) {
        // Codes are matched case-sensitively, so "hdmi1" or any unlisted code returns before any
        // request is sent.
        val uri = INPUT_MAP[input] ?: return

        try {
            val request = JSONObject().apply {
                put("method", "setPlayContent")
                put("params", JSONArray().put(JSONObject().put("uri", uri)))
                put("id", 1)
                put("version", "1.0")
            }

            post("avContent", request)
        } catch (_: Exception) {
        }
    }

    /**
     * Get system information from the Sony display.
     * Calls `getSystemInformation` on the `system` service.
     * Returns `DisplaySystemInfo` with the MAC as reported by the display,
     * or null if request fails or MAC is missing.
     */
    override fun getSystemInfo(): DisplaySystemInfo? {
        return try {
            val request = JSONObject().apply {
                put("method", "getSystemInformation")
                put("params", JSONArray())
                put("id", 1)
                put("version", "1.0")
            }

            val response = post("system", request)
            val result = JSONObject(response)
                .getJSONArray("result")
                .getJSONObject(0)

            // Fall back to "wirelessMacAddr" if "macAddr" is empty.
            val macAddr = result.optString("macAddr", "").ifEmpty {
                result.optString("wirelessMacAddr", "")
            }

            // Null whenever neither MAC field has a value, even if model and name were returned.
            if (macAddr.isEmpty()) {
                null
            } else {
                val model = result.optString("model", "")
                val name = result.optString("name", "")

                DisplaySystemInfo(mac = macAddr, model = model, name = name)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun post(service: String, body: JSONObject): String {
        // In this class service is either "system" or "avContent".
        val conn = URL("http://$ip/sony/$service").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        // The pre-shared key goes with every request.
        conn.setRequestProperty("X-Auth-PSK", psk)

        // Closing the writer through use flushes the body before the response is read.
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }

        // For HTTP error statuses HttpURLConnection throws here, and the caller's catch absorbs
        // it; disconnect runs whether reading succeeds or fails.
        return try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
    }
}
