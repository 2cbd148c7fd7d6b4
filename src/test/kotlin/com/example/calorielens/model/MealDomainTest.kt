/*
 * Checks the meal model's arithmetic. It covers reweighing an item from its per-100 g values,
 * building items from a FoodProfile and confirming edited items with a recomputed total. It also
 * covers the day and capture counts over a list of records.
 */
package com.example.calorielens.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MealDomainTest {
    private fun item(name: String, weight: Double, kcal: Double) =
        MealItem(name = name, estimatedWeightG = weight, caloriesKcal = kcal, proteinG = 10.0, fatG = 4.0, carbsG = 20.0, confidence = 0.8)

    private fun record(source: MealSource, status: MealStatus, analysis: MealAnalysis? = null, media: MealMedia = MealMedia()) =
        MealRecord(capturedAtMillis = 1_000, source = source, status = status, analysis = analysis, media = media)

    @Test
    fun reweighingKeepsPer100ValuesAndClampsNegativeWeights() {
        // Rice at 200 g and 250 kcal is 125 kcal per 100 g, so 100 g gives 125 kcal. Protein of 10
        // g over 200 g gives 5 g per 100 g, fat gives 2 and carbs give 10.
        val rice = item("рис", 200.0, 250.0).withWeight(100.0)
        assertEquals(125.0, rice.caloriesKcal, 1e-9)
        assertEquals(5.0, rice.proteinG, 1e-9)
        assertEquals(NutritionPer100(125.0, 5.0, 2.0, 10.0), rice.nutritionPer100)
        assertEquals(250.0, rice.withWeight(200.0).caloriesKcal, 1e-9)
        // A negative weight is clamped to zero grams, so the calories come out as 0.
        assertEquals(0.0, rice.withWeight(-50.0).caloriesKcal, 0.0)
        // Without a weight there is nothing to derive per-100 g values from.
        assertEquals(0.0, item("соус", 0.0, 80.0).withWeight(50.0).caloriesKcal, 0.0)
    }

    @Test
    fun foodProfileGivesItemsAtItsOwnNutrition() {
        val milk = FoodProfile("milk-25", "Молоко", FoodKind.DRINK, NutritionPer100(52.0, 2.9, 2.5, 4.7), defaultWeightG = 200.0)
        val portion = milk.toMealItem()
        // 200 g at 52 kcal per 100 g gives 104 kcal. Built-in profiles give 0.95 confidence, and
        // AI ones give 0.65.
        assertEquals(104.0, portion.caloriesKcal, 1e-9)
        assertEquals("milk-25", portion.profileId)
        assertEquals(0.95, portion.confidence, 0.0)
        assertEquals(0.65, milk.copy(source = FoodProfileSource.AI).toMealItem(100.0).confidence, 0.0)
        // withProfile keeps the item's 150 g but takes the profile's name and nutrition, so 52 ×
        // 1.5 = 78 kcal.
        val swapped = item("что-то", 150.0, 300.0).withProfile(milk)
        assertEquals("Молоко", swapped.name)
        assertEquals(78.0, swapped.caloriesKcal, 1e-9)
        assertEquals(FoodProfileSource.BUILT_IN, swapped.profileSource)
    }

    @Test
    fun confirmingEditedItemsRecomputesTheTotal() {
        val analysis = MealAnalysis(listOf(item("суп", 300.0, 150.0)), MealTotal(150.0, 10.0, 4.0, 20.0), 0.4, "")
        val meal = record(MealSource.PHONE_CAMERA, MealStatus.NEEDS_CLARIFICATION, analysis).copy(errorMessage = "неясно")
        // The soup reweighed to 150 g has 75 kcal, 5 g protein, 2 g fat and 10 g carbs. Adding the
        // bread's 100 kcal, 10 g, 4 g and 20 g gives a total of 175 kcal, 15 g, 6 g and 30 g.
        val edited = listOf(analysis.items[0].withWeight(150.0), item("хлеб", 40.0, 100.0))
        val confirmed = meal.confirmEditedItems(edited, nowMillis = 5_000)
        val total = confirmed.analysis!!.total
        assertEquals(175.0, total.caloriesKcal, 1e-9)
        assertEquals(15.0, total.proteinG, 1e-9)
        assertEquals(6.0, total.fatG, 1e-9)
        assertEquals(30.0, total.carbsG, 1e-9)
        assertEquals(MealStatus.CONFIRMED, confirmed.status)
        assertEquals(5_000, confirmed.updatedAtMillis)
        // Confirming also clears the old clarification message.
        assertNull(confirmed.errorMessage)
    }

    @Test(expected = IllegalArgumentException::class)
    fun confirmingWithoutAnalysisFails() {
        // A queued meal has no analysis to edit, so confirming it must fail with
        // IllegalArgumentException.
        record(MealSource.PHONE_CAMERA, MealStatus.QUEUED).confirmEditedItems(emptyList(), 1)
    }

    @Test
    fun daySummaryCountsOnlyAnalysedMeals() {
        val analysis = MealAnalysis(emptyList(), MealTotal(300.0, 20.0, 10.0, 30.0), 0.9, "")
        val day = listOf(
            record(MealSource.MANUAL, MealStatus.CONFIRMED, analysis),
            record(MealSource.PHONE_CAMERA, MealStatus.NEEDS_CLARIFICATION, analysis),
            record(MealSource.PHONE_CAMERA, MealStatus.FAILED, analysis),
            record(MealSource.PHONE_VOICE, MealStatus.READY)
        ).daySummary()
        // The confirmed meal and the needs-clarification meal count, giving 2 × 300 kcal; the
        // failed meal and the ready one without analysis do not.
        assertEquals(2, day.mealCount)
        assertEquals(MealTotal(600.0, 40.0, 20.0, 60.0), day.total)
    }

    @Test
    fun captureStatsCountPhotoAndVoiceMealsByMediaOrSource() {
        val stats = listOf(
            record(MealSource.PENDANT_PHOTO_AUDIO, MealStatus.READY),
            record(MealSource.MANUAL, MealStatus.CONFIRMED, media = MealMedia(photoPath = "a.jpg")),
            record(MealSource.MANUAL, MealStatus.CONFIRMED, media = MealMedia(transcript = "овсянка")),
            record(MealSource.BARCODE, MealStatus.CONFIRMED)
        ).captureStats()
        // The pendant source counts as both photo and audio. Manual meals count by their photo
        // path or their transcript. The barcode meal counts as neither.
        assertEquals(MealCaptureStats(mealCount = 4, photoCount = 2, audioCount = 2), stats)
    }
}
