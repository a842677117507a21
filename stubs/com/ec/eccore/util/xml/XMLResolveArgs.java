package com.ec.eccore.util.xml;

import java.util.List;
import java.util.function.Function;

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
		return resolve(arg, ev::getParameter, context != null ? context : ev.getDocument());
	}

	public Object resolveArgumentValue(Element arg, ViewEvent ev) {
		return resolve(arg, ev::getParameter, ev.getDocument());
	}

	/**
	 * @param parameters the event's parameters by name
	 * @param node where an XPath expression is evaluated, or null
	 */
	private String resolve(Element arg, Function<String, String> parameters, Object node) {
		String expr = arg.attributeValue("value");
		if (expr == null) {
			expr = arg.getTextTrim();
		}
		if (expr == null || expr.length() == 0) {
			return null;
		}
		if ("const".equals(arg.attributeValue("type"))) {
			return expr;
		}
		if (expr.startsWith("$")) {
			return parameters.apply(expr.substring(1));
		}
		if (node == null) {
			return null;
		}
		Object result = DocumentHelper.createXPath(expr).evaluate(node);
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
