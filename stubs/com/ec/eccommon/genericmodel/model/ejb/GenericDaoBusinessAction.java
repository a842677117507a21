package com.ec.eccommon.genericmodel.model.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOEcdbMaster;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

/**
 * Stand-in for the vendor framework class of the same name: the generic save of a screen
 * document. The table is the class named by /data/class/@name; its attributes and key relations
 * come from the class metadata tables. Each /data/object is written by its status: "create"
 * inserts it (its CLOB columns empty, for the caller to fill in), "delete" deletes it by its keys, otherwise the properties with status "modify" or
 * "create" are updated by the keys. Dates are ISO text (yyyy-mm-ddThh24:mi:ss).
 */
public class GenericDaoBusinessAction extends AbstractBusinessAction {

	/**
	 * The event's document.
	 */
	protected Document eventDoc;

	/**
	 * The screen state the event comes from: the event parameter STATE_ID.
	 */
	protected String stateId;

	/**
	 * One attribute (or key relation) of a class, as the screen document names it.
	 */
	public static class ClassProperty {
		public String name;
		public String column;
		public String dataType;
		public boolean key;
		public boolean clob;
	}

	public void init(UserEvent ue) throws UnableToMakeBusinessAction {
		super.init(ue);
		this.eventDoc = ue.getDocument();
		this.stateId = ue.getParameter("STATE_ID");
	}

	/**
	 * Writes the objects of the event document. A database failure gives status 2 and its message.
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		try {
			Element classElm = (Element) DAOEcdbMaster.dataClassXPath.selectSingleNode(eventDoc);
			String className = classElm == null ? null : classElm.attributeValue("name");
			List<ClassProperty> props = readClassProperties(conn, className);
			int count = 0;
			for (Iterator it = eventDoc.selectNodes("/data/object").iterator(); it.hasNext();) {
				if (save(conn, className, props, (Element) it.next())) {
					count++;
				}
			}
			response.setText(count + " object(s) saved");
		} catch (Exception e) {
			log.error("Generic save failed", e);
			response.setStatusCode(2);
			response.setText(e.getMessage());
		}
		return response;
	}

	private boolean save(Connection conn, String table, List<ClassProperty> props, Element obj) throws SQLException {
		String status = obj.attributeValue("status");
		List<ClassProperty> set = new ArrayList<ClassProperty>();
		List<ClassProperty> keys = new ArrayList<ClassProperty>();
		for (ClassProperty p : props) {
			Element pe = (Element) obj.selectSingleNode("property[@name='" + p.name + "']");
			if (p.key) {
				keys.add(p);
			}
			if (p.clob && "create".equals(status)) {
				set.add(p);
			}
			if (pe == null || p.clob) {
				continue;
			}
			String ps = pe.attributeValue("status");
			if ("create".equals(status) || (!p.key && ("modify".equals(ps) || "create".equals(ps)))) {
				set.add(p);
			}
		}
		StringBuilder sql = new StringBuilder();
		List<ClassProperty> binds = new ArrayList<ClassProperty>();
		if ("create".equals(status)) {
			StringBuilder values = new StringBuilder();
			for (ClassProperty p : set) {
				sql.append(sql.length() == 0 ? "" : ", ").append(p.column);
				values.append(values.length() == 0 ? "" : ", ").append(placeholder(p));
			}
			sql.insert(0, "INSERT INTO " + table + " (").append(") VALUES (").append(values).append(")");
			binds.addAll(set);
		} else {
			if ("delete".equals(status)) {
				sql.append("DELETE FROM ").append(table);
			} else if (!set.isEmpty()) {
				for (ClassProperty p : set) {
					sql.append(sql.length() == 0 ? "UPDATE " + table + " SET " : ", ").append(p.column).append(" = ").append(placeholder(p));
				}
				binds.addAll(set);
			} else {
				return false;
			}
			sql.append(" WHERE 1 = 1");
			for (ClassProperty p : keys) {
				sql.append(" AND ").append(p.column).append(" = ").append(placeholder(p));
			}
			binds.addAll(keys);
		}
		PreparedStatement ps = conn.prepareStatement(sql.toString());
		try {
			for (int i = 0; i < binds.size(); i++) {
				if (binds.get(i).clob) {
					ps.setClob(i + 1, conn.createClob());
					continue;
				}
				Element pe = (Element) obj.selectSingleNode("property[@name='" + binds.get(i).name + "']");
				String v = pe == null ? null : pe.attributeValue("datavalue");
				ps.setString(i + 1, v == null || v.length() == 0 ? null : v);
			}
			ps.executeUpdate();
		} finally {
			ConnectionFactory.cleanUp(ps, null);
		}
		return true;
	}

	private static String placeholder(ClassProperty p) {
		return "DATE".equals(p.dataType) ? "to_date(?,'yyyy-mm-dd\"T\"hh24:mi:ss')" : "?";
	}

	/**
	 * Reads the attributes and key relations of a class in presentation order. The class name is
	 * also the table name, so it must be a plain SQL name.
	 */
	public static List<ClassProperty> readClassProperties(Connection conn, String className) throws SQLException {
		if (!TextResourceHelper.isValidSqlObjectName(className)) {
			throw new SQLException("Invalid class name: " + TextResourceHelper.removeCRLF(className));
		}
		String sql = "select attribute_name, column_name, data_type, is_key, description from ("
				+ " select a.class_name, a.attribute_name, adb.db_sql_syntax as column_name, a.data_type, a.is_key,"
				+ " a.description, a.disabled_ind, ap.sort_order"
				+ " from class_attribute a join class_attr_db_mapping adb"
				+ " on adb.class_name = a.class_name and adb.attribute_name = a.attribute_name"
				+ " left join class_attr_presentation ap on ap.class_name = a.class_name and ap.attribute_name = a.attribute_name"
				+ " union all"
				+ " select r.to_class_name, r.role_name || '_ID', rdb.db_sql_syntax, 'STRING', r.is_key, null, r.disabled_ind, rdb.sort_order"
				+ " from class_relation r join class_rel_db_mapping rdb on rdb.from_class_name = r.from_class_name"
				+ " and rdb.to_class_name = r.to_class_name and rdb.role_name = r.role_name"
				+ ") where class_name = ? and nvl(disabled_ind, 'N') <> 'Y' order by sort_order, attribute_name";
		List<ClassProperty> props = new ArrayList<ClassProperty>();
		PreparedStatement ps = conn.prepareStatement(sql);
		ResultSet rs = null;
		try {
			ps.setString(1, className);
			rs = ps.executeQuery();
			while (rs.next()) {
				ClassProperty p = new ClassProperty();
				p.name = rs.getString(1);
				p.column = rs.getString(2);
				p.dataType = rs.getString(3);
				p.key = "Y".equals(rs.getString(4));
				p.clob = "CLOB".equals(rs.getString(5));
				if (!TextResourceHelper.isValidSqlObjectName(p.column)) {
					throw new SQLException("Invalid column name for " + className + "." + p.name);
				}
				props.add(p);
			}
		} finally {
			ConnectionFactory.cleanUp(ps, rs);
		}
		return props;
	}
}
