// Stand-in for the core SDK's survey model, as the surveys server sends it in JSON and Gson reads it.
package com.microblink.core

class Survey(private val id: Int = 0, private val questions: List<SurveyQuestion>? = null) {
    fun serverId() = id
    fun questions() = questions
}

class SurveyQuestion(
    private val id: Int = 0,
    private val myIndex: Int = 0,
    private val lastQuestion: Boolean = false,
    private val type: SurveyQuestionType? = null,
    private val answers: List<SurveyAnswer>? = null
) {
    fun serverId() = id
    fun myIndex() = myIndex
    fun lastQuestion() = lastQuestion
    fun type() = type
    fun answers() = answers
}

/**
 * [nextQuestionIndex] is the index of the question that this answer leads to, -1 for none.
 */
class SurveyAnswer(private val id: Int = 0, private val nextQuestionIndex: Int = -1) {
    fun serverId() = id
    fun nextQuestionIndex() = nextQuestionIndex
}

enum class SurveyQuestionType { MULTIPLE_CHOICE, FREE_TEXT }

/**
 * What the user chose or wrote: indexes into the question's answers, or free text.
 */
class SurveyResponse(private val answersSelected: List<Int>? = null, private val freeText: String? = null) {
    fun answersSelected() = answersSelected
    fun freeText() = freeText
}
