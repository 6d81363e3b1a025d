package com.ralralio.api;

/**
 * What a request hands its listener: HttpError is type 1, SurveyQuestionData type 2.
 */
public interface MacrosenseData {
	public int getType();
}
