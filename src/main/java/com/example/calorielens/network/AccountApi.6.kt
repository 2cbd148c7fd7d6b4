package com.example.calorielens.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

class AccountApi {

    // Serializable bug report request and response payloads.
    @Serializable
    private data class BugReportRequest(
        @SerialName("client_report_id")
        val clientReportId: String,
        val description: String,
        val screen: String,
        @SerialName("created_at_ms")
        val createdAtEpochMs: Long,
        val diagnostics: Map<String, String>,
        @SerialName("screenshot_content_type")
        val screenshotContentType: String,
        @SerialName("screenshot_base64")
        val screenshotBase64: String
    )

    /**
     * A response without "duplicate" still decodes because the default false fills it; only id and
     * status must be present.
     */
    @Serializable
    private data class BugReportResponse(
        val id: String,
        val status: String,
        val duplicate: Boolean = false
    )

    private companion object {
        /**
         * Parsed once, when the companion initializes; toMediaType throws on a malformed string,
         * so an error here surfaces on first use.
         */
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
