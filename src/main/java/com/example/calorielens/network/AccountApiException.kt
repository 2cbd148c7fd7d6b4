package com.example.calorielens.network

/**
 * A backend reply outside the expected statuses: the HTTP status and the error code from the
 * body's "error" field ("http_<status>" when the body has none).
 */
class AccountApiException(
    val status: Int,
    val errorCode: String?,
) : Exception("Account API error $status: $errorCode")
