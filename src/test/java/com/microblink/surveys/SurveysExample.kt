/*
 * Runs the SDK end to end as an app would: a local SurveyServer serves surveys from a JSON file
 * and ServiceGenerator is pointed at it. The SDK then starts, fetches surveys for user-1, answers
 * the first one question by question and submits it. The upload runs through WorkManager, so the
 * test pumps the main looper until the server has the post.
 */
package com.microblink.surveys

import com.microblink.core.InitializeCallback
import com.microblink.core.Logger
import com.microblink.core.SurveyQuestionType
import com.microblink.core.SurveyResponse
import com.microblink.core.internal.services.ServiceGenerator
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import survey.server.SurveyServer

/**
 * An app's use of the SDK against the surveys server stand-in: mvn test -Dtest=SurveysExample
 */
@RunWith(RobolectricTestRunner::class)
class SurveysExample {
    @Test
    fun run() {
        val server = SurveyServer(File("stubs/survey/server/surveys.json")).start()
        // This is set before any request, so every call is sent to the local server, including the
        // absolute answers URL.
        System.setProperty(ServiceGenerator.SERVER, server.url)
        val context = RuntimeEnvironment.getApplication()
        startWorkManager(context)

        BlinkReceiptSurveysSdk.logger = object : Logger {
            override fun d(message: String) = println("sdk: $message")
            override fun e(throwable: Throwable) = println("sdk: $throwable")
        }
        BlinkReceiptSurveysSdk.debug = true
        BlinkReceiptSurveysSdk.clientUserId = "user-1"
        BlinkReceiptSurveysSdk.initialize(context, object : InitializeCallback {
            override fun onComplete() = println("sdk started")
            override fun onException(e: Throwable) = println("sdk not started: ${e.message}")
        }, "example-license-key")

        val surveys = runBlocking { SurveyClient.fetchSurveys(false) }.orEmpty()
        println("surveys for user-1: ${surveys.map { it.serverId() }}")
        val client = SurveyClient(surveys.first())
        while (!client.over()) {
            // next() can give null before over() is true, as when an answer leads past the last
            // index.
            val question = client.next() ?: break
            val response = if (question.type() == SurveyQuestionType.MULTIPLE_CHOICE) {
                // This always picks the first answer by its index, whatever that answer's id.
                SurveyResponse(answersSelected = listOf(0))
            } else {
                SurveyResponse(freeText = "Quick and easy")
            }
            println("question ${question.serverId()}: ${response.answersSelected() ?: response.freeText()}")
            client.record(question, response)
        }
        client.submit()
        runMainLooperUntil { server.received.isNotEmpty() }
        server.stop()
    }
}
