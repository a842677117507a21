/*
 * Stand-in for the Oracle server's SQL dialect: rewrites the Oracle-only constructs the project's
 * statements use into SQL that H2 (MODE=Oracle) runs with the same result. Hierarchical queries
 * (START WITH ... CONNECT BY [x =] PRIOR y, on one table or on a join) become recursive common
 * table expressions, outer joins written with (+) become LEFT JOIN ... ON, and TRUNC(column,
 * 'format') becomes DATE_TRUNC. Other statements pass unchanged.
 */
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleSql {

	/**
	 * A rewritten statement. params[i] is the caller's 1-based index of bind marker i+1 of sql;
	 * null when the markers kept their order.
	 */
	static final class Rewritten {
		final String sql;
		final int[] params;

		Rewritten(String sql, int[] params) {
			this.sql = sql;
			this.params = params;
		}
	}

	private static final char TAG = '\uE000';
	private static final String ID = "[\\w$#]+";
	private static final Pattern TRUNC = Pattern.compile("(?i)\\btrunc\\s*\\(\\s*([^(),']+?)\\s*,\\s*'(\\w+)'\\s*\\)");
	private static final Pattern PRIOR = Pattern.compile("(?i)\\bprior\\s+(?:(" + ID + ")\\s*\\.\\s*)?(" + ID + ")");
	private static final Pattern OUTER_MARK = Pattern.compile("(" + ID + ")\\s*\\.\\s*" + ID + "\\s*\\(\\+\\)");
	private static final Pattern JOIN_PRED = Pattern.compile("^\\s*(" + ID + ")\\s*\\.\\s*" + ID + "\\s*=\\s*(" + ID + ")\\s*\\.\\s*" + ID + "\\s*$");
	private static final Pattern ITEM = Pattern.compile("^\\s*(" + ID + ")(?:\\s+(" + ID + "))?\\s*$");
	private static final Pattern BLOCK_END = Pattern.compile("\\border\\s+by\\b");

	private OracleSql() {
	}

	static Rewritten rewrite(String sql, Connection raw) throws SQLException {
		String low = sql.toLowerCase();
		if (!low.contains("connect by") && !low.contains("(+)") && !low.contains("trunc(")) {
			return new Rewritten(sql, null);
		}
		String s = tagParams(stripComments(sql));
		s = truncDates(s);
		while (mask(s).contains("(+)")) {
			s = outerJoin(s);
		}
		List<String> ctes = new ArrayList<String>();
		while (find(mask(s), "\\bconnect\\s+by\\b", 0) >= 0) {
			s = connectBy(s, ctes, raw);
		}
		if (!ctes.isEmpty()) {
			s = "WITH RECURSIVE " + String.join(", ", ctes) + "\n" + s;
		}
		return untag(s);
	}

	/** Blanks the contents of string literals and lowers the rest, keeping every position. */
	private static String mask(String s) {
		StringBuilder b = new StringBuilder(s.toLowerCase());
		boolean inLit = false;
		for (int i = 0; i < b.length(); i++) {
			if (b.charAt(i) == '\'') {
				inLit = !inLit;
			} else if (inLit) {
				b.setCharAt(i, ' ');
			}
		}
		return b.toString();
	}

	private static String stripComments(String s) {
		StringBuilder b = new StringBuilder();
		boolean inLit = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				inLit = !inLit;
			} else if (!inLit && s.startsWith("--", i)) {
				int e = s.indexOf('\n', i);
				i = (e < 0 ? s.length() : e) - 1;
				continue;
			}
			b.append(c);
		}
		return b.toString();
	}

	/** Numbers the bind markers, so they can be followed through the rewrite. */
	private static String tagParams(String s) {
		StringBuilder b = new StringBuilder();
		boolean inLit = false;
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				inLit = !inLit;
			}
			if (c == '?' && !inLit) {
				b.append(TAG).append(++n).append(TAG);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	private static Rewritten untag(String s) {
		StringBuilder b = new StringBuilder();
		List<Integer> order = new ArrayList<Integer>();
		boolean moved = false;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == TAG) {
				int e = s.indexOf(TAG, i + 1);
				int n = Integer.parseInt(s.substring(i + 1, e));
				moved |= n != order.size() + 1;
				order.add(n);
				b.append('?');
				i = e;
			} else {
				b.append(s.charAt(i));
			}
		}
		int[] params = new int[order.size()];
		for (int i = 0; i < params.length; i++) {
			params[i] = order.get(i);
		}
		return new Rewritten(b.toString(), moved ? params : null);
	}

	private static int[] depths(String m) {
		int[] d = new int[m.length() + 1];
		for (int i = 0; i < m.length(); i++) {
			char c = m.charAt(i);
			d[i + 1] = d[i] + (c == '(' ? 1 : c == ')' ? -1 : 0);
		}
		return d;
	}

	private static int find(String m, String regex, int from) {
		Matcher x = Pattern.compile(regex).matcher(m);
		return x.find(from) ? x.start() : -1;
	}

	/** First match of regex at or after from, at paren depth d, before limit; -1 if none. */
	private static int findAt(String m, int[] dep, String regex, int from, int limit, int d) {
		Matcher x = Pattern.compile(regex).matcher(m);
		while (x.find(from) && x.start() < limit) {
			if (dep[x.start()] == d) {
				return x.start();
			}
			from = x.start() + 1;
		}
		return -1;
	}

	/** Start of the SELECT whose clause holds position p. */
	private static int blockStart(String m, int[] dep, int p) {
		for (int i = p - 1; i >= 0 && dep[i] >= dep[p]; i--) {
			if (dep[i] == dep[p] && m.startsWith("select", i) && (i == 0 || !Character.isLetterOrDigit(m.charAt(i - 1)))
					&& !Character.isLetterOrDigit(m.charAt(i + 6))) {
				return i;
			}
		}
		throw new IllegalArgumentException("No SELECT found for the clause at " + p);
	}

	/** End of the SELECT block holding position p: its closing paren, its ORDER BY or the end. */
	private static int blockEnd(String m, int[] dep, int p) {
		Matcher x = BLOCK_END.matcher(m);
		int kw = x.find(p) ? x.start() : -1;
		for (int i = p; i < m.length(); i++) {
			if (dep[i] == dep[p] && (m.charAt(i) == ')' || i == kw)) {
				return i;
			}
			if (i == kw) {
				kw = x.find() ? x.start() : -1;
			}
		}
		return m.length();
	}

	/** Splits at top-level occurrences of regex (commas, ANDs), on the original text. */
	private static List<String> split(String s, String regex) {
		String m = mask(s);
		int[] dep = depths(m);
		List<String> parts = new ArrayList<String>();
		Matcher x = Pattern.compile(regex).matcher(m);
		int last = 0;
		while (x.find()) {
			if (dep[x.start()] == 0) {
				parts.add(s.substring(last, x.start()));
				last = x.end();
			}
		}
		parts.add(s.substring(last));
		return parts;
	}

	/** FROM items as {name, alias}; the alias is the name when none is given. */
	private static List<String[]> items(String fromList) {
		List<String[]> items = new ArrayList<String[]>();
		for (String part : split(fromList, ",")) {
			Matcher x = ITEM.matcher(part);
			if (!x.matches()) {
				throw new IllegalArgumentException("Unsupported FROM item: " + part.trim());
			}
			items.add(new String[] { x.group(1), x.group(2) != null ? x.group(2) : x.group(1) });
		}
		return items;
	}

	private static String truncDates(String s) {
		Map<String, String> units = new LinkedHashMap<String, String>();
		for (String f : "YYYY YEAR SYYYY YYY YY Y".split(" ")) {
			units.put(f, "YEAR");
		}
		for (String f : "MM MON MONTH RM".split(" ")) {
			units.put(f, "MONTH");
		}
		for (String f : "DD DDD J".split(" ")) {
			units.put(f, "DAY");
		}
		for (String f : "HH HH12 HH24".split(" ")) {
			units.put(f, "HOUR");
		}
		units.put("Q", "QUARTER");
		units.put("MI", "MINUTE");
		Matcher x = TRUNC.matcher(s);
		StringBuffer b = new StringBuffer();
		while (x.find()) {
			String unit = units.get(x.group(2).toUpperCase());
			String repl = unit == null ? x.group() : "DATE_TRUNC('" + unit + "', " + x.group(1) + ")";
			x.appendReplacement(b, Matcher.quoteReplacement(repl));
		}
		x.appendTail(b);
		return b.toString();
	}

	/**
	 * Rewrites the query block holding the first (+): tables marked with (+) become LEFT JOINs
	 * whose ON holds their marked conditions; the other tables are CROSS JOINed in front.
	 */
	private static String outerJoin(String s) {
		String m = mask(s);
		int[] dep = depths(m);
		int p = m.indexOf("(+)");
		int start = blockStart(m, dep, p);
		int end = blockEnd(m, dep, p);
		int d = dep[p];
		int from = findAt(m, dep, "\\bfrom\\b", start, end, d);
		int where = findAt(m, dep, "\\bwhere\\b", from, end, d);
		Map<String, List<String>> on = new LinkedHashMap<String, List<String>>();
		List<String> rest = new ArrayList<String>();
		for (String cond : split(s.substring(where + 5, end), "\\band\\b")) {
			Matcher x = OUTER_MARK.matcher(cond);
			if (x.find()) {
				String alias = x.group(1).toUpperCase();
				if (!on.containsKey(alias)) {
					on.put(alias, new ArrayList<String>());
				}
				on.get(alias).add(cond.replace("(+)", "").trim());
			} else {
				rest.add(cond.trim());
			}
		}
		StringBuilder inner = new StringBuilder();
		StringBuilder outer = new StringBuilder();
		for (String[] item : items(s.substring(from + 4, where))) {
			List<String> conds = on.get(item[1].toUpperCase());
			if (conds == null) {
				inner.append(inner.length() > 0 ? " CROSS JOIN " : "").append(item[0]).append(' ').append(item[1]);
			} else {
				outer.append(" LEFT JOIN ").append(item[0]).append(' ').append(item[1]).append(" ON ").append(String.join(" AND ", conds));
			}
		}
		String clause = "FROM " + inner + outer + (rest.isEmpty() ? "" : " WHERE " + String.join(" AND ", rest)) + " ";
		return s.substring(0, from) + clause + s.substring(end);
	}

	/**
	 * Rewrites the query block holding the first CONNECT BY. The recursive CTE walks the joined
	 * rows of the FROM items (joined by the WHERE's join predicates, as Oracle joins before it
	 * connects): START WITH picks the roots, CONNECT BY with PRIOR columns read from the parent row
	 * picks the children. The block then selects the FROM items' rows matched to the CTE's rows,
	 * once per row of the hierarchy, and applies the whole WHERE clause, as Oracle filters after
	 * it connects.
	 */
	private static String connectBy(String s, List<String> ctes, Connection raw) throws SQLException {
		String m = mask(s);
		int[] dep = depths(m);
		int sw = find(m, "\\bstart\\s+with\\b", 0);
		int start = blockStart(m, dep, sw);
		int end = blockEnd(m, dep, sw);
		int d = dep[sw];
		int from = findAt(m, dep, "\\bfrom\\b", start, sw, d);
		int where = findAt(m, dep, "\\bwhere\\b", from, sw, d);
		Matcher cbm = Pattern.compile("\\bconnect\\s+by\\b").matcher(m);
		cbm.find(sw);
		String select = s.substring(start + 6, from);
		String fromList = s.substring(from + 4, where < 0 ? sw : where);
		String whereText = where < 0 ? null : s.substring(where + 5, sw);
		String startWith = s.substring(m.indexOf("with", sw) + 4, cbm.start());
		String connect = s.substring(cbm.end(), end);

		String cte = "CONNECT_BY_" + (ctes.size() + 1);
		List<String[]> items = items(fromList);
		List<String> cteCols = new ArrayList<String>();
		List<String> itemCols = new ArrayList<String>();
		List<String> pairs = new ArrayList<String>();
		Map<String, Integer> itemByAlias = new LinkedHashMap<String, Integer>();
		List<List<String>> colsByItem = new ArrayList<List<String>>();
		for (int i = 0; i < items.size(); i++) {
			String[] item = items.get(i);
			itemByAlias.put(item[1].toUpperCase(), i);
			List<String> cols = Packages.columns(raw, item[0]);
			colsByItem.add(cols);
			for (String col : cols) {
				cteCols.add("P" + i + "_" + col);
				itemCols.add(item[1] + "." + col);
				pairs.add(item[1] + "." + col + " IS NOT DISTINCT FROM " + cte + ".P" + i + "_" + col);
			}
		}
		List<String> joins = new ArrayList<String>();
		if (whereText != null) {
			for (String cond : split(whereText, "\\band\\b")) {
				Matcher x = JOIN_PRED.matcher(cond);
				if (x.matches() && !x.group(1).equalsIgnoreCase(x.group(2)) && itemByAlias.containsKey(x.group(1).toUpperCase())
						&& itemByAlias.containsKey(x.group(2).toUpperCase())) {
					joins.add(cond.trim() + " AND ");
				}
			}
		}
		Matcher x = PRIOR.matcher(connect);
		StringBuffer parentCond = new StringBuffer();
		while (x.find()) {
			String col = x.group(2).toUpperCase();
			Integer i = x.group(1) != null ? itemByAlias.get(x.group(1).toUpperCase()) : null;
			for (int j = 0; i == null && j < colsByItem.size(); j++) {
				i = colsByItem.get(j).contains(col) ? j : null;
			}
			x.appendReplacement(parentCond, Matcher.quoteReplacement(cte + ".P" + i + "_" + col));
		}
		x.appendTail(parentCond);
		String joined = String.join("", joins);
		String cols = String.join(", ", itemCols);
		ctes.add(cte + "(" + String.join(", ", cteCols) + ") AS (SELECT " + cols + " FROM " + fromList + " WHERE " + joined + "("
				+ startWith + ") UNION ALL SELECT " + cols + " FROM " + fromList + ", " + cte + " WHERE " + joined + "(" + parentCond + "))");

		if (select.trim().equals("*")) {
			List<String> all = new ArrayList<String>();
			for (String[] item : items) {
				all.add(item[1] + ".*");
			}
			select = " " + String.join(", ", all) + " ";
		}
		String block = "SELECT" + select + "FROM " + fromList + ", " + cte + " WHERE " + String.join(" AND ", pairs)
				+ (whereText == null ? "" : " AND (" + whereText + ")") + " ";
		return s.substring(0, start) + block + s.substring(end);
	}
}
