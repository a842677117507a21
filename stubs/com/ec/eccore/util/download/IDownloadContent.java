package com.ec.eccore.util.download;

import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the vendor framework interface of the same name: content the host sends as a
 * download. The host calls init with the request parameters, reads the headers and the stream,
 * and calls cleanup at the end.
 */
public interface IDownloadContent {

	void init(Map parameters) throws DownloadContentException;

	String getContentType() throws DownloadContentException;

	String getContentDisposition() throws DownloadContentException;

	String getCacheControl() throws DownloadContentException;

	InputStream getInputStream() throws DownloadContentException;

	void cleanup();
}
