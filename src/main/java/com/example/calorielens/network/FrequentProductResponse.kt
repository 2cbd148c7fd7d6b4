/*
 * Serializable pairing of a product string with an integer count.
 */
package com.example.calorielens.network

import kotlinx.serialization.Serializable

@Serializable
data class FrequentProductResponse(
    val product: String,
    val count: Int
)
