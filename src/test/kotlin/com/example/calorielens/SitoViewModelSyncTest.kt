/*
 * Checks how SitoViewModel keeps the diary, the goal and the habits in line with the account
 * server. Most tests take an already bound model from boundSitoViewModel, act on it, then read
 * back both the state flow and the server through AccountApi. Writer ownership decides which
 * device appends diary operations: another device claiming it forces an explicit transfer, and an
 * in-place upgrade can allow an automatic reclaim. Offline spells are made by clearing the saved
 * session, so syncs fail and stay queued until it is saved again.
 */
package com.example.calorielens

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.calorielens.account.SecureSessionStore
import com.example.calorielens.data.DiaryWriterState
import com.example.calorielens.data.LocalDiaryOperation
import com.example.calorielens.data.SitoStore
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import com.example.calorielens.model.SitoGoalProfile
import com.example.calorielens.network.AccountApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class SitoViewModelSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api = AccountApi()

    @Before
    fun start() = StubServers.start()

    @Test
    fun boundAccountOwnsTheDiaryAsItsWriter() {
        // Returns the model already bound, together with the session it was bound with.
        val (model, session) = boundSitoViewModel(app)
        val store = model.state.value.store
        assertEquals(session.user.id, store.ownerUserId)
        assertEquals(SecureSessionStore(app).deviceId(), store.diaryWriter!!.clientDeviceId)
        // Binding also restores the diary, so the restore flag is set and no sync error is left
        // behind.
        assertTrue(store.diaryRestoreCompleted)
        assertNull(model.state.value.diarySyncError)
    }

    @Test
    fun diaryHeldByAnotherPhoneIsTakenOverOnlyAfterConfirmation() {
        val account = signIn(app)
        val session = account.state.value.session!!
        // Another phone writes the diary first.
        val remote = MealRecord(capturedAtMillis = 1_000L, source = MealSource.MANUAL, status = MealStatus.CONFIRMED)
        runBlocking {
            val writer = api.claimDiaryWriter(session.accessToken, "other-phone")
            // One create operation appended under the other phone's writer puts a meal on the
            // server that this phone lacks.
            api.appendDiaryOperations(session.accessToken, writer, listOf(LocalDiaryOperation(mealId = remote.id, mealRevision = 1, operation = "create", record = remote)))
        }
        val model = SitoViewModel(app)
        model.state.awaitState { !it.isLoading }
        // A local meal made before binding, so the transfer has to merge it with the remote one.
        model.addManualMeal(listOf(apple()))
        model.state.awaitState { it.store.records.size == 1 }
        model.bindAccount(session.user.id, session.accessToken, account.deviceId(), restoredSession = false)
        // A diary held elsewhere shows up as a transfer to confirm, not as a sync error.
        val conflict = model.state.awaitState { it.diaryTransferRequired }
        assertNull(conflict.diarySyncError)
        model.confirmDiaryWriterTransfer()
        val synced = model.state.awaitState { !it.isDiarySyncing && it.store.diaryOperations.isEmpty() }
        assertFalse(synced.diaryTransferRequired)
        // The local and the remote meal together, with the server holding the same ids.
        assertEquals(2, synced.store.records.size)
        assertEquals(synced.store.records.map { it.id }.toSet(), runBlocking { api.diarySnapshot(session.accessToken) }.map { it.id }.toSet())
    }

    @Test
    fun laterReleaseInstalledOverThisOneAllowsTheWriterReclaim() {
        // Built once before the package info changes below; the check then runs on a fresh
        // instance.
        AppUpgradeStateStore(app)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // Version code 46, with an update time after the first install, marks the app as
            // updated in place.
            longVersionCode = 46
            lastUpdateTime = firstInstallTime + 1_000
        }
        val store = SitoStore(ownerUserId = "user", diaryWriter = DiaryWriterState("phone", "diary", 1))
        // The writer recorded in the store is this user on this phone, so an automatic reclaim is
        // allowed.
        assertTrue(AppUpgradeStateStore(app).automaticWriterReclaimAllowed(true, store, "user", "phone"))
    }

    // Offline, one meal is corrected twice (its queued update skips a revision) and another is
    // corrected then deleted; both reach the server once the sync is retried.
    @Test
    fun failedDiarySyncIsRetriedLater() {
        val (model, _) = boundSitoViewModel(app)
        model.addManualMeal(listOf(apple()))
        model.addManualMeal(listOf(apple(80.0)))
        model.state.awaitState { it.store.records.size == 2 }
        // 750 ms lets the debounced sync send both creates, after which the queue is empty.
        advanceMainClock(750)
        val (kept, deleted) = model.state.awaitState { it.store.records.size == 2 && it.store.diaryOperations.isEmpty() }.store.records
        val store = SecureSessionStore(app)
        val session = store.load()!!
        // Without a saved session, the syncs that follow can't get a token and fail.
        store.clear()
        model.updateMealItems(kept.id, listOf(apple(250.0)))
        // The first edit raises kept to revision 2 before the next edits are queued.
        model.state.awaitState { state -> state.store.records.any { it.revision == 2 } }
        model.updateMealItems(kept.id, listOf(apple(300.0)))
        model.updateMealItems(deleted.id, listOf(apple(90.0)))
        // kept at revision 3 plus deleted at revision 2 makes 5.
        model.state.awaitState { state -> state.store.records.sumOf { it.revision } == 5 }
        model.deleteMeal(deleted.id)
        // The delete schedules its sync once its analytics event is written: the clock moves on.
        model.state.awaitState { state -> advanceMainClock(750); state.diarySyncError != null }
        // Putting the session back lets the pending sync succeed.
        store.save(session)
        // Whichever sync is still due (the delete's debounce or the 30 s retry) comes due.
        val synced = model.state.awaitState { state -> advanceMainClock(1_000); state.diarySyncError == null && state.store.diaryOperations.isEmpty() }
        // No operation was given up: the skipped revision and the update followed by delete were
        // both accepted.
        assertTrue(synced.store.diaryDeadLetters.isEmpty())
        val server = runBlocking { api.diarySnapshot(session.accessToken) }.single()
        // Only kept remains on the server, carrying its last weight of 300 g.
        assertEquals(kept.id to 300.0, server.id to server.analysis!!.items.single().estimatedWeightG)
    }

    @Test
    fun savedGoalReachesTheAccount() {
        val (model, session) = boundSitoViewModel(app)
        val goal = SitoGoalProfile(ageYears = 41, currentWeightKg = 80.0)
        model.saveGoalProfile(goal)
        val synced = model.state.awaitState { it.store.goalProfile == goal && !it.store.goalProfilePendingSync }
        // The first save of a goal is revision 1.
        assertEquals(1L, synced.store.goalProfileRevision)
        assertEquals(goal, runBlocking { api.preferences(session.accessToken) }.goalProfile)
    }

    @Test
    fun habitEditsAreSyncedToTheAccount() {
        val (model, session) = boundSitoViewModel(app)
        model.saveHabitPreference("food:кофе", "молоко", "овсяное")
        // Until the server answers, a new override carries an id beginning with "pending:", so the
        // wait holds out for a server-assigned id.
        val saved = model.state.awaitState { state -> !state.isHabitsLoading && state.habitProfile!!.explicit.any { !it.id.startsWith("pending:") } }
        assertFalse(saved.habitsPendingSync)
        assertEquals(listOf("овсяное"), runBlocking { api.habitProfile(session.accessToken) }.explicit.map { it.value })
        val override = saved.habitProfile!!.explicit.single()
        model.deleteHabitPreference(override.id, override.foodIdentityId, override.attribute, learned = false)
        // Deleting by the server-assigned id has to empty the account's overrides too.
        model.state.awaitState { !it.habitsPendingSync && !it.isHabitsLoading && it.habitProfile!!.explicit.isEmpty() }
        assertTrue(runBlocking { api.habitProfile(session.accessToken) }.explicit.isEmpty())
        model.setHabitLearning(false)
        model.state.awaitState { !it.habitsPendingSync && !it.isHabitsLoading && it.habitProfile?.learningEnabled == false }
        assertFalse(runBlocking { api.habitProfile(session.accessToken) }.learningEnabled)
    }

    @Test
    fun habitEditWithoutConnectionStaysQueuedAndShowsTheSavedState() {
        val (model, _) = boundSitoViewModel(app)
        // Clearing the session leaves the habit sync unable to reach the account.
        SecureSessionStore(app).clear()
        model.saveHabitPreference("food:кофе", "молоко", "овсяное")
        val offline = model.state.awaitState { it.habitsOffline && !it.isHabitsLoading }
        assertTrue(offline.habitsPendingSync)
        assertEquals("Изменения сохранены на телефоне и ждут отправки", offline.habitsError)
        // The edit still shows in the profile while it waits to be sent.
        assertEquals("овсяное", offline.habitProfile!!.explicit.single().value)
    }
}
