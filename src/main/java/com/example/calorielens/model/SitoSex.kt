/*
 * Serializable sex choice; selects the resting-energy constant and the calorie floor.
 */
package com.example.calorielens.model

import kotlinx.serialization.Serializable

@Serializable
enum class SitoSex { FEMALE, MALE }
