/*
 * Bundles a callable with its report so that a single Message obj carries both to
 * MacrosenseDataHandler, which needs the callable to reach its listener.
 */
package com.ralralio.api.requests.data;

import com.ralralio.api.requests.HttpCallable;
import com.ralralio.api.requests.ResponseReport;

public class HttpCallableData {

  public final ResponseReport report;
  public final HttpCallable httpCallable;
  
  public HttpCallableData(HttpCallable httpCallable, ResponseReport report) {
    this.report = report;
    this.httpCallable = httpCallable;
  }
}
