package com.ralralio.api;

import com.ralralio.api.requests.ResponseReport;

/**
 * Receives a request's report on the thread that put the request.
 */
public interface MacrosenseDataListener {
	public void onMacrosenseData(ResponseReport report);
}
