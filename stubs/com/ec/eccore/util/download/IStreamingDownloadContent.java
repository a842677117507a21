package com.ec.eccore.util.download;

import java.io.OutputStream;

/**
 * Stand-in for the vendor framework interface of the same name: a download that writes itself to
 * the response stream instead of handing out an input stream.
 */
public interface IStreamingDownloadContent extends IDownloadContent {

	void writeContent(OutputStream out) throws DownloadContentException;
}
