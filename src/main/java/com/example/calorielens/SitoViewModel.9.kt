package com.example.calorielens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.calorielens.analytics.AnalyticsRepository
import com.example.calorielens.analytics.AnalyticsValue
import com.example.calorielens.data.DiaryWriterState
import com.example.calorielens.model.MealRecord
import com.example.calorielens.model.MealStatus
import com.example.calorielens.network.AccountApi

class SitoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Analytics and account calls share BuildConfig.BACKEND_BASE_URL, so a build pointed at
     * another backend moves both.
     */
    private val analytics = AnalyticsRepository(AnalyticsApi(BuildConfig.BACKEND_BASE_URL))
    private val accountApi = AccountApi(BuildConfig.BACKEND_BASE_URL)
    private val diaryWriterTransferConsent = DiaryWriterTransferConsent()

    // The consent helper passes in whether the user confirmed taking over the diary writer role.
    private suspend fun claimDiaryWriter(
        accessToken: String,
        clientDeviceId: String,
        automaticAllowTransfer: Boolean = false
    ): DiaryWriterState = diaryWriterTransferConsent.claim { confirmedTransfer ->
        accountApi.claimDiaryWriter(
            accessToken = accessToken,
            clientDeviceId = clientDeviceId,
            allowTransfer = confirmedTransfer || automaticAllowTransfer
        )
    }

    /**
     * Every status other than NEEDS_CLARIFICATION is reported as "success", so the status string
     * and the needs_clarification flag always agree; change both together when statuses change.
     */
    private suspend fun trackMealSaved(record: MealRecord) {
        analytics.track(
            "meal_saved",
            flowId = analyticsFlowId(record),
            source = analyticsName(record.source),
            status = if (record.status == MealStatus.NEEDS_CLARIFICATION) "needs_clarification" else "success",
            dimensions = mapOf("needs_clarification" to AnalyticsValue.Flag(record.status == MealStatus.NEEDS_CLARIFICATION))
        )
    }

}
