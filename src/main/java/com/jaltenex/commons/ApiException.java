package com.jaltenex.commons;

/**
 * This is a exception that easy for controller to display error message in end-user
 * user interface.
 */
public class ApiException extends Exception{
	private static final long serialVersionUID = 1L;

	public ApiException() {
		super();
	}

	public ApiException(String error) {
		super(error);
	}
}
