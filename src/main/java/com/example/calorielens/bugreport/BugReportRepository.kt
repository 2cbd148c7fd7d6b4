/*
 * Queues each user's bug reports on disk and uploads them through the account API. submit checks
 * and trims a draft, writes its screenshot and JSON metadata under the user's folder, then tries
 * one upload. It deletes both files on success or on a fatal client status, and otherwise leaves
 * them queued. flush later retries the queued reports for a user, oldest first. The .jpg and .json
 * of a report share its clientReportId as file name, and all disk and network work runs on the IO
 * dispatcher.
 */
package com.example.calorielens.bugreport

import android.content.Context
import com.example.calorielens.network.AccountApi
import com.example.calorielens.network.AccountApiException
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class BugReportRepository(
    context: Context,
    private val api: AccountApi = AccountApi(),
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) {
    // noBackupFilesDir keeps queued reports out of Android auto backup.
    private val root = File(context.noBackupFilesDir, "bug-reports")

    suspend fun submit(
        userId: String,
        accessToken: String,
        draft: BugReportDraft,
    ): BugReportReceipt = withContext(Dispatchers.IO) {
        // These checks run before anything is written, so a rejected draft leaves no files. For
        // example, "  ok " trims to 2 characters and fails the 3..4000 range.
        require(draft.description.trim().length in MIN_DESCRIPTION..MAX_DESCRIPTION)
        require(draft.screenshotJpeg.isNotEmpty())
        require(draft.screenshotJpeg.size <= MAX_SCREENSHOT_BYTES)
        // Oversized text fields are truncated rather than rejected. If two diagnostic keys share
        // their first 80 characters, mapKeys keeps the later value. The sorted map gives the
        // metadata a stable key order.
        val pending = PendingBugReport(
            clientReportId = UUID.randomUUID().toString(),
            userId = userId,
            description = draft.description.trim(),
            screen = draft.screen.take(MAX_SCREEN_LENGTH),
            diagnostics = draft.diagnostics
                .mapKeys { (key, _) -> key.take(MAX_DIAGNOSTIC_KEY_LENGTH) }
                .mapValues { (_, value) -> value.take(MAX_DIAGNOSTIC_VALUE_LENGTH) }
                .toSortedMap(),
            createdAtEpochMs = System.currentTimeMillis(),
        )
        // The report is stored first so that a failed upload can be retried by flush().
        persist(pending, draft.screenshotJpeg)
        runCatching {
            upload(accessToken, pending, screenshotFile(pending))
            remove(pending)
        }.fold(
            onSuccess = { BugReportReceipt(pending.clientReportId, queuedOffline = false) },
            onFailure = { error ->
                if (error is AccountApiException && error.status in FATAL_CLIENT_STATUSES) {
                    // A fatal status (400, 403, 413, 422) drops the stored report and passes the
                    // error to the caller. Any other failure returns a receipt with queuedOffline
                    // = true and leaves the files for flush.
                    remove(pending)
                    throw error
                }
                BugReportReceipt(pending.clientReportId, queuedOffline = true)
            },
        )
    }

    // Returns how many reports were uploaded. Metadata that fails to parse, or whose screenshot is
    // missing, is skipped but left on disk. No status is treated as fatal here, so any failed
    // upload stays queued.
    suspend fun flush(userId: String, accessToken: String): Int = withContext(Dispatchers.IO) {
        var sent = 0
        pendingFiles(userId).forEach { metadata ->
            val pending = runCatching {
                json.decodeFromString(PendingBugReport.serializer(), metadata.readText())
            }.getOrNull() ?: return@forEach
            val screenshot = screenshotFile(pending)
            if (!screenshot.isFile) return@forEach
            runCatching {
                upload(accessToken, pending, screenshot)
            }.onSuccess {
                remove(pending)
                sent += 1
            }
        }
        sent
    }

    // Deletes the whole user folder, including leftover .tmp files.
    fun clear(userId: String) {
        userDirectory(userId).deleteRecursively()
    }

    private suspend fun upload(
        accessToken: String,
        pending: PendingBugReport,
        screenshot: File,
    ) {
        // The screenshot bytes are read from disk at upload time, so submit and flush send the
        // same stored file.
        api.submitBugReport(
            accessToken = accessToken,
            clientReportId = pending.clientReportId,
            description = pending.description,
            screen = pending.screen,
            createdAtEpochMs = pending.createdAtEpochMs,
            diagnostics = pending.diagnostics,
            screenshotJpeg = screenshot.readBytes(),
        )
    }

    private fun persist(pending: PendingBugReport, screenshot: ByteArray) {
        val directory = userDirectory(pending.userId)
        directory.mkdirs()
        // Counts only this user's .json files before the new one is written. With 19 queued
        // reports, the 20th is accepted and the 21st throws IllegalStateException.
        check(pendingFiles(pending.userId).size < MAX_PENDING_REPORTS) {
            "Слишком много неотправленных отчётов. Подключись к сети и попробуй ещё раз."
        }
        val screenshotFile = screenshotFile(pending)
        try {
            // The screenshot is written before the metadata, so a .json normally appears only once
            // its .jpg exists.
            atomicWrite(screenshotFile, screenshot)
            atomicWrite(
                metadataFile(pending),
                json.encodeToString(PendingBugReport.serializer(), pending).encodeToByteArray(),
            )
        } catch (error: Throwable) {
            // The screenshot or metadata write failed, so no .json points at this screenshot. It is deleted here
            // rather than left orphaned.
            screenshotFile.delete()
            throw error
        }
    }

    // listFiles returns null for a missing folder, which becomes an empty list. Sorting by
    // modification time makes flush send the oldest reports first.
    private fun pendingFiles(userId: String): List<File> =
        userDirectory(userId)
            .listFiles { file -> file.extension == "json" }
            ?.sortedBy { it.lastModified() }
            .orEmpty()

    // The user id is sanitized so it can be used as a single directory name.
    private fun userDirectory(userId: String): File =
        File(root, userId.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(80))

    private fun metadataFile(pending: PendingBugReport): File =
        File(userDirectory(pending.userId), "${pending.clientReportId}.json")

    private fun screenshotFile(pending: PendingBugReport): File =
        File(userDirectory(pending.userId), "${pending.clientReportId}.jpg")

    // The boolean results are ignored, so a file that is already gone is not an error.
    private fun remove(pending: PendingBugReport) {
        metadataFile(pending).delete()
        screenshotFile(pending).delete()
    }

    // Writes to a temporary file first and then renames it over the target.
    private fun atomicWrite(target: File, bytes: ByteArray) {
        // The nanoTime suffix keeps temporary names apart when the same target is written more
        // than once.
        val temporary = File(target.parentFile, "${target.name}.${System.nanoTime()}.tmp")
        temporary.writeBytes(bytes)
        // An existing target is deleted first because renameTo can fail when the target exists. On
        // either failure the temporary file is removed before the error is thrown.
        if (target.exists() && !target.delete()) {
            temporary.delete()
            error("Cannot replace pending bug report")
        }
        if (!temporary.renameTo(target)) {
            temporary.delete()
            error("Cannot finalize pending bug report")
        }
    }

    @Serializable
    private data class PendingBugReport(
        val clientReportId: String,
        val userId: String,
        val description: String,
        val screen: String,
        val diagnostics: Map<String, String>,
        val createdAtEpochMs: Long,
    )

    private companion object {
        const val MAX_PENDING_REPORTS = 20
        const val MAX_DESCRIPTION = 4_000
        const val MIN_DESCRIPTION = 3
        const val MAX_SCREEN_LENGTH = 80
        const val MAX_DIAGNOSTIC_KEY_LENGTH = 80
        const val MAX_DIAGNOSTIC_VALUE_LENGTH = 500
        /**
         * 5 MiB, that is 5,242,880 bytes.
         */
        const val MAX_SCREENSHOT_BYTES = 5 * 1024 * 1024

        // Server rejections after which the report is dropped instead of queued.
        val FATAL_CLIENT_STATUSES = setOf(400, 403, 413, 422)
    }
}
