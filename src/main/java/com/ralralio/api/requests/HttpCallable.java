/*
 * Describes one HTTP call to the service: the implementer builds the request, turns the response
 * body into a data object, and carries a listener for the result.
 */
package com.ralralio.api.requests;

import com.ralralio.api.MacrosenseData;
import com.ralralio.api.MacrosenseDataListener;

import java.io.InputStream;

import org.apache.http.client.methods.HttpUriRequest;

public interface HttpCallable {
	String FORMAT_CSV = "csv";
	String FORMAT_JSON = "json";
	String FORMAT_PLIST = "plist";
	String FORMAT_TSV = "tsv";
	String FORMAT_XML = "xml";

	public abstract HttpUriRequest createHttpRequest();

	public abstract MacrosenseData handleData(final InputStream response);

	public abstract MacrosenseDataListener getListener();

	public abstract void setListener(MacrosenseDataListener listener);
}
