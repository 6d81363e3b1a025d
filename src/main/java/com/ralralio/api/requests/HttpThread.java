/*
 * Runs one HTTP call on its own thread and routes the result. A caller stores the callable with
 * put and then starts the thread. run passes the callable to processHttpCallable, which builds the
 * request, executes it through the shared client and turns the response into a ResponseReport. If
 * the callable has a listener, the report is posted to the Handler made in the constructor, so the
 * listener runs on that handler's thread; otherwise only error data is logged.
 */
package com.ralralio.api.requests;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralralio.api.requests.data.HttpCallableData;
import com.ralralio.api.requests.data.HttpError;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpThread extends Thread {

  /**
   * Shared by every instance; it is set in the constructor, so exceptions escaping run reach it.
   */
  private static final Thread.UncaughtExceptionHandler exceptionHandler = new AndroidUncaughtExceptionHandler();
      
  private HttpCallable httpCallable;
  
  private Handler messageHandler;
  
  public HttpThread() {
    // Handler() binds to the Looper of the thread that builds it, so HttpThread must be
    // constructed on a thread with a Looper, and listener callbacks run there.
    this.messageHandler = new MacrosenseDataHandler();
    setUncaughtExceptionHandler(exceptionHandler);
  }
  
  public void put(final HttpCallable httpCallable) {
    if(httpCallable == null)
      throw new NullPointerException("ApiCallable in HttpThread is null.");
    this.httpCallable = httpCallable;
  }
  
  @Override
  public void run() {
    // Without an earlier put the field is null, and the call fails inside the try, where the
    // exception is only logged.
    processHttpCallable(this.httpCallable);
  }
  
  protected synchronized void processHttpCallable(final HttpCallable httpCallable) {
    HttpUriRequest request = null;
    HttpResponse response = null;
    try {
      request = httpCallable.createHttpRequest();
      response = MacrosenseHttpClient.getInstance().execute(request);
      ResponseReport responseReport = ResponseReportGenerator.generateReport(response, httpCallable, request.getURI().toString());
      
      final HttpCallableData httpCallableData = new HttpCallableData(httpCallable, responseReport);
      if(httpCallable.getListener() != null) {
        messageHandler.sendMessage(Message.obtain(messageHandler, 0, httpCallableData));
      } 
      else if(responseReport.getData() != null) {
        // type 1 is HttpError
        if(responseReport.getData().getType() == 1) {
          final HttpError error = (HttpError) responseReport.getData();
          Log.d("macrosense.api", "Error (" + error.getUri() + "):\n" + error.getError());
        } else {
          Log.d("macrosense.api", "Unknown MacrosenseData. Datatype: " + responseReport.getData().getType());
        }
      }
      
    } catch (IOException ex) {
      Log.e("macrosense.api", "Error in " + getName() + " (Url: " + (request != null ? request.getURI() : null) + ")", ex);
    } catch (Exception e) {
      Log.e("macrosense.api", "Unkown exception in " + getName() + " (Url: " + (request != null ? request.getURI() : null) + ")", e);
    } finally {
      if(response != null && response.getEntity() != null) {
        try {
          response.getEntity().consumeContent();
        } catch (IOException e) {
          Log.e("macrosense.api", "Error: ", e);
        }
      }
      // The generator has normally consumed the entity already; this still releases the connection
      // when execute or report generation throws.
      if(request != null) {
        request.abort();
      }
    }
  }

  
}
