/*
 * Tests NetConfig.parse on JSON built by config(), whose parameters vary the key sets, the first
 * port, the second address type and a second default flag. Parsing yields the API id and hash,
 * features as strings with duplicates merged, an optional DNS domain, and a toString equal to the
 * JSONObject form. Broken input fails with RuntimeException. The stream overload with true refuses
 * a large input with IOException.
 */
package org.telegram.tgnet

import java.io.ByteArrayInputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetConfigTest {
    /**
     * Defaults give one key set and two datacenters, with only the second marked default: an ipv4
     * address on 443 and an ipv6 one on 80.
     */
    private fun config(keys: String = """[["k1","k2"]]""", port: Int = 443, type: String = "ipv6", secondDefault: Boolean = false) = """
        {"api":{"id":5,"hash":"h"},"features":["a",1,"a"],"keys":$keys,
         "datacenters":[{"default":$secondDefault,"addresses":[{"address":"10.0.0.1","port":$port,"type":"ipv4"}]},
                        {"default":true,"addresses":[{"address":"::1","port":80,"type":"$type"}]}],
         "dns":{"domain":"d.example","key":["x"]}}"""

    @Test
    fun parsesSettingsAndComparesServers() {
        val config = NetConfig.parse(config())
        assertEquals(5, config.apiId)
        assertEquals("h", config.apiHash)
        assertEquals(setOf("a", "1"), config.features)
        assertEquals("d.example", config.dnsDomain)
        assertEquals(JSONObject(config()).toString(), config.toString())
        assertNull(NetConfig.parse("""{"api":{"id":1,"hash":""},"keys":[[]],"datacenters":[{"addresses":[{"address":"a","port":1,"type":"ipv4"}]}]}""").dnsDomain)
        // Servers are the same when they share a key and an address with its port.
        assertTrue(config.intersectsWith(NetConfig.parse(config(keys = """[["k0"],["k1","k2"]]"""))))
        assertFalse(config.intersectsWith(NetConfig.parse(config(keys = """[["k1"]]"""))))
        // Changing both the port and the ipv6 address leaves no shared address and port, although
        // the keys still match.
        assertFalse(config.intersectsWith(NetConfig.parse(config(port = 444).replace("::1", "::2"))))
    }

    @Test
    fun refusesBrokenOrOversizedSettings() {
        fun refusal(json: String) = assertThrows(RuntimeException::class.java) { NetConfig.parse(json) }
        assertEquals("No server keys defined", refusal(config(keys = "[]")).message)
        assertEquals("Multiple default datacenters defined", refusal(config(secondDefault = true)).message)
        assertEquals("No datacenters/addresses defined", refusal("""{"api":{"id":1,"hash":""},"keys":[[]],"datacenters":[{"addresses":[]}]}""").message)
        assertTrue(refusal(config(type = "ipx")) is IllegalStateException)
        assertTrue(refusal(config().replace("\"key\":[\"x\"]", "\"k\":1")).cause is JSONException)
        assertTrue(refusal("{").cause is JSONException)
        // About a million leading spaces: parsed when the flag is false, refused when it is true.
        val padded = " ".repeat(1_000_000) + config()
        assertEquals(5, NetConfig.parse(ByteArrayInputStream(padded.toByteArray()), false).apiId)
        assertThrows(IOException::class.java) { NetConfig.parse(ByteArrayInputStream(padded.toByteArray()), true) }
    }
}
