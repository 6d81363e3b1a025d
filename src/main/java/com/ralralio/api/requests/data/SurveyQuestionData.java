/*
 * Report data holding the given list of question strings as a reference; when no listener is set,
 * HttpThread logs type 2 as unknown data.
 */
package com.ralralio.api.requests.data;

import com.ralralio.api.MacrosenseData;

import java.util.List;

public class SurveyQuestionData implements MacrosenseData {

  List<String> questions;
  
  public SurveyQuestionData(final List<String> questions) {
    this.questions = questions;
  }
  
  public List<String> getData() {
    return questions;
  }

  @Override
  public int getType() {
    return 2;
  }

}
