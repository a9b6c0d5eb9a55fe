/*
 * Fetches surveys for a user with one suspend call to SurveyApiService at a fixed endpoint. The
 * user id, when known, and a 1 or 0 purchase-event flag are passed as query parameters.
 */
package survey.network

import com.microblink.core.Survey
import com.microblink.core.internal.services.ServiceGenerator
import survey.api.SurveyApiService
import java.util.LinkedHashMap

internal object SurveyFetcher {
    suspend fun fetchSurveys(clientUserId: String?, shouldCheckForPaywall: Boolean): List<Survey>? {
        val retrofitService =
            ServiceGenerator.getInstance().createService(SurveyApiService::class.java)
        val queryParams = LinkedHashMap<String, Any>()
        // A null user id leaves the parameter out rather than sending it empty.
        if (clientUserId != null) {
            queryParams["user_id"] = clientUserId
        }
        queryParams["is_triggered_by_purchase_event"] = if (shouldCheckForPaywall) 1 else 0
        return retrofitService.getSurveys(
            "https://api.surveys.example/api/v2/surveys",
            queryParams
        )
    }
}
