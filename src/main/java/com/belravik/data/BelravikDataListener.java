package com.belravik.data;

import java.util.List;

/**
 * Receives DataQueryBot's answers on the main thread.
 */
public interface BelravikDataListener {
	public void onNewData(List<Data> data);
}
