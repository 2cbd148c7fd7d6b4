package com.example.calorielens

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Meals added from the "+" sheet: the camera's and the picker's results are handed in as Android
 * hands them, with files whose bytes carry the recognition stand-in's `food:` text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp", shadows = [MicrophoneShadow::class])
class MealCaptureUiTest {
    @get:Rule(order = 0) val fresh = FreshAppStatics()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application

    @Before
    fun signIn() = rule.signInForTest()

    @Test
    fun cameraPhotoBecomesAnAnalysedMeal() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.tapUnlabelled()
        rule.tap("Камера")
        rule.takePhoto("яблоко 150")
        rule.waitForText("Фото сохранено. Разбираем блюдо.")
        rule.waitForText("яблоко")
    }

    @Test
    fun galleryPhotoBecomesAnAnalysedMeal() {
        rule.tapUnlabelled()
        rule.tap("Из галереи")
        rule.answerRequest(Intent().setData(Uri.fromFile(captureFile(app, "picked.jpg", "банан 100"))))
        rule.waitForText("банан")
    }

    @Test
    fun voiceNoteBecomesAnAnalysedMeal() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.tapUnlabelled()
        rule.tap("Голосом")
        rule.tapUnlabelled()
        MicrophoneShadow.heard = "хлеб 40"
        rule.waitForText("Идёт запись")
        rule.tap("Готово")
        rule.waitForText("Голос сохранён. Разбираем приём.")
        rule.waitForText("хлеб")
    }

    @Test
    fun manualMealIsAddedFromTheCatalog() {
        // 230 g of 110 kcal per 100 g: 252.99999999999997 in floating point, shown whole.
        rule.addManualMeal("Гречка вареная", "230")
        rule.waitForText("Гречка вареная")
        rule.waitForText("253 ккал", substring = true)
    }

    @Test
    fun productCardIsCreatedAndAddedToAMeal() {
        rule.tap("Ты")
        rule.tap("Мои продукты")
        rule.tap("Новая карточка")
        rule.type("Название", "Сырок")
        rule.type("Ккал", "300")
        rule.type("Белки, г", "11")
        rule.type("Жиры, г", "19")
        rule.type("Углеводы, г", "23")
        rule.type("Обычная порция", "40")
        rule.tap("Сохранить карточку")
        rule.tap("Сырок")
        rule.tap("Добавить в приём")
        rule.tap("Добавить")
        rule.tap("Сохранить приём")
        rule.waitForText("Сырок")
        rule.waitForText("120 ккал")
    }

    // Under Robolectric Play services' code scanner cannot start: the barcode job goes as far as
    // the camera screen's own answer and its way on to manual entry.
    @Test
    fun barcodeWithoutAScannerLeadsToManualEntry() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.tapUnlabelled()
        rule.tap("Камера")
        rule.answerRequest()
        rule.tap("Штрихкод")
        rule.waitForText("Сканер штрихкода недоступен")
        rule.tap("Вручную")
        rule.waitForText("Добавить вручную")
    }
}
