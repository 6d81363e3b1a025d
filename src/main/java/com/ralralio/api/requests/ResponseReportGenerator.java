/*
 * Turns an HttpResponse into a ResponseReport by status code. A 200 hands the body stream to the
 * callable's handleData, 201 and 204 carry no data, a 400 becomes an HttpError holding the status
 * and body text, and any other code gives an HttpError with the status alone. The stream is closed
 * after the switch, so parsing must finish inside handleData.
 */
package com.ralralio.api.requests;

import android.util.Log;

import com.ralralio.api.MacrosenseData;
import com.ralralio.api.requests.data.HttpError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class ResponseReportGenerator {

  public static ResponseReport generateReport(final HttpResponse response, final HttpCallable httpCallable, final String uri) {

    final StatusLine status = response.getStatusLine();
    final HttpEntity entity = response.getEntity();
    InputStream isJson = null;
    MacrosenseData data = null;
    try {
      // A failure here is logged and leaves isJson null, so the 200 branch gets null and the 400
      // text ends in "null".
      // A 204 answer has no entity.
      isJson = entity != null ? entity.getContent() : null;
    } catch (IllegalStateException e) {
      Log.e("macrosense.api", "Error: ", e);
    } catch (IOException e) {
      Log.e("macrosense.api", "Error: ", e);
    }

    // Example: a 404 with reason "Not Found" falls to default and gives the error "404 Not Found"
    // for the URI that HttpThread passed in.
    switch (status.getStatusCode()) {
    case HttpStatus.SC_OK:
      data = httpCallable.handleData(isJson);
      break;

    case HttpStatus.SC_CREATED:
      break;

    case HttpStatus.SC_NO_CONTENT:
      break;

    case HttpStatus.SC_BAD_REQUEST:
      data = new HttpError(uri,
          status.getStatusCode()
              + " " + status.getReasonPhrase()
              + ": " + getStringFromInputStream(isJson));
      break;

    default:
      data = new HttpError(uri, status.getStatusCode() + " " + status.getReasonPhrase());
      break;
    }

    try {
      // Runs after the switch because consuming earlier would drain the stream that handleData or
      // the 400 branch reads.
      if (entity != null) entity.consumeContent();
    } catch (IOException e) {
      Log.e("macrosense.api", "Error: ", e);
    }

    if (isJson != null) {
      try {
        isJson.close();
      } catch (IOException e) {
        Log.e("macrosense.api", "Error: ", e);
      }
    }
    return new ResponseReport(response, data);
  }

  /**
   * Reads the whole stream as text and always closes it; returns null for a null stream or a read
   * failure. Each line gets a "\n", so "a\r\nb" comes back as "a\nb\n".
   */
  private static String getStringFromInputStream(InputStream is) {
    BufferedReader br = null;
    String input;
    if (is == null) {
      return null;
    }
    try {
      br = new BufferedReader(new InputStreamReader(is), 8 * 1024);
      StringBuilder sb = new StringBuilder();
      while ((input = br.readLine()) != null) {
        sb.append(input + "\n");
      }
      return sb.toString();
    } catch (IOException e) {
      Log.e("macrosense.api", "Error:", e);
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        Log.e("macrosense.api", "Error:", e);
      }
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          Log.e("macrosense.api", "Error:", e);
        }
      }
    }
    return null;
  }

}
