/*
 * Declares the Retrofit calls for surveys: getSurveys suspends and takes its full URL on each
 * call, while submitSurvey returns a Call that the caller must execute or enqueue.
 */
package survey.api

import com.microblink.core.Survey
import com.microblink.surveys.internal.AnsweredSurvey
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

internal interface SurveyApiService {
    @GET
    suspend fun getSurveys(@Url url: String, @QueryMap params: Map<String, @JvmSuppressWildcards Any>): List<Survey>

    @POST("https://api.surveys.example/api/v2/surveys/answers")
    fun submitSurvey(@Body survey: AnsweredSurvey): Call<Unit>
}
