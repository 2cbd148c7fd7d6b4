package com.example.calorielens

import com.example.calorielens.data.SitoStore
import com.example.calorielens.model.MealMedia
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealSource
import com.example.calorielens.model.MealStatus
import com.example.calorielens.network.HabitPreferenceResponse
import com.example.calorielens.network.HabitProfileResponse
import com.example.calorielens.network.MealApiException
import java.io.File
import kotlin.math.max

/**
 * When the local revision is newer than the synced one, local edits stay and remain pending; only
 * the server revision moves, and it never goes down.
 */
internal fun mergeGoalProfileSyncResult(current: SitoStore, synced: SitoStore): SitoStore = if (current.goalProfileLocalRevision > synced.goalProfileLocalRevision) {
    current.copy(
        goalProfileRevision = max(current.goalProfileRevision, synced.goalProfileRevision),
        goalProfileSyncInitialized = current.goalProfileSyncInitialized || synced.goalProfileSyncInitialized,
        goalProfilePendingSync = true,
    )
} else {
    // Otherwise the synced snapshot replaces every goal profile field.
    current.copy(
        goalProfile = synced.goalProfile,
        goalProfileRevision = synced.goalProfileRevision,
        goalProfileLocalRevision = synced.goalProfileLocalRevision,
        goalProfileSyncInitialized = synced.goalProfileSyncInitialized,
        goalProfilePendingSync = synced.goalProfilePendingSync,
        goalProfileEditedAtMillis = synced.goalProfileEditedAtMillis,
    )
}

internal fun honestAnalysisError(error: Throwable, retrying: Boolean): String {
    val base = when (error) {
        is MealApiException -> error.safeMessage
        is IllegalArgumentException -> "Материал на телефоне повреждён или недоступен."
        else -> "Не удалось отправить материал на анализ."
    }
    return if (retrying) "$base Повторяю автоматически…" else base
}

/**
 * completedAttempt counts from zero, so with maxAttempts 3, attempts 0 and 1 may retry and attempt
 * 2 is final. Only retryable MealApiException errors qualify.
 */
internal fun shouldRetryAnalysis(error: Throwable, completedAttempt: Int, maxAttempts: Int): Boolean = (error as? MealApiException)?.retryable == true &&
    completedAttempt < maxAttempts - 1

internal fun HabitProfileResponse.withoutHabit(foodIdentityId: String, attribute: String): HabitProfileResponse = copy(
    explicit = explicit.filterNot { it.foodIdentityId == foodIdentityId && it.attribute == attribute },
    learned = learned.filterNot { it.foodIdentityId == foodIdentityId && it.attribute == attribute },
    suppressed = suppressed.filterNot { it.foodIdentityId == foodIdentityId && it.attribute == attribute },
)

internal fun HabitProfileResponse.withOverride(source: HabitPreferenceResponse?, foodIdentityId: String, attribute: String, value: String): HabitProfileResponse {
    // Removing the pair from all three lists first keeps at most one entry per food and attribute.
    val base = withoutHabit(foodIdentityId, attribute)
    // With no source, the entry gets a "pending:" id and uses the food identity as its product.
    val pending = HabitPreferenceResponse(
        id = source?.id ?: "pending:$foodIdentityId:$attribute",
        foodIdentityId = foodIdentityId,
        product = source?.product ?: foodIdentityId,
        attribute = attribute,
        value = value,
        allowedValues = source?.allowedValues ?: emptyList(),
    )
    return base.copy(explicit = base.explicit + pending)
}

internal fun HabitProfileResponse.withSuppression(source: HabitPreferenceResponse?, foodIdentityId: String, attribute: String): HabitProfileResponse {
    val base = withoutHabit(foodIdentityId, attribute)
    val pending = HabitPreferenceResponse(
        id = "suppressed:$foodIdentityId:$attribute",
        foodIdentityId = foodIdentityId,
        product = source?.product ?: foodIdentityId,
        attribute = attribute,
        value = "",
        allowedValues = source?.allowedValues ?: emptyList(),
    )
    return base.copy(suppressed = base.suppressed + pending)
}

internal fun findAttachablePendantPhoto(
    records: List<MealRecord>,
    audioCapturedAtMillis: Long,
    windowMillis: Long = 45_000,
): MealRecord? = records
    .asSequence()
    .filter {
        // A photo qualifies only if it has no audio yet and was taken at most windowMillis before
        // the audio, never after. The latest such photo wins.
        it.source == MealSource.PENDANT_PHOTO &&
            it.media.photoPath != null &&
            it.media.audioPath == null &&
            (audioCapturedAtMillis - it.capturedAtMillis) in 0..windowMillis
    }
    .maxByOrNull { it.capturedAtMillis }

internal fun findPendantRecordByEventId(records: List<MealRecord>, eventId: String): MealRecord? =
    records.firstOrNull { it.eventId == eventId }

/**
 * A confirmed record keeps its status; a ready one is requeued only when its media changed.
 */
internal fun pendantStatusAfterMedia(existingStatus: MealStatus?, mediaChanged: Boolean): MealStatus = when {
    existingStatus == MealStatus.CONFIRMED -> MealStatus.CONFIRMED
    existingStatus == MealStatus.READY && !mediaChanged -> MealStatus.READY
    else -> MealStatus.QUEUED
}

internal fun MealRecord.analyticsFlowId(): String = eventId ?: id

internal fun MealSource.analyticsName(): String = when (this) {
    MealSource.PHONE_CAMERA -> "phone_camera"
    MealSource.GALLERY -> "gallery"
    MealSource.BARCODE -> "barcode"
    MealSource.PHONE_VOICE -> "phone_voice"
    MealSource.MANUAL -> "manual"
    MealSource.PENDANT_PHOTO -> "pendant_photo"
    MealSource.PENDANT_AUDIO -> "pendant_audio"
    MealSource.PENDANT_PHOTO_AUDIO -> "pendant_photo_audio"
}

/**
 * Upper bounds are exclusive, so 60_000 ms falls in "1m_1h".
 */
internal fun lifetimeBucket(milliseconds: Long): String = when {
    milliseconds < 60_000L -> "lt_1m"
    milliseconds < 3_600_000L -> "1m_1h"
    milliseconds < 86_400_000L -> "1h_24h"
    milliseconds < 7 * 86_400_000L -> "1d_7d"
    else -> "gte_7d"
}

internal fun MealMedia.bytesBucket(): String {
    // Paths that are missing or not files add zero bytes.
    val bytes = listOfNotNull(photoPath, audioPath)
        .sumOf { path -> File(path).takeIf(File::isFile)?.length() ?: 0L }
    return when {
        bytes < 100_000L -> "lt_100k"
        bytes < 500_000L -> "100k_500k"
        bytes < 2_000_000L -> "500k_2m"
        else -> "gte_2m"
    }
}
