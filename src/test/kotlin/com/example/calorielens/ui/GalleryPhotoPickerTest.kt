/*
 * Runs pickGalleryPhoto under Robolectric with an unconfined scope, so its work is done before the
 * assertions. A readable file is copied into the app's sito/media folder and passed to the save
 * callback. A file that does not exist only sets a failure status.
 */
package com.example.calorielens.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.calorielens.network.MealApi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalleryPhotoPickerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // ML Kit has not started here (its init provider never ran), so no barcode can be read.
    @Test
    fun photoWithoutReadableBarcodeIsCopiedAndAnalysedAsPhoto() = runBlocking {
        val picked = File(context.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val saved = mutableListOf<String>()
        val status = mutableStateOf("")
        // The save callback collects each path it receives. Dispatchers.Unconfined runs the
        // launched work in this thread until its first suspension.
        pickGalleryPhoto(context, Uri.fromFile(picked), status, { path, _ -> saved += path }, CoroutineScope(Dispatchers.Unconfined), MealApi(context), {})
        val copy = File(saved.single())
        assertEquals(File(context.filesDir, "sito/media").canonicalPath, copy.parentFile!!.canonicalPath)
        assertArrayEquals(byteArrayOf(1, 2, 3), copy.readBytes())
        pickGalleryPhoto(context, Uri.fromFile(File(context.cacheDir, "gone.jpg")), status, { path, _ -> saved += path }, CoroutineScope(Dispatchers.Unconfined), MealApi(context), {})
        assertEquals("Не удалось прочитать фото", status.value)
        // The missing file adds no path, so the list still holds only the first copy.
        assertEquals(1, saved.size)
    }
}
