/*
 * Steps through one survey question by question, then submits the answers. Callers alternate
 * record and next. record pushes each answered question onto a history stack and keeps its
 * response in a map. next picks the following question from the last recorded one and its selected
 * answers, and over reports whether that question is marked last. submit turns the map into an
 * upload payload on a background coroutine and hands it to SurveyUploader.
 */
package com.microblink.surveys

import com.microblink.core.Survey
import com.microblink.core.SurveyQuestion
import com.microblink.core.SurveyQuestionType
import com.microblink.core.SurveyResponse
import com.microblink.surveys.internal.AnsweredSurvey
import com.microblink.surveys.internal.AnsweredSurveyBody
import com.microblink.surveys.internal.AnsweredSurveyQuestion
import java.util.Stack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import survey.network.SurveyAnswerFormatter
import survey.network.SurveyFetcher
import survey.network.SurveyUploader

class SurveyClient(val survey: Survey) {
    /**
     * The top of the stack is the most recently recorded question; next and over read only that
     * entry.
     */
    private val questionHistory = Stack<SurveyQuestion>()
    /**
     * Keyed by question, so recording the same question twice keeps only the latest response,
     * while the history gains another entry.
     */
    private val surveyAnswerKey = mutableMapOf<SurveyQuestion, SurveyResponse>()
    private val answerFormatter = SurveyAnswerFormatter()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    private val uploader = SurveyUploader()

    fun record(question: SurveyQuestion, response: SurveyResponse) {
        questionHistory.push(question)
        surveyAnswerKey[question] = response
    }

    /**
     * Returns the first question before anything is recorded. Returns null when the survey has no
     * questions, when the last recorded question is marked last, or when the computed index is
     * past the end.
     */
    fun next(): SurveyQuestion? {
        val questions = survey.questions()?.takeIf { it.isNotEmpty() } ?: return null

        val questionIndex = if (questionHistory.isEmpty()) {
            0
        } else {
            val lastQuestion = questionHistory.peek()
            if (lastQuestion.lastQuestion()) -1 else {
                var nextQuestion = -1
                val lastResponse = surveyAnswerKey[lastQuestion]
                // Each selected answer may name a branch target, and a later selection overrides
                // an earlier one; -1 means no branch. For example, selections 0 and 2 pointing to
                // 4 and -1 lead to question 4. With no target, the last question's index plus one
                // is used, so index 3 leads to 4.
                lastResponse?.answersSelected()?.let { answersSelected ->
                    answersSelected.forEach { selectedIndex ->
                        val number =
                            lastQuestion.answers()?.get(selectedIndex)?.nextQuestionIndex()
                        number?.let {
                            if (number != -1) {
                                nextQuestion = number
                            }
                        }
                    }
                }
                if (nextQuestion == -1) lastQuestion.myIndex() + 1 else nextQuestion
            }
        }

        return if (questionIndex == -1 || questionIndex >= questions.size) null else questions[questionIndex]
    }

    fun over(): Boolean {
        return questionHistory.isNotEmpty() && questionHistory.peek().lastQuestion()
    }

    fun submit() {
        // Runs on Dispatchers.Default, so submit returns before the payload is built or queued.
        scope.launch {
            val questionsData =
                surveyAnswerKey.map { (question, surveyResponse) ->
                    if (question.type() == SurveyQuestionType.MULTIPLE_CHOICE) {
                        val answers =
                            surveyResponse.answersSelected()?.map { index -> question.answers()?.get(index)?.serverId() }
                        AnsweredSurveyQuestion(
                            id = question.serverId(),
                            answerIds = answers
                        )
                    } else {
                        AnsweredSurveyQuestion(
                            id = question.serverId(),
                            response = surveyResponse.freeText()
                        )
                    }
                }
            val answeredSurvey = AnsweredSurvey(
                AnsweredSurveyBody(
                    clientUserId = BlinkReceiptSurveysSdk.clientUserId ?: "",
                    surveyId = survey.serverId(),
                    questions = questionsData
                )
            )
            uploader.enqueueSubmission(answeredSurvey)
        }
    }

    companion object {
        /**
         * Fetches the surveys for [BlinkReceiptSurveysSdk.clientUserId]. With [shouldCheckForPaywall],
         * the server is told that a purchase event triggered the fetch.
         */
        @JvmStatic
        suspend fun fetchSurveys(shouldCheckForPaywall: Boolean): List<Survey>? =
            SurveyFetcher.fetchSurveys(BlinkReceiptSurveysSdk.clientUserId, shouldCheckForPaywall)
    }
}
