/*
 * Reads package, build and signing details once from the application context and exposes them as
 * read-only values. The init block runs on the object's first access, so
 * ApplicationLoader.applicationContext must be set by then. InitParams packs some of these values
 * into a TL JSON object, along with an optional device token, the time zone offset and the
 * performance class. SupportMessage formats version, OS, device and locale as "Name: value" lines.
 */
package org.telegram.messenger

import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import app.BuildConfig
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.util.Locale
import java.util.TimeZone
import org.telegram.tgnet.TLRPC.JSONValue
import org.telegram.tgnet.TLRPC.TL_jsonNumber
import org.telegram.tgnet.TLRPC.TL_jsonObject
import org.telegram.tgnet.TLRPC.TL_jsonObjectValue
import org.telegram.tgnet.TLRPC.TL_jsonString

object AppInfo {
    val applicationId: String
    val applicationIdDefault: String
    val versionName: String
    val versionCode: Int
    val versionBuild: String
    val buildType: String
    val installer: String
    val fingerprint: String
    val smsHash: String
    val urlScheme: String
    val urlHostLong: String
    val urlHostShort: String

    /**
     * Example: versionName "1.2" with versionCode 345 gives "1.2 (345)".
     */
    val version: String get() = versionName + " " + '(' + versionCode + ')'
    val internalVersion: Int get() = 3

    init {
        val context = ApplicationLoader.applicationContext
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        applicationId = packageInfo.packageName
        applicationIdDefault = BuildConfig.APPLICATION_ID_DEFAULT
        versionName = packageInfo.versionName!!
        versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only the low 32 bits of the long version code are kept.
            packageInfo.longVersionCode.toInt()
        } else {
            packageInfo.versionCode
        }
        versionBuild = BuildConfig.VERSION_BUILD
        // Config splits, those matching the device's supported ABIs first
        val split = packageInfo.splitNames?.mapNotNull {
            // Null names and names without the "config." prefix are dropped, and the rest lose the
            // prefix.
            it.takeIf { it?.startsWith("config.") ?: false }
                ?.substring("config.".length)
        }.orEmpty()
            .toMutableList().apply {
                if (size > 1) {
                    val abis = Build.SUPPORTED_ABIS
                    // sortBy is stable and orders false before true, so names that match no ABI
                    // keep their relative order.
                    sortBy { !abis.contains(it) }
                }
            }
        // Example: with an empty versionBuild, a non-standalone build and splits ["x86", "en"],
        // the result is "bundle x86 en". With versionBuild "7" and no splits, it is "#7". The
        // split names are appended after whichever first word is chosen.
        buildType = buildString {
            if (versionBuild.isNotEmpty()) {
                append('#')
                append(versionBuild)
            } else if (ApplicationLoader.isStandaloneBuild()) {
                append("direct")
            } else if (split.isNotEmpty()) {
                append("bundle")
            } else {
                append("universal")
            }
            split.forEach {
                append(' ')
                append(it)
            }
        }
        // A null result or any failure of the lookup leaves an empty string.
        installer = try {
            context.packageManager.getInstallerPackageName(context.packageName) ?: ""
        } catch (e: Exception) {
            FileLog.e(e)
            ""
        }
        // Only the first signature is used. If it is missing or cannot be parsed, certBytes is
        // empty, and fingerprint and smsHash are still computed over no certificate bytes.
        val certBytes = try {
            ByteArrayInputStream(
                packageInfo.signatures!![0]
                    .toByteArray()).use { certStream ->
                val certFactory = CertificateFactory.getInstance("X509")
                val x509Cert = certFactory.generateCertificate(
                    certStream
                )
                x509Cert.encoded
            }
        } catch (e: Exception) {
            FileLog.e(e)
            byteArrayOf()
        }
        fingerprint = Utilities.bytesToHex(Utilities.computeSHA256(certBytes))
        // Hash of the package name and the hex-encoded signing certificate, cut to 11 characters
        smsHash = run {
            val packageName = context.packageName
            val appSignature = buildString {
                append(packageName)
                append(' ')
                // Each byte becomes two lowercase hex digits. Java's formatter treats a negative
                // Byte as unsigned, so -1 gives "ff".
                certBytes.forEach { append(String.format(Locale.ROOT, "%02x", it)) }
            }
            // A 32-byte digest encodes to 44 Base64 characters, so the first 11 come before any
            // line break that Base64.DEFAULT adds.
            Base64.encodeToString(Utilities.computeSHA256(appSignature.toByteArray()), Base64.DEFAULT).substring(0, 11)
        }
        urlScheme = BuildConfig.URL_SCHEME
        urlHostLong = BuildConfig.URL_HOST_LONG
        urlHostShort = BuildConfig.URL_HOST_SHORT
    }

    class InitParams(deviceToken: String?) {
        /**
         * An empty token is stored as null, so empty and absent are treated alike.
         */
        private var deviceToken: String? = deviceToken?.takeIf { it.isNotEmpty() }
        fun setDeviceToken(token: String?): Boolean {
            // Returns true only on a real change. null and empty compare equal, so swapping one
            // for the other returns false.
            if (deviceToken.orEmpty() != token.orEmpty()) {
                deviceToken = token?.takeIf { it.isNotEmpty() }
                return true
            }
            return false
        }

        /**
         * Appends a key/value pair to the object's list without replacing an earlier entry that
         * has the same key.
         */
        private operator fun <T: JSONValue> TL_jsonObject.set(key: String, child: T) {
            this.value.add(TL_jsonObjectValue().apply {
                this.key = key
                value = child
            })
        }

        private fun toJson(value: String): TL_jsonString {
            return TL_jsonString().apply { this.value = value }
        }

        private fun toJson(value: Int): TL_jsonNumber {
            return TL_jsonNumber().apply { this.value = value.toDouble() }
        }

        fun create(): JSONValue {
            val map = TL_jsonObject()
            deviceToken?.let { map["device_token"] = toJson(it) }
            map["data"] = toJson(fingerprint)
            map["installer"] = toJson(installer)
            map["package_id"] = toJson(applicationId)
            val tz = TimeZone.getDefault()
            // Offset in seconds at this moment, with daylight saving only while it is in effect.
            map["tz_offset"] = toJson(tz.getOffset(System.currentTimeMillis()) / 1000)
            map["perf_cat"] = toJson(SharedConfig.getDevicePerformanceClass() + 1)
            map["internal_version"] = toJson(internalVersion)
            return map
        }
    }

    class SupportMessage {
        /**
         * This is declared before the init block, and Kotlin runs initialisers in source order, so
         * the builder already exists when init appends to it.
         */
        private val builder = StringBuilder()

        override fun toString(): String {
            return builder.toString()
        }

        fun append(name: String, value: Any?): SupportMessage {
            // Lines are separated by newlines, with none before the first line or after the last.
            if (builder.isNotEmpty()) builder.append('\n')
            builder
                .append(name)
                .append(": ")
                .append(value)
            return this
        }

        init {
            // Every message starts with these four lines. The device name joins manufacturer and
            // model with no separator.
            this
                .append("App version", version)
                .append("OS version", "SDK ${Build.VERSION.SDK_INT}")
                .append("Device Name", Build.MANUFACTURER + Build.MODEL)
                .append("Locale", Locale.getDefault().toString())
        }
    }
}
