package com.ec.eccore.util.transform;

import java.util.Map;

import org.dom4j.Document;

import com.ec.eccore.controller.event.ViewEvent;

/**
 * Stand-in for the vendor framework interface of the same name: changes a screen document after
 * the model produced it. The arguments are the configured ones, name to String.
 */
public interface IDocumentTransformer {

	Document transform(Document doc, Map parameters, ViewEvent ev) throws TransformerException;
}
