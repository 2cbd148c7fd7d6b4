/*
 * Drives the main activity through meals already in the diary: a manual meal is opened and its
 * weight corrected, an unrecognised camera photo gets a voice note, a meal is deleted, and back
 * navigation unwinds from a meal's detail to the diary and then home. Each test signs in first and
 * acts only through visible texts, unlabelled taps and the back dispatcher. Where the screen alone
 * can't prove a result, it polls the view model's state instead.
 */
package com.example.calorielens

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A meal opened from Today or the diary: corrected, given a voice note, deleted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp", shadows = [MicrophoneShadow::class])
class MealDiaryUiTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the app's statics are reset before the
     * activity launches.
     */
    @get:Rule(order = 0) val fresh = FreshAppStatics()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun signIn() = rule.signInForTest()

    @Test
    fun weightIsCorrectedInTheMealsDetail() {
        rule.addManualMeal("Яблоко")
        rule.tap("Яблоко")
        rule.waitForText("Правка приёма")
        rule.type("Вес", "300")
        rule.tap("Сохранить изменения")
        // 300 g at the apple's 52 kcal per 100 g (the rate behind 150 g giving 78 kcal) is 156.
        rule.waitForText("156 ккал")
    }

    @Test
    fun unrecognisedPhotoGetsAVoiceNote() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        rule.tapUnlabelled()
        rule.tap("Камера")
        // A null text leaves the photo with nothing to recognise, so the meal ends up under "Нужно
        // уточнить".
        rule.takePhoto(null)
        rule.tap("Нужно уточнить")
        rule.tap("Добавить голосовую заметку")
        MicrophoneShadow.heard = "хлеб 40"
        rule.tapUnlabelled()
        rule.tap("Готово")
        rule.waitForText("Голосовая заметка")
        // The caption alone doesn't prove the note was kept, so the store's single record must get
        // an audio path.
        rule.waitFor("No voice on the meal") { rule.sito().state.value.store.records.single().media.audioPath != null }
    }

    @Test
    fun mealIsDeletedFromItsDetail() {
        rule.addManualMeal("Банан")
        rule.tap("Банан")
        rule.tap("Удалить")
        rule.waitForText("Здесь пока тихо — и это нормально.")
    }

    @Test
    fun diaryOpensItsMealsAndBackLeadsHome() {
        rule.addManualMeal("Яблоко")
        rule.tap("Дневник")
        rule.waitForText("в дневнике", substring = true)
        rule.tap("Яблоко")
        rule.waitForText("Правка приёма")
        // The first back leaves the meal's detail for the diary; the second leaves the diary for
        // home.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForText("в дневнике", substring = true)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForText("Твоя лента")
    }
}
