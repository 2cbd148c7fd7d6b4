/*
 * Holds a fixed catalog of built-in food profiles and searches it together with caller-supplied
 * personal profiles. The builtIn list is built once, when the object is first used, by passing
 * literal values through the private food builder. That builder fills in the source, the nutrition
 * basis and the unit. search joins personal and built-in profiles, filters them by
 * case-insensitive substring match and truncates the result. No mutable state is shared between
 * calls.
 */
package com.example.calorielens.data

import com.example.calorielens.model.FoodAmountUnit
import com.example.calorielens.model.FoodKind
import com.example.calorielens.model.FoodNutritionBasis
import com.example.calorielens.model.FoodProfile
import com.example.calorielens.model.FoodProfileSource
import com.example.calorielens.model.NutritionPer100

object FoodCatalog {
    /**
     * Arguments follow food's order: kcal, protein, fat, carbs per 100, default weight, then
     * aliases. Aliases may repeat across entries, so "паста" matches both pasta and pasta-tomato.
     */
    val builtIn: List<FoodProfile> = listOf(
        food("chicken-breast", "Куриная грудка", FoodKind.PRODUCT, 165.0, 31.0, 3.6, 0.0, 150.0, "курица", "филе"),
        food("turkey", "Индейка", FoodKind.PRODUCT, 135.0, 29.0, 1.0, 0.0, 150.0, "филе индейки"),
        food("salmon", "Лосось", FoodKind.PRODUCT, 208.0, 20.0, 13.0, 0.0, 140.0, "семга", "рыба"),
        food("egg", "Яйцо", FoodKind.PRODUCT, 143.0, 12.6, 9.5, 0.7, 55.0, "яйца", "вареное яйцо"),
        food("cottage-cheese-5", "Творог 5%", FoodKind.PRODUCT, 121.0, 17.0, 5.0, 3.0, 180.0, "творог"),
        food("greek-yogurt", "Греческий йогурт", FoodKind.PRODUCT, 73.0, 9.0, 2.0, 4.0, 150.0, "йогурт"),
        food("hard-cheese", "Твердый сыр", FoodKind.PRODUCT, 350.0, 25.0, 27.0, 0.0, 30.0, "сыр"),
        food("milk-25", "Молоко 2,5%", FoodKind.DRINK, 52.0, 2.8, 2.5, 4.7, 200.0, "молоко"),
        food("buckwheat", "Гречка вареная", FoodKind.PRODUCT, 110.0, 3.6, 1.1, 21.3, 180.0, "гречка"),
        food("rice", "Рис вареный", FoodKind.PRODUCT, 130.0, 2.4, 0.3, 28.0, 180.0, "рис"),
        food("pasta", "Макароны вареные", FoodKind.PRODUCT, 158.0, 5.8, 0.9, 30.9, 180.0, "паста", "макароны"),
        food("oatmeal", "Овсяная каша", FoodKind.DISH, 88.0, 3.0, 3.2, 12.0, 250.0, "овсянка", "каша"),
        food("potatoes", "Картофель запеченный", FoodKind.PRODUCT, 93.0, 2.5, 0.1, 21.0, 180.0, "картошка", "картофель"),
        food("wholegrain-bread", "Цельнозерновой хлеб", FoodKind.PRODUCT, 247.0, 13.0, 4.2, 41.0, 40.0, "хлеб", "тост"),
        food("banana", "Банан", FoodKind.PRODUCT, 89.0, 1.1, 0.3, 22.8, 120.0, "бананы"),
        food("apple", "Яблоко", FoodKind.PRODUCT, 52.0, 0.3, 0.2, 14.0, 160.0, "яблоки"),
        food("avocado", "Авокадо", FoodKind.PRODUCT, 160.0, 2.0, 14.7, 8.5, 70.0, "авокадо"),
        food("tomato", "Помидор", FoodKind.PRODUCT, 18.0, 0.9, 0.2, 3.9, 120.0, "томаты", "помидоры"),
        food("cucumber", "Огурец", FoodKind.PRODUCT, 15.0, 0.7, 0.1, 3.6, 120.0, "огурцы"),
        food("butter", "Сливочное масло", FoodKind.PRODUCT, 748.0, 0.5, 82.5, 0.8, 10.0, "масло"),
        food("cappuccino", "Капучино", FoodKind.DRINK, 55.0, 2.7, 2.8, 5.0, 250.0, "кофе", "капучино на молоке"),
        food("latte", "Латте", FoodKind.DRINK, 58.0, 2.8, 2.9, 5.2, 300.0, "кофе с молоком"),
        food("syrniki", "Сырники со сметаной", FoodKind.DISH, 230.0, 13.0, 11.0, 21.0, 180.0, "сырники"),
        food("borscht", "Борщ со сметаной", FoodKind.DISH, 75.0, 3.0, 3.5, 8.0, 350.0, "борщ"),
        food("chicken-caesar", "Цезарь с курицей", FoodKind.DISH, 180.0, 13.0, 11.0, 8.0, 250.0, "цезарь", "салат с курицей"),
        food("tuna-salad", "Салат с тунцом", FoodKind.DISH, 135.0, 14.0, 6.0, 6.0, 250.0, "тунец", "салат"),
        food("chicken-bowl", "Боул с курицей", FoodKind.DISH, 145.0, 11.0, 5.5, 14.0, 350.0, "боул"),
        food("pasta-tomato", "Паста с томатами", FoodKind.DISH, 155.0, 5.0, 5.0, 23.0, 300.0, "паста", "макароны с томатами"),
        food("shawarma-chicken", "Шаурма с курицей", FoodKind.DISH, 210.0, 11.0, 11.0, 18.0, 300.0, "шаверма", "шаурма"),
        food("protein-bar", "Протеиновый батончик", FoodKind.PRODUCT, 380.0, 30.0, 13.0, 32.0, 60.0, "батончик", "протеин")
    )

    /**
     * The 30 built-in entries exceed the default limit of 24, so an unfiltered result is cut
     * short. A limit of zero returns an empty list, and a negative limit makes take throw
     * IllegalArgumentException.
     */
    fun search(query: String, personal: List<FoodProfile> = emptyList(), limit: Int = 24): List<FoodProfile> {
        // lowercase() uses the invariant locale, so Cyrillic input like " Кофе " becomes "кофе" on
        // any device.
        val normalized = query.trim().lowercase()
        // Personal profiles come first, so they rank ahead and survive truncation; entries with
        // the same id are not merged.
        val candidates = personal + builtIn
        // A blank or whitespace-only query skips filtering and returns the first limit candidates
        // in list order.
        if (normalized.isBlank()) return candidates.take(limit)
        // Matching is a plain substring test that keeps list order. For example, "кофе" matches
        // cappuccino through its alias "кофе" and latte through "кофе с молоком".
        return candidates
            .filter { profile ->
                profile.name.lowercase().contains(normalized) ||
                    profile.aliases.any { alias -> alias.lowercase().contains(normalized) }
            }
            .take(limit)
    }

    /**
     * The basis and unit are derived from kind. For example, milk-25 is a DRINK, so its 52 kcal
     * are per 100 ml and its 200 default is in ML; every other kind gets PER_100_G and G.
     */
    private fun food(
        id: String,
        name: String,
        kind: FoodKind,
        kcal: Double,
        protein: Double,
        fat: Double,
        carbs: Double,
        defaultWeight: Double,
        vararg aliases: String
    ) = FoodProfile(
        id = id,
        name = name,
        kind = kind,
        nutritionPer100 = NutritionPer100(kcal, protein, fat, carbs),
        defaultWeightG = defaultWeight,
        aliases = aliases.toList(),
        source = FoodProfileSource.BUILT_IN,
        nutritionBasis = if (kind == FoodKind.DRINK) FoodNutritionBasis.PER_100_ML else FoodNutritionBasis.PER_100_G,
        defaultUnit = if (kind == FoodKind.DRINK) FoodAmountUnit.ML else FoodAmountUnit.G
    )
}
