package com.ec.eccore.util.download;

/**
 * Stand-in for the vendor framework exception of the same name: a download could not be prepared
 * or written.
 */
public class DownloadContentException extends Exception {

	private static final long serialVersionUID = 1L;

	public DownloadContentException(String message) {
		super(message);
	}

	public DownloadContentException(String message, Throwable cause) {
		super(message, cause);
	}

	public DownloadContentException(Throwable cause) {
		super(cause);
	}
}
