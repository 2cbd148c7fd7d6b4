package com.example.calorielens.ui

import com.example.calorielens.model.FoodAmountUnit
import com.example.calorielens.model.FoodIngredient
import com.example.calorielens.model.FoodKind
import com.example.calorielens.model.FoodNutritionBasis
import java.util.UUID

/**
 * Every draft gets a fresh random UUID unless an id is passed. Nutrition fields hold raw, unparsed
 * text and start empty. The defaults mean 100 g of a product, counted per 100 g.
 */
private data class FoodEditorDraft(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val brand: String = "",
    val kind: FoodKind = FoodKind.PRODUCT,
    val basis: FoodNutritionBasis = FoodNutritionBasis.PER_100_G,
    val calories: String = "",
    val protein: String = "",
    val fat: String = "",
    val carbs: String = "",
    val defaultAmount: String = "100",
    val defaultUnit: FoodAmountUnit = FoodAmountUnit.G,
    val portionLabel: String = "",
    val photoUri: String? = null,
    val ingredients: List<FoodIngredient> = emptyList(),
    val yieldMode: FoodNutritionBasis = FoodNutritionBasis.PER_100_G,
    val yieldAmount: String = ""
)
