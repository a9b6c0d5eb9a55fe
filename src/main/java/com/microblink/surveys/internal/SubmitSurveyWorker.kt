/*
 * Uploads one answered survey from WorkManager: the JSON in its input data is read back into an
 * AnsweredSurvey with the shared Gson and posted synchronously.
 */
package com.microblink.surveys.internal

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.microblink.core.Timberland
import com.microblink.core.internal.SerializationUtils
import com.microblink.core.internal.services.ServiceGenerator
import survey.api.SurveyApiService

/**
 * Posts the answered survey that [survey.network.SurveyUploader] enqueued. A failed call or a server
 * error asks for a retry, which WorkManager runs after the request's backoff.
 */
internal class SubmitSurveyWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // Missing input can't be fixed by a retry, so the work fails at once.
        val json = inputData.getString("SURVEY_KEY") ?: return Result.failure()
        return try {
            val survey = SerializationUtils.gson.fromJson(json, AnsweredSurvey::class.java)
            val response = ServiceGenerator.getInstance().createService(SurveyApiService::class.java)
                .submitSurvey(survey).execute()
            // Only a 2xx status succeeds; any other status, like any exception below, asks for a
            // retry.
            if (response.isSuccessful) Result.success() else Result.retry()
        } catch (e: Exception) {
            Timberland.e(e)
            Result.retry()
        }
    }
}
