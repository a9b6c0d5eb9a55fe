/*
 * Queues an answered survey for upload in the background. The survey is serialized to JSON and
 * passed to SubmitSurveyWorker through WorkManager, which runs the worker once the device has a
 * network connection.
 */
package survey.network

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.microblink.core.BlinkReceiptCoreSdk
import com.microblink.core.Timberland
import com.microblink.core.internal.SerializationUtils
import com.microblink.surveys.internal.AnsweredSurvey
import com.microblink.surveys.internal.SubmitSurveyWorker
import java.util.concurrent.TimeUnit

internal class SurveyUploader {
    fun enqueueSubmission(surveyData: AnsweredSurvey) {

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()
        // Without a core SDK application context, nothing is queued and nothing is logged.
        BlinkReceiptCoreSdk.applicationContext()?.let {
            try {
                val jsonSurvey = SerializationUtils.gson.toJson(surveyData)
                // Retries back off exponentially, starting at 5 minutes. The worker receives the
                // JSON under the SURVEY_KEY input key.
                val request = OneTimeWorkRequest.Builder(SubmitSurveyWorker::class.java)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                    .setInputData(
                        workDataOf(
                            "SURVEY_KEY" to jsonSurvey
                        )
                    )
                    .build()
                WorkManager.getInstance(it).enqueue(
                    request
                )
            } catch (e: Exception) {
                // Serialization or enqueue failures are only logged, and the survey is not queued.
                Timberland.e(e)
            }
        }
    }
}
