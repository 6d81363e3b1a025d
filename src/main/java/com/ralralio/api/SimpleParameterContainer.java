/*
 * Backs ParameterContainer with a LinkedHashMap, which keeps names in the order they were first
 * set.
 */
package com.ralralio.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SimpleParameterContainer implements ParameterContainer {
	private final LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

	@Override
	public void set(String name, String value) {
		// Setting a name again replaces its value without moving it in the order.
		parameters.put(name, value);
	}

	@Override
	public String get(String name) {
		return parameters.get(name);
	}

	@Override
	public List<String> getAvailableParameterList() {
		// This is a new list, so a caller's changes do not reach the map.
		return new ArrayList<String>(parameters.keySet());
	}
}
