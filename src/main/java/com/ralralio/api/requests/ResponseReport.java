/*
 * Pairs the raw response with the data parsed from it. Data is null for 201, 204, or a 200 whose
 * handleData returned null, and isSuccess is true in exactly those cases.
 */
package com.ralralio.api.requests;

import com.ralralio.api.MacrosenseData;

import org.apache.http.HttpResponse;

public final class ResponseReport {

  private final HttpResponse response;
  private MacrosenseData data;
  
  protected ResponseReport(final HttpResponse response, final MacrosenseData data) {
    this.response = response;
    this.data = data;
  }

  public final boolean isSuccess() {
    return data == null;
  }

  public final MacrosenseData getData() {
    return data;
  }

  protected final HttpResponse getResponse() {
    return response;
  }
  

}
