/*
 * Checks the version string and support message that AppInfo builds, and the TL JSON object from
 * AppInfo.InitParams. The test covers the time-zone offset and how device_token is added, replaced
 * and removed.
 */
package org.telegram.messenger

import android.os.Build
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.tgnet.TLRPC

@RunWith(RobolectricTestRunner::class)
class AppInfoTest {
    /**
     * Flattens the created TL_jsonObject into ordered key/value pairs, unwrapping strings and
     * turning numbers to Int, so whole lists, key order included, can be compared.
     */
    private fun AppInfo.InitParams.entries() = (create() as TLRPC.TL_jsonObject).value.map {
        it.key to when (val v = it.value) {
            is TLRPC.TL_jsonString -> v.value
            is TLRPC.TL_jsonNumber -> v.value.toInt()
            else -> v
        }
    }

    @Test
    fun versionAndSupportMessage() {
        // The manifest's versionName and versionCode.
        assertEquals("1.0 (1)", AppInfo.version)
        assertEquals(
            "App version: 1.0 (1)\nOS version: SDK ${Build.VERSION.SDK_INT}\n" +
                "Device Name: ${Build.MANUFACTURER}${Build.MODEL}\nLocale: ${Locale.getDefault()}\nAccount: 2",
            AppInfo.SupportMessage().append("Account", 2).toString()
        )
    }

    @Test
    fun initParamsCarryTheDeviceTokenOnlyWhenSet() {
        // A zone whose daylight saving spans the other half of the year: the offset is the raw one.
        val start = if (Calendar.getInstance().get(Calendar.MONTH) < Calendar.JULY) Calendar.JULY else Calendar.JANUARY
        val tz = SimpleTimeZone(3_600_000, "Test", start, 1, 0, 0, start + 5, 1, 0, 0)
        TimeZone.setDefault(tz)
        val base = listOf(
            "data" to AppInfo.fingerprint,
            "installer" to "",
            "package_id" to ApplicationLoader.applicationContext.packageName,
            "tz_offset" to tz.rawOffset / 1000,
            "perf_cat" to SharedConfig.getDevicePerformanceClass() + 1,
            "internal_version" to 3,
        )
        val params = AppInfo.InitParams("")
        assertEquals(base, params.entries())
        // null with no token set changes nothing, so it reports false.
        assertFalse(params.setDeviceToken(null))
        assertTrue(params.setDeviceToken("t1"))
        // Setting the same token again is not a change.
        assertFalse(params.setDeviceToken("t1"))
        // The device token is placed ahead of the other entries.
        assertEquals(listOf("device_token" to "t1") + base, params.entries())
        // An empty string removes the token and counts as a change.
        assertTrue(params.setDeviceToken(""))
        assertEquals(base, params.entries())
    }
}
