package com.ralralio.api;

import java.util.List;

/**
 * Named request parameters, listed in the order in which they were first set.
 */
public interface ParameterContainer {
	public void set(String name, String value);

	public String get(String name);

	public List<String> getAvailableParameterList();
}
