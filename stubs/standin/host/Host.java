package standin.host;

import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.AbstractControlPointAction;
import com.ec.eccore.controller.event.EventResponse;
import com.ec.eccore.controller.event.TaskDetailRecord;
import com.ec.eccore.controller.event.TaskRecord;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.download.IDownloadContent;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.upload.IFileUploader;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Principal;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

import standin.db.OracleDriver;

/**
 * Stand-in for the host's front controller: runs one entry class of the project for one request,
 * the way the framework calls it, and prints what it returns.
 * <p>
 * <code>java standin.host.Host KIND CLASS [key=value ...]</code>, or
 * <code>java standin.host.Host sql FILE</code> to run an SQL script (statements ending with a
 * semicolon at the end of a line) on the database.
 * <ul>
 * <li>KIND: <code>action</code> (init, execute), <code>controlpoint</code> (init, executeAction),
 * <code>model</code> (init, toDocument), <code>transformer</code> (transform of the document),
 * <code>download</code> (init, content, cleanup), <code>upload</code> (init, canLoad, upload).</li>
 * <li>key=value: the request parameters (a download's parameter map, an upload's
 * REQUEST_PROPERTIES, a transformer's arguments), except <code>doc=FILE</code> (the event or
 * screen document), <code>conf=FILE</code> (the action's or model's configuration element, with
 * its &lt;arg&gt; children), <code>view=ID</code> (the view id), <code>in=FILE</code> (the file
 * to upload), <code>out=FILE</code> (where a download goes; default standard output, and then
 * its headers go to standard error) and, with a control point, <code>action=CLASS</code> (the
 * event's business action, run after it on the same event unless it answered status 2).</li>
 * </ul>
 * The class is called with the host connection from ConnectionFactory, which is committed
 * afterwards, or rolled back when the call throws (exit code 1).
 */
public class Host {

	private static final List<String> OPTIONS = Arrays.asList("doc", "conf", "view", "in", "out", "action");

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java standin.host.Host action|controlpoint|model|transformer|download|upload"
					+ " CLASS [key=value ...] [doc=FILE] [conf=FILE] [view=ID] [in=FILE] [out=FILE] [action=CLASS]\n"
					+ "       java standin.host.Host sql FILE");
			System.exit(2);
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		Map<String, String> options = new LinkedHashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			String key = eq < 0 ? args[i] : args[i].substring(0, eq);
			(OPTIONS.contains(key) ? options : params).put(key, eq < 0 ? "" : args[i].substring(eq + 1));
		}
		Object target = args[0].equals("sql") ? args[1] : Class.forName(args[1]).getDeclaredConstructor().newInstance();
		Connection conn = ConnectionFactory.getConnection();
		conn.setAutoCommit(false);
		try {
			run(args[0], target, params, options, conn);
			conn.commit();
		}
		catch (Throwable t) {
			conn.rollback();
			t.printStackTrace();
			System.exit(1);
		}
		finally {
			conn.close();
		}
		System.exit(0);
	}

	private static void run(String kind, Object target, Map<String, String> params, Map<String, String> options,
			Connection conn) throws Exception {
		PrintStream out = System.out;
		switch (kind) {
		case "sql":
			OracleDriver.runScript(conn, new String(Files.readAllBytes(Paths.get((String) target)), StandardCharsets.UTF_8));
			out.println("loaded " + target);
			break;
		case "action":
			((AbstractBusinessAction) target).init(userEvent(params, options));
			print((EventResponse) ((AbstractBusinessAction) target).execute(conn));
			break;
		case "controlpoint":
			UserEvent userEvent = userEvent(params, options);
			((AbstractControlPointAction) target).init(userEvent);
			EventResponse checked = ((AbstractControlPointAction) target).executeAction(conn);
			print(checked);
			if (options.containsKey("action") && checked.getStatusCode() != 2) {
				AbstractBusinessAction action = (AbstractBusinessAction) Class.forName(options.get("action"))
						.getDeclaredConstructor().newInstance();
				action.init(userEvent);
				print((EventResponse) action.execute(conn));
			}
			break;
		case "model":
			((AbstractWebModel) target).init(viewEvent(params, options));
			out.println(XMLFormatHelper.toXml(((DocumentModel) target).toDocument()));
			break;
		case "transformer":
			ViewEvent event = viewEvent(params, options);
			out.println(XMLFormatHelper.toXml(
					((IDocumentTransformer) target).transform(event.getDocument(), params, event)));
			break;
		case "download":
			download((IDownloadContent) target, params, options.get("out"));
			break;
		case "upload":
			IFileUploader uploader = (IFileUploader) target;
			uploader.init(viewEvent(params, options));
			boolean canLoad = uploader.canLoad();
			out.println("canLoad: " + canLoad);
			if (canLoad) {
				try (InputStream in = new FileInputStream(options.get("in"))) {
					uploader.upload(in);
				}
			}
			out.println("bytes: " + uploader.getByteCount());
			out.println("summary: " + uploader.getSummary());
			break;
		default:
			throw new IllegalArgumentException("Unknown kind " + kind);
		}
	}

	private static UserEvent userEvent(Map<String, String> params, Map<String, String> options) throws Exception {
		UserEvent event = new UserEvent();
		event.getParmeters().putAll(params);
		String user = ECSessionContext.getUserId();
		event.setUserPrincipal((Principal) () -> user);
		if (options.containsKey("doc"))
			event.setDocument(read(options.get("doc")));
		if (options.containsKey("conf"))
			event.setConfiguration(read(options.get("conf")).getRootElement());
		return event;
	}

	private static ViewEvent viewEvent(Map<String, String> params, Map<String, String> options) throws Exception {
		ViewEvent event = new ViewEvent(options.get("view"));
		Properties properties = new Properties();
		for (Map.Entry<String, String> param : params.entrySet()) {
			event.setParameter(param.getKey(), param.getValue());
			properties.setProperty(param.getKey(), param.getValue());
		}
		event.setDataValueObject("REQUEST_PROPERTIES", properties);
		if (options.containsKey("doc"))
			event.setDocument(read(options.get("doc")));
		if (options.containsKey("conf"))
			event.setConfiguration(read(options.get("conf")).getRootElement());
		return event;
	}

	private static Document read(String file) throws Exception {
		return new SAXReader().read(file);
	}

	private static void print(EventResponse response) {
		System.out.println("status: " + response.getStatusCode());
		System.out.println("text: " + response.getText());
		for (Map.Entry<String, Object> attribute : response.getAttributes().entrySet()) {
			Object value = attribute.getValue();
			System.out.println("attribute " + attribute.getKey() + ": " + (value instanceof List ? "" : value));
			if (value instanceof List)
				for (Object task : (List<?>) value)
					if (task instanceof TaskRecord) {
						TaskRecord record = (TaskRecord) task;
						System.out.println("  task " + record.getTaskType() + ": " + record.getTaskDescription());
						for (TaskDetailRecord detail : record.getTaskDetailRecords())
							System.out.println("    " + detail.getClassName() + " " + detail.getRecordID() + ": "
									+ detail.getDetailDescription());
					}
					else
						System.out.println("  " + task);
		}
	}

	/**
	 * Headers, then the content: written by a streaming download, else copied from its stream
	 * (asked for first, as a download may name its file only then); cleanup in any case.
	 */
	private static void download(IDownloadContent download, Map<String, String> params, String file) throws Exception {
		PrintStream info = file == null ? System.err : System.out;
		OutputStream out = file == null ? System.out : new FileOutputStream(file);
		try {
			download.init(params);
			InputStream in = download instanceof IStreamingDownloadContent ? null : download.getInputStream();
			info.println("Content-Type: " + download.getContentType());
			info.println("Content-Disposition: " + download.getContentDisposition());
			info.println("Cache-Control: " + download.getCacheControl());
			if (download instanceof IStreamingDownloadContent)
				((IStreamingDownloadContent) download).writeContent(out);
			else if (in != null)
				in.transferTo(out);
			out.flush();
			if (file != null)
				info.println("written to " + file);
		}
		finally {
			download.cleanup();
			if (file != null)
				out.close();
		}
	}
}
