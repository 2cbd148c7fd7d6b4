package com.example.calorielens.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * Test stand-in for the backend: an interceptor answers every call of [api] in-process with the
 * status and JSON body that [respond] gives for the path and request body (or the IOException it
 * throws), and keeps each request as path and body in [calls].
 */
internal class TestBackend(@Volatile var respond: (path: String, body: String) -> Pair<Int, String>) {
    val calls: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(mutableListOf())

    val api = AccountApi(
        client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val path = request.url.encodedPath.removePrefix("/calorie-lens-api")
            val sent = Buffer().also { request.body?.writeTo(it) }.readUtf8()
            calls += path to sent
            val (status, reply) = respond(path, sent)
            Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(status).message("")
                .body(reply.toResponseBody("application/json".toMediaType())).build()
        }.build(),
        baseUrl = "http://backend.test/calorie-lens-api",
    )
}
