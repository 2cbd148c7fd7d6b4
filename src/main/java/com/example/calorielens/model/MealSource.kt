/*
 * Lists the input channels a meal entry can come from, serialized by constant name.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
enum class MealSource {
    PHONE_CAMERA,
    GALLERY,
    BARCODE,
    PHONE_VOICE,
    MANUAL,
    PENDANT_PHOTO,
    PENDANT_AUDIO,
    PENDANT_PHOTO_AUDIO,
}
