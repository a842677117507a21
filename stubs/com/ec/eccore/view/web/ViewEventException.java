package com.ec.eccore.view.web;

/**
 * Stand-in for the vendor framework exception of the same name: a web model could not render its
 * document.
 */
public class ViewEventException extends Exception {

	private static final long serialVersionUID = 1L;

	public ViewEventException(String message, Throwable cause) {
		super(message, cause);
	}
}
