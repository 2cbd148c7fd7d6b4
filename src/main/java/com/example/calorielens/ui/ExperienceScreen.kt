/*
 * Names the thirteen distinct screens of the UI; entries carry no data.
 */
package com.example.calorielens.ui

enum class ExperienceScreen {
    TODAY,
    DIARY,
    YOU,
    GOAL,
    HABITS,
    DATA,
    MANUAL,
    MY_PRODUCTS,
    CAMERA,
    GALLERY,
    VOICE,
    DETAIL,
    DEVICE
}
