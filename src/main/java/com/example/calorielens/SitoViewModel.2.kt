package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.calorielens.data.HabitRepository
import com.example.calorielens.data.LocalHabitOperation
import com.example.calorielens.data.MealRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel dell'app: espone stato UI, azioni e dati derivati dalla cache.
 */
class SitoViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var _state: MutableStateFlow<SitoUiState>  // Stato mutabile interno.
    private lateinit var repository: MealRepository  // Repository locale per cache e coda pasti.
    internal lateinit var habitRepository: HabitRepository  // Repository locale per cache e coda preferenze.

    /** Elimina o soffoca una preferenza e accoda l'operazione. */
    fun deleteHabitPreference(
        id: String,
        foodIdentityId: String,
        attribute: String,
        learned: Boolean,
    ) {
        viewModelScope.launch {
            val current = _state.value.habitProfile
            // Only learned entries are looked up here; an explicit preference is removed by food
            // and attribute without needing its instance.
            val targetLearned = current?.learned?.firstOrNull { preference ->
                preference.foodIdentityId == foodIdentityId && preference.attribute == attribute
            }
            // Le preferenze apprese vengono soffocate, quelle esplicite rimosse.
            val optimistic = when {
                learned -> current?.withSuppression(targetLearned, foodIdentityId, attribute)
                else -> current?.withoutHabit(foodIdentityId, attribute)
            }
            // The cache is written only when a profile exists; the queued operation does not
            // depend on it.
            if (optimistic != null) habitRepository.cacheProfile(optimistic)
            // Queued even when no profile is loaded. Learned preferences go out with no local id
            // and isActive true; explicit ones carry their id and isActive false.
            habitRepository.enqueue(
                LocalHabitOperation(
                    operation = "suppression",
                    foodIdentityId = foodIdentityId,
                    attribute = attribute,
                    localPreferenceId = if (learned) null else id,
                    isActive = learned,
                ),
            )
            // With no loaded profile, optimistic is null and habitProfile stays null.
            _state.value = _state.value.copy(
                habitProfile = optimistic,
                habitSyncPending = true,
                habitSyncError = null,
            )
            // Runs last, after the operation is queued and habitSyncPending is set, so this change
            // is already in the queue.
            synchronizeHabits()
        }
    }

    /** Salva subito la preferenza ottimisticamente e accoda la sincronizzazione. */
    fun saveHabitPreference(
        foodIdentityId: String,
        attribute: String,
        value: String,
    ) {
        viewModelScope.launch {
            val current = _state.value.habitProfile
            // An explicit preference wins over a learned one for the same food and attribute;
            // target is null when neither exists.
            val target = current?.explicit?.firstOrNull { preference ->
                preference.foodIdentityId == foodIdentityId && preference.attribute == attribute
            } ?: current?.learned?.firstOrNull { preference ->
                preference.foodIdentityId == foodIdentityId && preference.attribute == attribute
            }
            val optimistic = current?.withOverride(
                target = target,
                foodIdentityId = foodIdentityId,
                attribute = attribute,
                value = value,
            )
            if (optimistic != null) habitRepository.cacheProfile(optimistic)
            habitRepository.enqueue(
                LocalHabitOperation(
                    operation = "override",
                    foodIdentityId = foodIdentityId,
                    attribute = attribute,
                    value = value,
                ),
            )
            _state.value = _state.value.copy(
                habitProfile = optimistic,
                habitSyncPending = true,
                habitSyncError = null,
            )
            synchronizeHabits()
        }
    }

    /** Disattiva la preferenza e accoda la sincronizzazione. */
    fun suppressHabitPreference(
        id: String,
        foodIdentityId: String,
        attribute: String,
        learned: Boolean,
    ) {
        viewModelScope.launch {
            val current = _state.value.habitProfile
            val target = current?.explicit?.firstOrNull { preference ->
                preference.foodIdentityId == foodIdentityId && preference.attribute == attribute
            } ?: current?.learned?.firstOrNull { preference ->
                preference.foodIdentityId == foodIdentityId && preference.attribute == attribute
            }
            val optimistic = current?.withSuppression(target, foodIdentityId, attribute)
            if (optimistic != null) habitRepository.cacheProfile(optimistic)
            // isActive is true for both kinds here, unlike deletion; only localPreferenceId
            // depends on learned.
            habitRepository.enqueue(
                LocalHabitOperation(
                    operation = "suppression",
                    foodIdentityId = foodIdentityId,
                    attribute = attribute,
                    localPreferenceId = if (learned) null else id,
                    isActive = true,
                ),
            )
            _state.value = _state.value.copy(
                habitProfile = optimistic,
                habitSyncPending = true,
                habitSyncError = null,
            )
            synchronizeHabits()
        }
    }
}
