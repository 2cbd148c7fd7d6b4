/*
 * Checks the app update flow. parseUpdateManifest offers a release only for a well-formed manifest
 * for this app with a versionCode above the installed 45. downloadAndVerify reuses a cached APK
 * only when its size and SHA-256 match, and it refuses sizes over 150 MiB.
 */
package com.example.calorielens.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SitoUpdateManagerTest {
    /**
     * The defaults form a valid manifest one version above the installed one. The extra notes
     * field must be tolerated.
     */
    private fun manifest(applicationId: String = "app.sito.mobile", versionName: String = "0.9.0",
            versionCode: Int = 46, bytes: Long = 1024, sha256: String = "AB".repeat(32)) =
        """{"applicationId":"$applicationId","versionName":"$versionName","versionCode":$versionCode,""" +
            """"bytes":$bytes,"sha256":"$sha256","notes":"ignored"}"""

    private fun parse(raw: String) = parseUpdateManifest(raw, "app.sito.mobile", installedVersionCode = 45)

    @Test
    fun onlyANewerReleaseIsOfferedWithItsHashLowercased() {
        assertEquals(SitoUpdateInfo("0.9.0", 46, "ab".repeat(32), 1024), parse(manifest()))
        // A versionCode equal to the installed one gives null rather than an error.
        assertNull(parse(manifest(versionCode = 45)))
    }

    @Test
    fun manifestNeedsTheAppsIdAVersionASizeAndASha256() {
        // Each manifest has one bad field: another app, a blank name, a code or size of 0, a
        // 62-character hash, or a hash that is not hex.
        for (raw in listOf(manifest(applicationId = "app.other"), manifest(versionName = " "),
                manifest(versionCode = 0), manifest(bytes = 0), manifest(sha256 = "ab".repeat(31)),
                manifest(sha256 = "zz".repeat(32)))) {
            assertThrows(raw, IllegalArgumentException::class.java) { parse(raw) }
        }
    }

    @Test
    fun downloadedApkIsReusedOnlyWhenSizeAndSha256Match() = runBlocking<Unit> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = SitoUpdateManager(context)
        val apk = ByteArray(1024) { it.toByte() }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val update = SitoUpdateInfo("0.9.0", 46, sha256, apk.size.toLong())
        // The cache file is named after the versionCode, here Sito-46.apk. A matching file is
        // returned as it is.
        val cached = File(context.cacheDir, "updates/Sito-46.apk").apply { parentFile?.mkdirs(); writeBytes(apk) }
        assertEquals(cached, manager.downloadAndVerify(update) {})

        assertThrows(IllegalArgumentException::class.java) {
            // 150 × 1024 × 1024 + 1 is one byte past 150 MiB.
            runBlocking { manager.downloadAndVerify(update.copy(bytes = 150L * 1024 * 1024 + 1)) {} }
        }
        // A changed file of the same size is not reused: the download is tried, here from a closed port.
        cached.writeBytes(apk.reversedArray())
        // The run's own setting (Surefire's, pointing at the stand-in) comes back afterwards.
        val configured = System.setProperty("sito.updateBaseUrl", "http://127.0.0.1:1")
        try {
            assertThrows(IOException::class.java) { runBlocking { manager.downloadAndVerify(update) {} } }
        } finally {
            // setProperty returned the earlier value, so it is restored here, or the property is
            // cleared if there was none.
            configured?.let { System.setProperty("sito.updateBaseUrl", it) } ?: System.clearProperty("sito.updateBaseUrl")
        }
    }
}
