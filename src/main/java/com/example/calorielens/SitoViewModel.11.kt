package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Goal-profile sync scheduling: after a 30 second delay it clears the pending job
// and runs the sync.
// Used here, declared elsewhere in the class:
//   private suspend fun synchronizeGoalProfile()
class SitoViewModel(application: Application) : AndroidViewModel(application) {
    private var diaryUserId: String? = null
    private var goalProfileSyncJob: Job? = null

    private fun scheduleGoalProfileSync() {
        // Without a user nothing is scheduled; calls during a pending sync join it.
        if (diaryUserId == null || goalProfileSyncJob?.isActive == true) return
        goalProfileSyncJob = viewModelScope.launch {
            delay(30_000)
            // Cleared before syncing, so a call arriving mid-sync schedules a new sync instead of
            // being dropped.
            goalProfileSyncJob = null
            synchronizeGoalProfile()
        }
    }
}
