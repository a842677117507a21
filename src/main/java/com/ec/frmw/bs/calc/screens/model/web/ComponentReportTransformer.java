package com.ec.frmw.bs.calc.screens.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOEcdbMaster;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * This transformer applies the labels, units and format masks given in the
 * LABEL_x, UOM_x and FORMAT_x properties of the first object to the matching
 * VALUE_x class properties.
 * 
 */
public class ComponentReportTransformer implements IDocumentTransformer {
 
	/**
	 * Only the first object's properties drive the column settings. Later objects are ignored.
	 */
	private static final XPath firstObject = DocumentHelper.createXPath("/data/object[1]");
	
    /**
     * Sets label, unit and format mask of the report value columns.
     *
     * Non jdbc transformer, all inputs taken from document.
     *  
     */
    public Document transform(Document doc, Map parameters, ViewEvent ev) throws TransformerException {
    	// Precondition: a class element must exist whenever an object does, or the lookups below
    	// throw NullPointerException.
    	Element classElement = (Element) DAOEcdbMaster.dataClassXPath.selectSingleNode(doc);
    	Element objectElement = (Element) firstObject.selectSingleNode(doc);
    	if (objectElement != null ) {
    		Iterator<Element> it = objectElement.elementIterator("property");
    		while (it.hasNext()) {
    			Element property = it.next();
    			// Every property needs a name attribute, otherwise startsWith throws.
    			String name = property.attributeValue("name");
    			if (name.startsWith("LABEL_")) {
    				// get rest part, it is also last character of the string
    				char c = name.charAt(name.length()-1);
    				// Each LABEL_x, UOM_x and FORMAT_x needs a matching VALUE_x class property,
    				// otherwise this is null and the next call throws.
    				Element clasAttr = (Element) classElement.selectSingleNode("property[@name='VALUE_"+c+"']");
    				// label not null and not empty: show it, otherwise hide the column
    				String label = property.attributeValue("datavalue");
    				if (label != null && !label.equals("")) {
    					clasAttr.addAttribute("viewlabel", property.attributeValue("datavalue"));
    				} else {
    					clasAttr.addAttribute("viewhidden", "true");
    				}
    			} 
    			if (name.startsWith("UOM_")) {
    				// get rest part, it is also last character of the string
    				char c = name.charAt(name.length()-1);
    				Element clasAttr = (Element) classElement.selectSingleNode("property[@name='VALUE_"+c+"']");
    				clasAttr.addAttribute("dataunit", property.attributeValue("datavalue"));
    			}
    			if (name.startsWith("FORMAT_")) {
    				// get rest part, it is also last character of the string
    				char c = name.charAt(name.length()-1);
    				Element clasAttr = (Element) classElement.selectSingleNode("property[@name='VALUE_"+c+"']");
    				clasAttr.addAttribute("viewformatmask", property.attributeValue("datavalue"));
    			}
    		}
    	}
    	return doc;
    }
}
