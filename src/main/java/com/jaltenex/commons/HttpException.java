package com.jaltenex.commons;

/**
 * an exception that will be thrown if response status code is not equals to 200 
 *
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException() {
		super();
	}

	public HttpException(String content) {
		super(content);
	}
}
