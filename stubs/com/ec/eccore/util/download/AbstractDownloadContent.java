package com.ec.eccore.util.download;

/**
 * Stand-in for the vendor framework class of the same name: a download with default headers and
 * nothing to clean up.
 */
public abstract class AbstractDownloadContent implements IDownloadContent {

	public String getContentType() throws DownloadContentException {
		return "application/octet-stream";
	}

	public String getCacheControl() throws DownloadContentException {
		return "max-age=0";
	}

	public void cleanup() {
	}
}
