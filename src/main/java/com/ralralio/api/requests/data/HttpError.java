/*
 * Error result holding the request URI and a status text such as "404 Not Found"; type 1 is what
 * HttpThread checks before it casts to this class.
 */
package com.ralralio.api.requests.data;

import com.ralralio.api.MacrosenseData;

public class HttpError implements MacrosenseData {

  private String uri;
  private String error;
  
  public HttpError(final String uri, final String error) {
    this.uri = uri;
    this.error = error;
  }

  public String getUri() {
    return uri;
  }

  public String getError() {
    return error;
  }
  
  @Override
  public int getType() {
    return 1;
  }
}
