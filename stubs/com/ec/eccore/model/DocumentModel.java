package com.ec.eccore.model;

import org.dom4j.Document;

import com.ec.eccore.view.web.ViewEventException;

/**
 * Stand-in for the vendor framework interface of the same name: a web model that renders its data
 * as a dom4j document.
 */
public interface DocumentModel {

	Document toDocument() throws ViewEventException;
}
