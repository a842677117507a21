package com.ec.eccore.util.upload;

import java.io.InputStream;
import java.rmi.RemoteException;

import com.ec.eccore.controller.event.ViewEvent;

/**
 * Stand-in for the vendor framework interface of the same name: takes a file uploaded from a
 * screen. The host calls init, then upload when canLoad is true, then reads the byte count and
 * summary.
 */
public interface IFileUploader {

	void init(ViewEvent viewEvent);

	boolean canLoad();

	Object upload(InputStream in) throws RemoteException;

	long getByteCount();

	String getSummary();
}
