package com.taltanex.bus.common;

/**
 * Outcome of a service call: error with its message, or the data that came back.
 */
public class Result {
	public boolean error;
	public String message;
	public Object data;
}
