/*
 * Decides, once per installed version, whether the diary writer may be reclaimed automatically
 * after an in-place upgrade. The constructor compares the version code saved in private
 * preferences with the installed one. On any difference, or when none is saved, it stores the new
 * code together with a pending flag computed by isFirstLaunchAfterInPlaceUpgrade.
 * automaticWriterReclaimAllowed requires that flag plus the checks in
 * canAutomaticallyReclaimDiaryWriter. markDiarySyncSucceeded removes the flag, ending eligibility
 * until the next version change.
 */
package com.example.calorielens

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.pm.PackageInfoCompat
import com.example.calorielens.data.SitoStore

class AppUpgradeStateStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences("sito_app_upgrade", Context.MODE_PRIVATE)

    init {
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // toInt keeps only the low 32 bits of the long version code.
        val currentVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
        // Checked with contains so a missing key reads as null rather than 0, and a first launch
        // counts as a change.
        val observedVersionCode = preferences
            .takeIf { it.contains(KEY_OBSERVED_VERSION_CODE) }
            ?.getInt(KEY_OBSERVED_VERSION_CODE, 0)
        // Any version change, including a downgrade, re-evaluates the reclaim flag.
        // Writes are synchronous.
        if (observedVersionCode == null || observedVersionCode != currentVersionCode) {
            val reclaimEligible = isFirstLaunchAfterInPlaceUpgrade(
                observedVersionCode = observedVersionCode,
                currentVersionCode = currentVersionCode,
                firstInstallTimeMillis = packageInfo.firstInstallTime,
                lastUpdateTimeMillis = packageInfo.lastUpdateTime,
            )
            // The flag is overwritten on every version change, so a flag still pending from an
            // earlier version is replaced.
            preferences.edit()
                .putInt(KEY_OBSERVED_VERSION_CODE, currentVersionCode)
                .putBoolean(KEY_WRITER_RECLAIM_PENDING, reclaimEligible)
                .commit()
        }
    }

    fun automaticWriterReclaimAllowed(
        restoredSession: Boolean,
        store: SitoStore,
        userId: String,
        clientDeviceId: String,
    ): Boolean = canAutomaticallyReclaimDiaryWriter(
        upgradeReclaimPending = preferences.getBoolean(KEY_WRITER_RECLAIM_PENDING, false),
        restoredSession = restoredSession,
        storeOwnerUserId = store.ownerUserId,
        currentUserId = userId,
        storedWriterClientDeviceId = store.diaryWriter?.clientDeviceId,
        currentClientDeviceId = clientDeviceId,
    )

    fun markDiarySyncSucceeded() {
        // With the key removed, getBoolean in automaticWriterReclaimAllowed falls back to false.
        preferences.edit().remove(KEY_WRITER_RECLAIM_PENDING).commit()
    }

    private companion object {
        const val KEY_OBSERVED_VERSION_CODE = "observed_version_code"
        const val KEY_WRITER_RECLAIM_PENDING = "writer_reclaim_pending"
    }
}

/**
 * True when no version was recorded yet or the recorded one differs from the current one,
 * and the package has been updated since it was first installed.
 */
fun isFirstLaunchAfterInPlaceUpgrade(
    observedVersionCode: Int?,
    currentVersionCode: Int,
    firstInstallTimeMillis: Long,
    lastUpdateTimeMillis: Long,
): Boolean {
    // A fresh install has lastUpdateTime equal to firstInstallTime, so it gives false even with no
    // saved code. An upgrade from a build that saved nothing gives true.
    return (observedVersionCode == null || observedVersionCode != currentVersionCode) &&
        lastUpdateTimeMillis > firstInstallTimeMillis
}

fun canAutomaticallyReclaimDiaryWriter(
    upgradeReclaimPending: Boolean,
    restoredSession: Boolean,
    storeOwnerUserId: String?,
    currentUserId: String,
    storedWriterClientDeviceId: String?,
    currentClientDeviceId: String,
): Boolean {
    // A null owner or a null stored writer device never equals the non-null current values, so
    // either makes the result false.
    return upgradeReclaimPending &&
        restoredSession &&
        storeOwnerUserId == currentUserId &&
        storedWriterClientDeviceId == currentClientDeviceId
}
