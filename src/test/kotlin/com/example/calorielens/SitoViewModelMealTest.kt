/*
 * Exercises SitoViewModel directly, without UI, on how meals enter and leave the store: photos,
 * voice notes, pendant media, manual and barcode meals, corrections, attached audio, deletion and
 * clearing. Each test starts StubServers, builds the model through viewModel(), triggers an action
 * and waits on the state flow through awaitRecords until the record count and a predicate hold.
 * Capture files carry the text recognition reads, so "яблоко 150" yields 78 kcal (52 per 100 g)
 * and "хлеб 40" yields 100 kcal. Whether signIn ran decides if analysis can get a token.
 */
package com.example.calorielens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.calorielens.data.MealRepository
import com.example.calorielens.model.FoodKind
import com.example.calorielens.model.FoodProfile
import com.example.calorielens.model.MealAnalysis
import com.example.calorielens.model.MealMedia
import com.example.calorielens.model.MealQueueReason
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import com.example.calorielens.model.MealTotal
import com.example.calorielens.model.NutritionPer100
import com.example.calorielens.network.MealApi
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class SitoViewModelMealTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set only by viewModel(), which every test calls before using it.
     */
    private lateinit var model: SitoViewModel

    @Before
    fun start() {
        StubServers.start()
    }

    /**
     * Blocks until loading ends, so no test acts before the initial load has finished.
     */
    private fun viewModel() = SitoViewModel(app).also { model = it; it.state.awaitState { state -> !state.isLoading } }

    /**
     * Returns the records of the first state with exactly count records that also satisfies done;
     * the default predicate accepts any such state.
     */
    private fun awaitRecords(count: Int, done: (List<MealRecord>) -> Boolean = { true }) =
        model.state.awaitState { it.store.records.size == count && done(it.store.records) }.store.records

    @Test
    fun photoIsAnalysedAndAnUnrecognisedOneAsksForClarification() {
        signIn(app)
        viewModel()
        model.recordPhonePhoto(captureFile(app, "apple.jpg", "яблоко 150").path)
        // Analysis runs asynchronously, so the record first appears unready and the wait holds out
        // for READY.
        val analysed = awaitRecords(1) { it.single().status == MealStatus.READY }.single()
        assertEquals(listOf("яблоко"), analysed.analysis!!.items.map { it.name })
        // 150 g of apple gives 78 kcal, checked within 0.1.
        assertEquals(78.0, analysed.analysis!!.total.caloriesKcal, 0.1)
        // A null text gives a file with nothing to recognise.
        model.recordPhonePhoto(captureFile(app, "blur.jpg", null).path, source = MealSource.GALLERY)
        // Waits until neither record is still processing, then picks the gallery one by its
        // source.
        val unclear = awaitRecords(2) { records -> records.none { it.status == MealStatus.PROCESSING } }
            .single { it.source == MealSource.GALLERY }
        assertEquals(MealStatus.NEEDS_CLARIFICATION, unclear.status)
    }

    @Test
    fun voiceNoteIsAnalysedWithItsTranscript() {
        signIn(app)
        viewModel()
        model.recordPhoneVoice(captureFile(app, "note.m4a", "хлеб 40").path)
        val record = awaitRecords(1) { it.single().status == MealStatus.READY }.single()
        assertEquals(MealSource.PHONE_VOICE, record.source)
        // The transcript is the file's text as read, and 40 g of bread totals 100 kcal.
        assertEquals("хлеб 40", record.media.transcript)
        assertEquals(100.0, record.analysis!!.total.caloriesKcal, 0.1)
    }

    @Test
    fun interruptedVoiceNoteIsKeptForClarification() {
        // Runs without a session, yet the interrupted note must end as NEEDS_CLARIFICATION with no
        // analysis, not FAILED as a signed-out photo does below.
        viewModel()
        model.recordInterruptedPhoneVoice(captureFile(app, "cut.m4a", "хлеб 40").path)
        val record = awaitRecords(1).single()
        assertEquals(MealStatus.NEEDS_CLARIFICATION, record.status)
        assertNull(record.analysis)
    }

    @Test
    fun manualAndBarcodeMealsAreSavedConfirmedWithRecalculatedTotals() {
        viewModel()
        // 150 g and 100 g of apple: 78 + 52 = 130 kcal.
        model.addManualMeal(listOf(apple(), apple(100.0)))
        val manual = awaitRecords(1).single()
        assertEquals(MealStatus.CONFIRMED to MealSource.MANUAL, manual.status to manual.source)
        assertEquals(130.0, manual.analysis!!.total.caloriesKcal, 0.01)
        // The totals passed in are all zero, so the 78 kcal asserted below has to come from
        // recalculation over the items.
        model.addRecognizedMeal(MealAnalysis(listOf(apple()), MealTotal(0.0, 0.0, 0.0, 0.0), 0.99, "Товар"), MealSource.BARCODE)
        val barcode = awaitRecords(2).single { it.source == MealSource.BARCODE }
        assertEquals(78.0, barcode.analysis!!.total.caloriesKcal, 0.01)
    }

    @Test
    fun analysisWithoutSignInFailsAndRetrySucceedsOnceSignedIn() {
        viewModel()
        model.recordPhonePhoto(captureFile(app, "apple.jpg", "яблоко 150").path)
        // No session: the token can't be had, which is final (401) and not retried.
        val failed = awaitRecords(1) { it.single().status == MealStatus.FAILED }.single()
        assertEquals("Не удалось обновить вход. Открой Sito и войди снова.", failed.errorMessage)
        signIn(app)
        // Retrying keeps the same record, hence the count stays at one.
        model.retryMealAnalysis(failed.id)
        val retried = awaitRecords(1) { it.single().status == MealStatus.READY }.single()
        assertNull(retried.errorMessage)
    }

    @Test
    fun unreachableRecognitionIsQueuedAndRetriedAfterABackoff() {
        signIn(app)
        viewModel()
        // Reflection swaps the private mealApi field, so only recognition becomes unreachable.
        val mealApi = SitoViewModel::class.java.getDeclaredField("mealApi").apply { isAccessible = true }
        val working = mealApi.get(model)
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so connections are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        mealApi.set(model, MealApi(app, baseUrl = "http://127.0.0.1:$closedPort/calorie-lens-api"))
        model.recordPhonePhoto(captureFile(app, "apple.jpg", "яблоко 150").path)
        // An unreachable server puts the record in the queue rather than failing it.
        val queued = awaitRecords(1) { it.single().status == MealStatus.QUEUED }.single()
        assertTrue(queued.errorMessage!!.endsWith("Повторяю автоматически…"))
        mealApi.set(model, working)
        // With the working API back, 1.5 s on the main clock brings the backoff's retry due.
        advanceMainClock(1_500)
        awaitRecords(1) { it.single().status == MealStatus.READY }
    }

    @Test
    fun pendantPhotoWaitsForItsVoiceAndIsAnalysedWithIt() {
        signIn(app)
        viewModel()
        val photo = captureFile(app, "pendant.jpg", "яблоко 150").path
        // Same event id and capture time as the voice below, so both pieces land on one record.
        runBlocking { model.recordPendantMedia("event-1", 1_000L, photoPath = photo) }
        val waiting = awaitRecords(1).single()
        // A photo alone waits in QUEUED for its voice.
        assertEquals(MealStatus.QUEUED to MealSource.PENDANT_PHOTO, waiting.status to waiting.source)
        val voice = captureFile(app, "pendant.wav", "хлеб 40").path
        runBlocking { model.recordPendantMedia("event-1", 1_000L, audioPath = voice) }
        // The arriving voice starts analysis and turns the source into PENDANT_PHOTO_AUDIO.
        val analysed = awaitRecords(1) { it.single().status == MealStatus.READY }.single()
        assertEquals(MealSource.PENDANT_PHOTO_AUDIO, analysed.source)
        assertEquals("хлеб 40", analysed.media.transcript)
    }

    @Test
    fun pendantPhotoQueuedBeforeARestartIsAnalysedWhenItsWaitRunsOut() {
        signIn(app)
        val photo = captureFile(app, "pendant.jpg", "яблоко 150").path
        runBlocking {
            // Writes the queued record straight to the repository before any model exists, as if
            // left from an earlier run, with its last update 20 s back.
            MealRepository(app).upsertRecord(
                MealRecord(
                    eventId = "event-2", capturedAtMillis = 1_000L, updatedAtMillis = System.currentTimeMillis() - 20_000L,
                    source = MealSource.PENDANT_PHOTO, status = MealStatus.QUEUED, media = MealMedia(photoPath = photo),
                    queueReason = MealQueueReason.WAITING_FOR_VOICE,
                ),
            )
        }
        viewModel()
        // On start the record stays queued, since its wait has not yet run out.
        assertEquals(MealStatus.QUEUED, awaitRecords(1).single().status)
        // 20 s of the 23 s wait have passed before the restart.
        advanceMainClock(3_000)
        awaitRecords(1) { it.single().status == MealStatus.READY }
    }

    @Test
    fun correctedItemsConfirmTheMeal() {
        viewModel()
        model.addManualMeal(listOf(apple()))
        val saved = awaitRecords(1).single()
        // Replacing the items recalculates the total: 300 g at 52 kcal per 100 g is 156.
        model.updateMealItems(saved.id, listOf(apple(300.0)))
        val corrected = awaitRecords(1) { it.single().analysis!!.items.single().estimatedWeightG == 300.0 }.single()
        assertEquals(MealStatus.CONFIRMED, corrected.status)
        assertEquals(156.0, corrected.analysis!!.total.caloriesKcal, 0.01)
    }

    @Test
    fun audioIsAttachedAndDetached() {
        viewModel()
        model.recordPhonePhoto(captureFile(app, "apple.jpg", null).path)
        // No session and nothing recognisable: the record ends FAILED, which still gives a meal to
        // attach audio to.
        val photo = awaitRecords(1) { it.single().status == MealStatus.FAILED }.single()
        val voice = captureFile(app, "note.m4a", "хлеб 40").path
        model.attachAudio(photo.id, voice)
        val attached = awaitRecords(1) { it.single().media.audioPath == voice }.single()
        // Attaching audio leaves the photo's source as it was.
        assertEquals(MealSource.PHONE_CAMERA, attached.source)
        model.detachAudio(photo.id)
        val detached = awaitRecords(1) { it.single().media.audioPath == null }.single()
        // Detaching drops only the audio; the photo path survives.
        assertEquals(photo.media.photoPath, detached.media.photoPath)
    }

    @Test
    fun deletedMealLeavesTheDiary() {
        viewModel()
        model.addManualMeal(listOf(apple()))
        model.deleteMeal(awaitRecords(1).single().id)
        awaitRecords(0)
    }

    @Test
    fun personalFoodIsSavedAndDeleted() {
        viewModel()
        model.savePersonalProfile(FoodProfile("my-porridge", "Моя каша", FoodKind.DISH, NutritionPer100(110.0, 3.0, 2.0, 19.0), 250.0))
        model.state.awaitState { it.store.personalProfiles.map { p -> p.name } == listOf("Моя каша") }
        model.deletePersonalProfile("my-porridge")
        // Deleting by the id given at save time empties the list.
        model.state.awaitState { it.store.personalProfiles.isEmpty() }
    }

    @Test
    fun clearingLocalDataRemovesMealsAndTheirMedia() {
        viewModel()
        model.addManualMeal(listOf(apple()))
        val voice = captureFile(app, "note.m4a", null)
        model.attachAudio(awaitRecords(1).single().id, voice.path)
        awaitRecords(1) { it.single().media.audioPath != null }
        model.clearLocalUserData()
        awaitRecords(0)
        // Clearing removes the audio file from disk as well as the record.
        assertFalse(voice.exists())
    }
}
