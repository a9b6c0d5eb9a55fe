/*
 * Declares SurveyAnswerFormatter, a class without members or constructor parameters.
 */
package survey.network

internal class SurveyAnswerFormatter
