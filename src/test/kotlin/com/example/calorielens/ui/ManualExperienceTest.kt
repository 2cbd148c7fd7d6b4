/*
 * Checks the manual food editor in four parts. A FoodEditorDraft becomes a FoodProfile stored per
 * 100 g, or null when its name, a nutrient or its portion is invalid. A recipe's ingredients are
 * spread over its yield. NutritionPer100.looksInconsistent flags calories that disagree with the
 * macros.
 */
package com.example.calorielens.ui

import com.example.calorielens.data.FoodCatalog
import com.example.calorielens.model.FoodAmountUnit
import com.example.calorielens.model.FoodIngredient
import com.example.calorielens.model.FoodKind
import com.example.calorielens.model.FoodNutritionBasis
import com.example.calorielens.model.FoodProfileSource
import com.example.calorielens.model.NutritionPer100
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ManualExperienceTest {
    /**
     * The values are given per 40 g piece, mixing comma and dot decimals, and the name is padded
     * with spaces.
     */
    private val cheese = FoodEditorDraft(
        name = " Сырок ", calories = "120", protein = "4,5", fat = "7.5", carbs = "9",
        basis = FoodNutritionBasis.PER_SERVING, defaultAmount = "40", defaultUnit = FoodAmountUnit.PIECE,
    )

    @Test
    fun draftPerServingIsSavedPer100GramsOfItsPortion() {
        val card = cheese.toFoodProfile(nowMillis = 7L)!!
        assertEquals("Сырок", card.name)
        // Per 100 g is the per-serving value × 100 / 40: 120 → 300, 4.5 → 11.25, 7.5 → 18.75 and 9
        // → 22.5.
        assertEquals(NutritionPer100(300.0, 11.25, 18.75, 22.5), card.nutritionPer100)
        assertEquals(40.0, card.defaultWeightG, 0.0)
        assertEquals(FoodProfileSource.PERSONAL, card.source)
        // Two pieces of 40 g are 80 g.
        assertEquals(80.0, card.gramsFor(2.0), 0.0)
        assertEquals(1.0, card.defaultAmount(), 0.0)
        val grams = cheese.copy(basis = FoodNutritionBasis.PER_100_G, defaultUnit = FoodAmountUnit.G).toFoodProfile(7L)!!
        // Values given per 100 g are stored unchanged, and an amount in grams converts one to one.
        assertEquals(120.0, grams.nutritionPer100.caloriesKcal, 0.0)
        assertEquals(75.0, grams.gramsFor(75.0), 0.0)
    }

    @Test
    fun draftWithoutNameNutrientOrPortionIsNotSaved() {
        assertNull(cheese.copy(name = "  ").toFoodProfile(0L))
        assertNull(cheese.copy(fat = "").toFoodProfile(0L))
        assertNull(cheese.copy(carbs = "-1").toFoodProfile(0L))
        // A blank fat value, a negative carbs value and a zero portion are each rejected.
        assertNull(cheese.copy(defaultAmount = "0").toFoodProfile(0L))
    }

    @Test
    fun recipeNutritionIsSpreadOverTheDishWeight() {
        val soup = FoodEditorDraft(
            name = "Суп", kind = FoodKind.DISH,
            ingredients = listOf(
                FoodIngredient(name = "Курица", amount = 200.0, nutritionPer100 = NutritionPer100(165.0, 31.0, 3.6, 0.0)),
                FoodIngredient(name = "Рис", amount = 100.0, nutritionPer100 = NutritionPer100(130.0, 2.4, 0.3, 28.0)),
            ),
        )
        // 460 kcal in 300 g of ingredients; cooked down to 400 g of soup with water added.
        assertEquals("153.3", soup.withRecipeYield()!!.calories)
        // The 153.3 above is 460 / 300 × 100 = 153.33, written with one decimal. With a 400 g
        // yield, 460 / 400 × 100 = 115, written without a decimal part.
        val cooked = soup.copy(yieldAmount = "400").withRecipeYield()!!
        assertEquals("115", cooked.calories)
        assertEquals(FoodNutritionBasis.PER_100_G, cooked.basis)
        val servings = soup.copy(yieldMode = FoodNutritionBasis.PER_SERVING, yieldAmount = "3").withRecipeYield()!!
        assertEquals(FoodAmountUnit.SERVING, servings.defaultUnit)
        // Three servings from the 300 g of ingredients make 100 g each.
        assertEquals("100", servings.defaultAmount)
        // A per-serving yield needs a serving count, and with none no draft is built. The
        // per-weight mode instead falls back to the ingredients' weight.
        assertNull(soup.copy(yieldMode = FoodNutritionBasis.PER_SERVING).withRecipeYield())
        assertNull(soup.copy(ingredients = emptyList()).withRecipeYield())
    }

    @Test
    fun nutritionThatDisagreesWithItsMacrosIsFlagged() {
        assertTrue(FoodCatalog.builtIn.none { it.nutritionPer100.looksInconsistent() })
        // At 4, 9 and 4 kcal per gram, these three sets of macros give 17, 480 and 397 kcal,
        // against the stated 999, 400 and 400.
        assertTrue(NutritionPer100(999.0, 1.0, 1.0, 1.0).looksInconsistent())
        assertTrue(NutritionPer100(400.0, 60.0, 0.0, 60.0).looksInconsistent())
        assertFalse(NutritionPer100(400.0, 8.0, 25.0, 35.0).looksInconsistent())
    }
}
