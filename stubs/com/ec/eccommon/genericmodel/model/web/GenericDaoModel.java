package com.ec.eccommon.genericmodel.model.web;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.ec.eccommon.genericmodel.model.ejb.GenericDaoBusinessAction;
import com.ec.eccommon.genericmodel.model.ejb.GenericDaoBusinessAction.ClassProperty;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.view.web.ViewEventException;

/**
 * Stand-in for the vendor framework class of the same name: the generic screen model. It reads
 * the rows of the class named by the view parameter CLASS_NAME (the class name is the table name)
 * into a screen document:
 * &lt;data&gt;&lt;class name&gt;&lt;property name datatype [iskey]/&gt;...&lt;/class&gt;
 * &lt;object name&gt;&lt;id&gt;key values&lt;/id&gt;&lt;property name datavalue/&gt;...&lt;/object&gt;...&lt;/data&gt;.
 * Other view parameters named like an attribute filter the rows. Dates are ISO text; CLOB
 * attributes get a property without a value.
 */
public class GenericDaoModel extends AbstractWebModel implements DocumentModel {

	public Document toDocument() throws ViewEventException {
		ViewEvent viewEvent = getViewEvent();
		String className = viewEvent.getParameter("CLASS_NAME");
		Document doc = DocumentHelper.createDocument();
		Element data = doc.addElement("data");
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionFactory.getConnection();
			List<ClassProperty> props = GenericDaoBusinessAction.readClassProperties(conn, className);
			Element classElm = data.addElement("class").addAttribute("name", className);
			StringBuilder cols = new StringBuilder();
			StringBuilder where = new StringBuilder(" WHERE 1 = 1");
			List<String> binds = new ArrayList<String>();
			for (ClassProperty p : props) {
				Element pe = classElm.addElement("property").addAttribute("name", p.name).addAttribute("datatype", p.dataType);
				if (p.key) {
					pe.addAttribute("iskey", "true");
				}
				boolean date = "DATE".equals(p.dataType);
				cols.append(cols.length() == 0 ? "" : ", ")
						.append(p.clob ? "null" : date ? "to_char(" + p.column + ",'yyyy-mm-dd\"T\"hh24:mi:ss')" : p.column);
				String filter = viewEvent.getParameter(p.name);
				if (filter != null) {
					where.append(" AND ").append(p.column).append(date ? " = to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')" : " = ?");
					binds.add(filter);
				}
			}
			if (props.isEmpty()) {
				return doc;
			}
			ps = conn.prepareStatement("SELECT " + cols + " FROM " + className + where);
			for (int i = 0; i < binds.size(); i++) {
				ps.setString(i + 1, binds.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				Element obj = data.addElement("object").addAttribute("name", className);
				Element id = obj.addElement("id");
				StringBuilder idText = new StringBuilder();
				for (int i = 0; i < props.size(); i++) {
					Element pe = obj.addElement("property").addAttribute("name", props.get(i).name);
					String value = rs.getString(i + 1);
					if (value != null) {
						pe.addAttribute("datavalue", value);
					}
					if (props.get(i).key) {
						idText.append(idText.length() == 0 ? "" : "|").append(value);
					}
				}
				id.setText(idText.toString());
			}
		} catch (Exception e) {
			throw new ViewEventException("Could not read class " + className + ": " + e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(conn, ps, rs);
		}
		return doc;
	}
}
