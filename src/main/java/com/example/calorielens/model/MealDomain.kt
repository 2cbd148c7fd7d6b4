/*
 * Turns per-100 g nutrition values into amounts for a given gram weight, and uses that to rebuild
 * meal items when their weight or food profile changes. A meal's total is re-summed from its
 * items; confirming edited items goes through that same re-summing. Lists of meal records are
 * reduced to capture counts and a day's nutrition summary.
 */
package com.example.calorielens.model

fun NutritionPer100.forWeight(weightG: Double): MealTotal {
    // Negative weights clamp to zero; 250 g gives factor 2.5, so 120 kcal per 100 g becomes 300
    // kcal.
    val factor = weightG.coerceAtLeast(0.0) / 100.0
    return MealTotal(
        caloriesKcal = caloriesKcal * factor,
        proteinG = proteinG * factor,
        fatG = fatG * factor,
        carbsG = carbsG * factor
    )
}

fun MealItem.withWeight(weightG: Double): MealItem {
    val normalized = weightG.coerceAtLeast(0.0)
    // Without a stored profile, derive per-100 g values from the current estimate.
    val profile = nutritionPer100 ?: NutritionPer100(
        caloriesKcal = per100From(caloriesKcal, estimatedWeightG),
        proteinG = per100From(proteinG, estimatedWeightG),
        fatG = per100From(fatG, estimatedWeightG),
        carbsG = per100From(carbsG, estimatedWeightG)
    )
    // For a 200 g item with 300 kcal and no profile, the derived base is 150 kcal per 100 g, so
    // withWeight(50.0) yields 75 kcal.
    val total = profile.forWeight(normalized)
    // Storing the derived profile keeps later rescaling on the same base, even after the weight is
    // set to zero and the item's values become zero.
    return copy(
        estimatedWeightG = normalized,
        caloriesKcal = total.caloriesKcal,
        proteinG = total.proteinG,
        fatG = total.fatG,
        carbsG = total.carbsG,
        nutritionPer100 = profile
    )
}

fun MealItem.withProfile(profile: FoodProfile, weightG: Double = estimatedWeightG): MealItem {
    // The default weight keeps the current portion when swapping profiles; forWeight clamps
    // negatives just as the stored weight does.
    val total = profile.nutritionPer100.forWeight(weightG)
    return copy(
        name = profile.name,
        estimatedWeightG = weightG.coerceAtLeast(0.0),
        caloriesKcal = total.caloriesKcal,
        proteinG = total.proteinG,
        fatG = total.fatG,
        carbsG = total.carbsG,
        profileId = profile.id,
        nutritionPer100 = profile.nutritionPer100,
        profileSource = profile.source
    )
}

/**
 * Totals are plain sums of item values, so an empty item list gives an all-zero total.
 */
fun MealAnalysis.recalculate(): MealAnalysis =
    copy(
        total = MealTotal(
            caloriesKcal = items.sumOf { it.caloriesKcal },
            proteinG = items.sumOf { it.proteinG },
            fatG = items.sumOf { it.fatG },
            carbsG = items.sumOf { it.carbsG }
        )
    )

/**
 * The total is recomputed from the edited items, and stale error text is cleared.
 */
fun MealRecord.confirmEditedItems(items: List<MealItem>, nowMillis: Long): MealRecord {
    // Throws IllegalArgumentException if the record has no analysis yet.
    val currentAnalysis = requireNotNull(analysis) { "Cannot confirm meal items before analysis is available" }
    return copy(
        analysis = currentAnalysis.copy(items = items).recalculate(),
        status = MealStatus.CONFIRMED,
        updatedAtMillis = nowMillis,
        errorMessage = null
    )
}

fun List<MealRecord>.captureStats(): MealCaptureStats =
    MealCaptureStats(
        mealCount = size,
        photoCount = count {
            it.media.photoPath != null || it.source in setOf(MealSource.PHONE_CAMERA, MealSource.GALLERY, MealSource.PENDANT_PHOTO, MealSource.PENDANT_PHOTO_AUDIO)
        },
        audioCount = count {
            // A PENDANT_PHOTO_AUDIO record counts toward both photoCount and audioCount.
            it.media.audioPath != null || !it.media.transcript.isNullOrBlank() || it.source in setOf(MealSource.PHONE_VOICE, MealSource.PENDANT_AUDIO, MealSource.PENDANT_PHOTO_AUDIO)
        }
    )

fun List<MealRecord>.daySummary(): DayNutritionSummary {
    // Only confirmed, ready or needs-clarification records with an analysis contribute; mealCount
    // can therefore be smaller than the list size.
    val countedAnalyses = this
        .filter { it.status == MealStatus.CONFIRMED || it.status == MealStatus.READY || it.status == MealStatus.NEEDS_CLARIFICATION }
        .mapNotNull { it.analysis }
    return DayNutritionSummary(
        total = MealTotal(
            caloriesKcal = countedAnalyses.sumOf { it.total.caloriesKcal },
            proteinG = countedAnalyses.sumOf { it.total.proteinG },
            fatG = countedAnalyses.sumOf { it.total.fatG },
            carbsG = countedAnalyses.sumOf { it.total.carbsG }
        ),
        mealCount = countedAnalyses.size
    )
}

/**
 * Zero or negative weight returns 0 instead of dividing by zero; 300 kcal at 200 g gives 150.
 */
private fun per100From(value: Double, weightG: Double): Double =
    if (weightG > 0.0) value * 100.0 / weightG else 0.0
