/*
 * Turns a JSON network configuration into an immutable NetConfig holding API credentials, feature
 * names, PEM-wrapped RSA server keys, a flattened list of datacenter addresses, extra ports and
 * optional DNS settings. Stream input is read fully into memory, with an optional size cap, and
 * converted to a string with UTF-8. That string is parsed as a JSONObject, and JSON errors are
 * wrapped in RuntimeException. The JSONObject parser validates the content and stores every
 * datacenter address in parallel arrays. intersectsWith compares two configs by whether they share
 * both a server key and an address:port pair.
 */
package org.telegram.tgnet

import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.telegram.messenger.utils.StringSink
import org.telegram.messenger.utils.asIterable

/**
 * dcIndices, dcAddresses, dcPorts and dcFlags are parallel arrays with one entry per address, and
 * dcIndices holds the position of the owning datacenter in the JSON array. dcDefault is -1 when no
 * datacenter is marked default.
 */
class NetConfig private constructor(
    private val json: String,
    val apiId: Int,
    val apiHash: String,
    val features: Set<String>,
    private val test: Boolean,
    private val keys: Array<String>,
    private val dcDefault: Int,
    private val dcIndices: IntArray,
    private val dcAddresses: Array<String>,
    private val dcPorts: IntArray,
    private val dcFlags: IntArray,
    private val ports: IntArray,
    val dnsDomain: String?,
    private val dnsKey: String?
) {
    /**
     * Uses equals through `in`, so the cost is items.size times others.size, and an empty items
     * array gives false.
     */
    private fun <T> containsAny(items: Array<T>, others: Array<T>): Boolean {
        for (t in items) {
            if (t in others) {
                return true
            }
        }

        return false
    }

    /**
     * Pairs the parallel arrays by index, e.g. "host" with 443 gives "host:443"; minOf keeps both
     * lookups in bounds.
     */
    private val addressPorts
        get(): Array<String> =
            Array(minOf(dcAddresses.size, dcPorts.size)) {
                dcAddresses[it] + ":" + dcPorts[it]
            }

    /**
     * The class does not override equals, so == is identity here; otherwise both a shared RSA key
     * and a shared address:port pair are needed.
     */
    fun intersectsWith(other: NetConfig) =
        this == other
                || containsAny(keys, other.keys) && containsAny(addressPorts, other.addressPorts)

    /**
     * This is root.toString(), the JSON re-serialized from the parsed object, so spacing can
     * differ from the input text.
     */
    override fun toString(): String {
        return json
    }

    companion object {
        // Falls back to a binary type when JSON is not known to the system
        fun getMimeType(): String =
            MimeTypeMap
                .getSingleton()
                .run { if (hasMimeType("application/json")) "application/json" else null }
            ?: "application/octet-stream"

        /**
         * Reads in 1024-byte chunks and closes the stream through use; with limitSize the check
         * runs after each write, so up to 1,000,000 plus 1024 bytes can be buffered before the
         * IOException.
         */
        fun parse(
            input: InputStream,
            limitSize: Boolean
        ): NetConfig = ByteArrayOutputStream().also { os ->
            val buf = ByteArray(1024)

            input.use {
                while (true) {
                    val read = it.read(buf)
                    // A read of 0 ends the loop just like -1.
                    if (read <= 0) break

                    os.write(buf, 0, read)

                    if (limitSize && os.size() > 1000000) {
                        throw IOException("Input is too large")
                    }
                }
            }
        }.let {
            parse(StringSink(Charsets.UTF_8).getString(it))
        }

        /**
         * Missing or mistyped fields inside parse(root) also raise JSONException and are wrapped
         * here, while the parser's own RuntimeException and IllegalStateException pass through
         * unchanged.
         */
        fun parse(value: String): NetConfig = try {
            parse(JSONObject(value))
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }

        private fun parse(root: JSONObject): NetConfig {
            // The api object, its int id and its string hash are all required.
            val (apiId, apiHash) = root.getJSONObject("api").let { api ->
                api.getInt("id") to api.getString("hash")
            }
            val test = root.optBoolean("test")
            // Each element is stringified with "$it", duplicates collapse in the set, and a
            // missing array gives an empty set.
            val features = root.optJSONArray("features")?.asIterable()?.mapTo(HashSet()) { "$it" }.orEmpty()
            // Each key is a JSON array of text lines, and an empty keys array is rejected.
            val keys = root.getJSONArray("keys").let { keys ->
                Array(keys.length()) {
                    parseRsaPublicKey(keys.getJSONArray(it))
                }.takeIf { it.isNotEmpty() } ?: throw RuntimeException("No server keys defined")
            }

            val dcs = root.getJSONArray("datacenters")
            var defaultDc = -1
            var addressesCount = 0

            // The first pass only counts addresses to size the arrays; an element that is not an
            // object throws ClassCastException.
            for (dc in dcs.asIterable())
                addressesCount += (dc as JSONObject).getJSONArray("addresses").length()

            // Datacenters that all have empty address lists fail here too.
            if (addressesCount == 0)
                throw RuntimeException("No datacenters/addresses defined")

            val indices = IntArray(addressesCount)
            val addresses = Array(addressesCount) { "" }
            val dcPorts = IntArray(addressesCount)
            val flags = IntArray(addressesCount)

            var addressIndex = 0
            // addressIndex runs across datacenters, so each one's addresses are contiguous, e.g.
            // datacenters with 2 and 1 addresses give indices [0, 0, 1].
            for ((dcIndex, dc) in dcs.asIterable().withIndex()) {
                dc as JSONObject
                val dcAddresses = dc.getJSONArray("addresses")

                // At most one datacenter may set default, and defaultDc stays -1 if none does.
                if (dc.optBoolean("default")) {
                    if (defaultDc >= 0)
                        throw RuntimeException("Multiple default datacenters defined")

                    defaultDc = dcIndex
                }

                for (address in dcAddresses.asIterable()) {
                    address as JSONObject

                    indices[addressIndex] = dcIndex
                    addresses[addressIndex] = address.getString("address")
                    dcPorts[addressIndex] = address.getInt("port")

                    // Any type other than ipv4 (flag 0) or ipv6 (flag 1) throws
                    // IllegalStateException.
                    flags[addressIndex] = when (address.getString("type")) {
                        "ipv4" -> 0
                        "ipv6" -> 1
                        else -> throw IllegalStateException()
                    }
                    addressIndex++
                }
            }

            val ports = root.optJSONArray("ports")?.let { ports -> IntArray(ports.length()) { ports.getInt(it) } }
                ?: IntArray(0)

            // dns is optional, but when present both domain and key are required, and the key uses
            // the same line-array format as the server keys.
            val dns = root.optJSONObject("dns")
            val dnsDomain = dns?.getString("domain")
            val dnsKey = dns?.getJSONArray("key")?.let(::parseRsaPublicKey)

            return NetConfig(
                root.toString(),
                apiId,
                apiHash,
                features,
                test,
                keys,
                defaultDc,
                indices,
                addresses,
                dcPorts,
                flags,
                ports,
                dnsDomain,
                dnsKey
            )
        }

        /**
         * Each array element becomes one line between the PEM header and footer, e.g.
         * ["AAA","BBB"] gives header, AAA, BBB, footer; an empty array gives only header and
         * footer.
         */
        private fun parseRsaPublicKey(array: JSONArray) = buildString {
            append("-----BEGIN RSA PUBLIC KEY-----\n")
            for (keyLine in array.asIterable()) {
                append(keyLine)
                append('\n')
            }
            append("-----END RSA PUBLIC KEY-----")
        }
    }

}
