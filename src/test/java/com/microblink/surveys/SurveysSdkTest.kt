/*
 * Robolectric tests of the surveys SDK against a MockWebServer. setUp starts the server for each
 * test and names it in the ServiceGenerator.SERVER property, so every Retrofit call lands on it
 * whatever host its URL holds. The tests cover startup and where the license key and user id come
 * from, the version strings, the fetch query, how SurveyClient walks questions by the chosen
 * answers, and the WorkManager upload with its retry.
 */
package com.microblink.surveys

import android.os.Bundle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.microblink.core.InitializeCallback
import com.microblink.core.Logger
import com.microblink.core.Survey
import com.microblink.core.SurveyAnswer
import com.microblink.core.SurveyQuestion
import com.microblink.core.SurveyQuestionType
import com.microblink.core.SurveyResponse
import com.microblink.core.internal.services.ServiceGenerator
import com.microblink.surveys.internal.SubmitSurveyWorker
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SurveysSdkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty(ServiceGenerator.SERVER, server.url("/").toString())
        // The user is cleared so that one set by an earlier test can't leak into the next.
        BlinkReceiptSurveysSdk.clientUserId = null
    }

    @After
    fun tearDown() = server.shutdown()

    /** Starts the SDK and answers "complete" or the message of the exception that it reports. */
    private fun initialize(licenseKey: String?): String? {
        // This gets a result only if the callback fires before initialize returns; a later
        // callback would leave null.
        var result: String? = null
        BlinkReceiptSurveysSdk.initialize(context, object : InitializeCallback {
            override fun onComplete() {
                result = "complete"
            }

            override fun onException(e: Throwable) {
                result = e.message
            }
        }, licenseKey)
        return result
    }

    @Test
    fun startingTheSdk() {
        // A thread-safe list, since the logger may be called off the test thread.
        val errors = CopyOnWriteArrayList<Throwable>()
        BlinkReceiptSurveysSdk.logger = object : Logger {
            override fun d(message: String) = Unit
            override fun e(throwable: Throwable) {
                errors += throwable
            }
        }
        BlinkReceiptSurveysSdk.debug = true
        assertEquals("complete", initialize("key"))
        // The license check is reported later through the logger, and LicenseResponse.success() is
        // always false, so the looper is pumped until that error arrives.
        runMainLooperUntil { errors.isNotEmpty() }
        assertEquals("License call failed!", errors[0].message)
        // Null and blank keys go to onException while no manifest meta-data is set.
        assertEquals("license key can not be null or empty!", initialize(null))
        assertEquals("license key can not be null or empty!", initialize(" "))

        // The manifest's meta-data fills only what code left null.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("com.microblink.LicenseKey", "manifest-key")
                putString("com.microblink.ClientUserId", "manifest-user")
            }
        // A null key now falls back to the meta-data key, and the user id, null since setUp, falls
        // back to the meta-data user.
        assertEquals("complete", initialize(null))
        assertEquals("manifest-key", BlinkReceiptSurveysSdk.licenseKey)
        assertEquals("manifest-user", BlinkReceiptSurveysSdk.clientUserId)
        BlinkReceiptSurveysSdk.clientUserId = "code-user"
        // Values set in code win over the meta-data on a later initialize.
        initialize("code-key")
        assertEquals("code-key", BlinkReceiptSurveysSdk.licenseKey)
        assertEquals("code-user", BlinkReceiptSurveysSdk.clientUserId)
    }

    @Test
    fun versionNameAndCodeAnswerTheirOwnStrings() {
        assertEquals(context.getString(R.string.surveys_version_name), BlinkReceiptSurveysSdk.versionName(context))
        assertEquals(context.getString(R.string.surveys_version_code), BlinkReceiptSurveysSdk.versionCode(context))
    }

    @Test
    fun fetchingSendsTheUserAndTheFlagAndParsesTheSurveys() {
        server.enqueue(MockResponse().setBody("""[{"id":7,"questions":[{"id":70,"answers":[{"id":700}]}]}]"""))
        server.enqueue(MockResponse().setBody("[]"))
        BlinkReceiptSurveysSdk.clientUserId = "user 1"
        val survey = runBlocking { SurveyClient.fetchSurveys(true) }!!.single()
        // The space in "user 1" is sent as %20, and true is sent as 1.
        assertEquals("/api/v2/surveys?user_id=user%201&is_triggered_by_purchase_event=1", server.takeRequest().path)
        assertEquals(7, survey.serverId())
        // Every parameter has a default, so SurveyAnswer has a no-arg constructor that Gson calls,
        // and the missing nextQuestionIndex keeps -1.
        assertEquals(-1, survey.questions()!![0].answers()!![0].nextQuestionIndex())

        BlinkReceiptSurveysSdk.clientUserId = null
        assertEquals(emptyList<Survey>(), runBlocking { SurveyClient.fetchSurveys(false) })
        // With no user, the user_id parameter is left out, and "[]" parses to an empty list rather
        // than null.
        assertEquals("/api/v2/surveys?is_triggered_by_purchase_event=0", server.takeRequest().path)
    }

    /**
     * The id and the index are both index, and each answer's id and nextQuestionIndex are both its
     * target.
     */
    private fun question(index: Int, vararg targets: Int, last: Boolean = false) = SurveyQuestion(
        index, index, last, SurveyQuestionType.MULTIPLE_CHOICE, targets.map { SurveyAnswer(it, it) }
    )

    @Test
    fun walkingFollowsTheSelectedAnswers() {
        assertNull(SurveyClient(Survey(1, emptyList())).next())
        // Question 0 leads to 4, nowhere or 3; question 1 has no answers; question 3 is the last.
        val questions = listOf(question(0, 4, -1, 3), question(1), question(2, 9), question(3, last = true), question(4, -1))
        val client = SurveyClient(Survey(2, questions))
        assertSame(questions[0], client.next())
        // The last target other than -1 wins.
        client.record(questions[0], SurveyResponse(listOf(0, 1, 2)))
        // Answers 0, 1 and 2 give targets 4, -1 and 3, so the walk goes to 3.
        assertSame(questions[3], client.next())
        // Recording question 0 again replaces its choice: targets 4 and -1 now give 4.
        client.record(questions[0], SurveyResponse(listOf(0, 1)))
        assertSame(questions[4], client.next())
        // No target leads to the next index; past the end, the survey ends.
        client.record(questions[1], SurveyResponse(freeText = "text"))
        assertSame(questions[2], client.next())
        client.record(questions[4], SurveyResponse(listOf(0)))
        // Question 4's answer targets -1, so the walk goes to index 5, past the five questions.
        assertNull(client.next())
        client.record(questions[2], SurveyResponse(listOf(0)))
        // Target 9 is out of range too, yet over() stays false until the question marked last is
        // recorded.
        assertNull(client.next())
        assertFalse(client.over())
        client.record(questions[3], SurveyResponse(emptyList()))
        assertTrue(client.over())
        assertNull(client.next())
    }

    @Test
    fun submittingPostsTheAnswersAndRetriesOnAServerError() {
        startWorkManager(context)
        initialize("key")
        BlinkReceiptSurveysSdk.clientUserId = "user-1"
        val choice = SurveyQuestion(70, 0, false, SurveyQuestionType.MULTIPLE_CHOICE, listOf(SurveyAnswer(700), SurveyAnswer(701)))
        val text = SurveyQuestion(71, 1, true, SurveyQuestionType.FREE_TEXT)
        val work = WorkManager.getInstance(context)
        for (status in listOf(200, 500)) {
            server.enqueue(MockResponse().setResponseCode(status))
            SurveyClient(Survey(7, listOf(choice, text))).apply {
                // Selection index 1 is the second answer, so answerIds holds that answer's id,
                // 701.
                record(choice, SurveyResponse(listOf(1)))
                record(text, SurveyResponse(freeText = "Fine"))
                submit()
            }
            var info: WorkInfo? = null
            runMainLooperUntil {
                info = work.getWorkInfosByTag(SubmitSurveyWorker::class.java.name).get().singleOrNull()
                // The wait ends once the single job tagged with the worker's class name has run
                // and is no longer RUNNING.
                info?.let { it.runAttemptCount > 0 && it.state != WorkInfo.State.RUNNING } == true
            }
            val request = server.takeRequest(10, TimeUnit.SECONDS)!!
            assertEquals("POST /api/v2/surveys/answers", "${request.method} ${request.path}")
            // Gson leaves out null fields, so each question carries only answerIds or only
            // response.
            assertEquals(
                """{"survey":{"clientUserId":"user-1","surveyId":7,"questions":[{"id":70,"answerIds":[701]},{"id":71,"response":"Fine"}]}}""",
                request.body.readUtf8()
            )
            // A server error leaves the work waiting for its retry.
            assertEquals(if (status == 200) WorkInfo.State.SUCCEEDED else WorkInfo.State.ENQUEUED, info!!.state)
            // Drops the finished job so that the next pass's singleOrNull sees only its own job.
            work.pruneWork().result.get()
        }
    }
}
