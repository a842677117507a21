package com.ec.frmw.bs.calc.engine.calculation.logger;

import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Messages are kept in insertion order and written in that order.
 */
public class UserMsgHelper {

	// class for holding a user-msg
	private class UserMsg {
		String sourceExecId;
		String level;
		String message;
		CalculationValue refObjectKey;
	}

	// list of user messages
	ArrayList<UserMsg> msgs = new ArrayList<UserMsg>();

	public UserMsgHelper() {
	}

	// logs a user message in the local list
	public void logMsg(String sourceExecId, String level, String msg, CalculationValue refObjectKey) {
		UserMsg m = new UserMsg();
		m.level = level;
		m.message = msg;
		m.sourceExecId = sourceExecId;
		m.refObjectKey = refObjectKey;
		msgs.add(m);
	}

	// returns the number of messages with given level
	public int getMessageCountForLevel(String level) {
		int cnt = 0;
		// A null level always counts zero, even if messages were logged with a null level.
		if (level == null) {
		} else {
			for (UserMsg m : msgs) {
				if (level.equals(m.level)) cnt++;
			}
		}
		return cnt;
	}

	// merge instance created by a descendant calculation
	public void mergeChildMsgs(UserMsgHelper childHelper) {
		// Child messages are appended after the parent's existing ones, so the parent's messages
		// come first in output.
		for (UserMsg cm : childHelper.msgs) {
			msgs.add(cm);
		}
	}

	// write to log manager
	public void writeToOutput(LogMgr mgr, String prefix) throws IOException {
		// With no messages, no user-msgs element is written at all.
		if (msgs.size() > 0) {
			mgr.write(prefix + "<user-msgs>\r\n");
			for (UserMsg m : msgs)
				mgr.write(getTag(mgr, prefix, m));
			mgr.write(prefix + "</user-msgs>\r\n");
		}
	}

	// write to log manager and summary
	public void writeToOutputAndSummary(LogMgr mgr, String prefix) throws IOException {
		if (msgs.size() > 0) {
			// Same output as writeToOutput, but passes true to every write call.
			mgr.write(prefix + "<user-msgs>\r\n", true);
			for (UserMsg m : msgs)
				mgr.write(getTag(mgr, prefix, m), true);
			mgr.write(prefix + "</user-msgs>\r\n", true);
		}
	}

	// write to writer
	public void writeTo(LogMgr mgr, Writer w, String prefix) throws IOException {
		if (msgs.size() > 0) {
			w.write(prefix + "<user-msgs>\r\n");
			for (UserMsg m : msgs)
				w.write(getTag(mgr, prefix, m));
			w.write(prefix + "</user-msgs>\r\n");
		}
	}

	// returns tag
	private String getTag(LogMgr mgr, String prefix, UserMsg m) {
		String tag = prefix + "\t<user-msg source=\"" + m.sourceExecId + "\" level=\"" + mgr.xmlEncode(m.level) + "\"";
		// The ref-key and ref-label attributes appear only when a reference key was given.
		if (m.refObjectKey != null) {
			tag += " ref-key=\"" + mgr.xmlEncode(m.refObjectKey) + "\"" + " ref-label=\"" + mgr.xmlEncode(mgr.keyToLabel(m.refObjectKey)) + "\"";
		}
		tag += ">" + mgr.xmlEncode(m.message) + "</user-msg>\r\n";
		return tag;
	}

}
