/*
 * Models an answer upload for Gson: a wrapper whose one field, survey, holds the body.
 */
package com.microblink.surveys.internal

/**
 * The body that uploads one user's answers to a survey.
 */
internal class AnsweredSurvey(val survey: AnsweredSurveyBody)

/**
 * Gson uses these property names as JSON keys.
 */
internal class AnsweredSurveyBody(
    val clientUserId: String,
    val surveyId: Int,
    val questions: List<AnsweredSurveyQuestion>
)

/**
 * A multiple-choice question carries the ids of the answers chosen, a free-text one the [response].
 */
internal class AnsweredSurveyQuestion(
    val id: Int,
    val answerIds: List<Int?>? = null,
    val response: String? = null
)
