package com.ec.eccore.util.xml;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.ViewEvent;

/**
 * Stand-in for the vendor framework class of the same name: resolves the value of a configured
 * argument, &lt;arg name="..." value="EXPR" [type="const"]/&gt; (EXPR may also be the element
 * text). type="const": EXPR itself. EXPR starting with '$': the event parameter of that name.
 * Otherwise EXPR is an XPath evaluated on the context element (else the event document); the
 * value is the text of the first node found, or the string result. Nothing found: null.
 */
public class XMLResolveArgs {

	public Object resolveArgumentValue(Element arg, UserEvent ev, Element context) {
		String expr = expression(arg);
		if (expr == null) {
			return null;
		}
		if ("const".equals(arg.attributeValue("type"))) {
			return expr;
		}
		if (expr.startsWith("$")) {
			return ev == null ? null : ev.getParameter(expr.substring(1));
		}
		Object node = context;
		if (node == null && ev != null) {
			node = ev.getDocument();
		}
		return evaluate(expr, node);
	}

	public Object resolveArgumentValue(Element arg, ViewEvent ev) {
		String expr = expression(arg);
		if (expr == null) {
			return null;
		}
		if ("const".equals(arg.attributeValue("type"))) {
			return expr;
		}
		if (expr.startsWith("$")) {
			return ev == null ? null : ev.getParameter(expr.substring(1));
		}
		Document doc = ev == null ? null : ev.getDocument();
		return evaluate(expr, doc);
	}

	private String expression(Element arg) {
		String expr = arg.attributeValue("value");
		if (expr == null) {
			expr = arg.getTextTrim();
		}
		return expr == null || expr.length() == 0 ? null : expr;
	}

	private String evaluate(String xpath, Object node) {
		if (node == null) {
			return null;
		}
		Object result = DocumentHelper.createXPath(xpath).evaluate(node);
		if (result instanceof List) {
			List list = (List) result;
			result = list.isEmpty() ? null : list.get(0);
		}
		if (result instanceof Node) {
			return ((Node) result).getText();
		}
		return result == null ? null : result.toString();
	}
}
