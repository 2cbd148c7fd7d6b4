/*
 * Renders the add-entry sheet; each of its four choices hides the sheet and switches the shared
 * screen state to one capture mode.
 */
package com.example.calorielens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.AddExperienceSheetContent(
    showAdd: MutableState<Boolean>,
    screen: MutableState<ExperienceScreen>
) {
    // Lambdas bind by position: manual, camera, voice, gallery, so reordering swaps the screens.
    AddExperienceSheet(
        { showAdd.value = false; screen.value = ExperienceScreen.MANUAL },
        { showAdd.value = false; screen.value = ExperienceScreen.CAMERA },
        { showAdd.value = false; screen.value = ExperienceScreen.VOICE },
        { showAdd.value = false; screen.value = ExperienceScreen.GALLERY }
    )
}
