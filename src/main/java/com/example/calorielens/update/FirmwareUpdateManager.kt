package com.example.calorielens.update

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal val firmwareInternetClient by lazy {
    OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS).callTimeout(3, TimeUnit.MINUTES).build()
}

/**
 * Longer read and write timeouts than the internet client. A whole call may last seven minutes.
 */
internal val firmwareLocalClient by lazy {
    OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES).writeTimeout(5, TimeUnit.MINUTES)
        .callTimeout(7, TimeUnit.MINUTES).build()
}
