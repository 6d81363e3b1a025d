/*
 * Delivers reports from HttpThread to listeners on this handler's thread. A message whose obj is
 * an HttpCallableData has its report passed to the callable's listener, and any other object type
 * is logged and dropped.
 */
package com.ralralio.api.requests;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralralio.api.requests.data.HttpCallableData;

class MacrosenseDataHandler extends Handler {

  @Override
  public void handleMessage(final Message msg) {
    if(msg.obj != null) { 
      try{
        final HttpCallableData httpCallableData = (HttpCallableData) msg.obj;
        httpCallableData.httpCallable.getListener().onMacrosenseData(httpCallableData.report);
      } catch(ClassCastException cce) {
        Log.e("macrosense.api", "MessageHandler received wrong object.", cce);
      }
      
    }
    
  }

}
