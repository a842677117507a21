/*
 * Serves the stored detail log of one allocation job run as an XML attachment named calclog.xml,
 * cacheable for 120 seconds. init must run first, since it parses the RUN_NO parameter that
 * getInputStream then passes to an EJB found through JNDI. The returned stream either reads the
 * detail bytes through ZIPBlockInputStream together with their block index, or returns the bytes
 * unchanged.
 */
package com.ec.frmw.bs.calc.logger.web;

import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IDownloadContent;
import com.ec.eccore.util.io.ZIPBlockInputStream;
import com.ec.frmw.bs.calc.logger.layout.CalcLogHelperEJB;
import com.ec.frmw.bs.calc.logger.layout.entities.AllocJobLogEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This class is used to give access to the "allocation job log" archives.
 */
public class LogDownloader implements IDownloadContent {
	private static final Logger log = Logger.getLogger(LogDownloader.class);

	private long runNo;
	
	@Override
	public String getCacheControl() throws DownloadContentException {
		return "max-age=120"; // Cached for 2 minutes
	}
	
	@Override
	public String getContentType() throws DownloadContentException {
		return "text/xml";
	}

	@Override
	public String getContentDisposition() throws DownloadContentException {
		return "attachment; filename=calclog.xml";
	}

	@Override
	public void init(Map parameterMap) throws DownloadContentException {
		// Long.parseLong throws NumberFormatException when RUN_NO is missing or not a decimal
		// number.
		runNo = Long.parseLong((String)parameterMap.get("RUN_NO"));
	}

	@Override
	public InputStream getInputStream() throws DownloadContentException {
		CalcLogHelperEJB calcLogHelperEJB;
		
		try {
			// A failed lookup is logged and rethrown as DownloadContentException, so no stream is
			// produced.
			calcLogHelperEJB = (CalcLogHelperEJB)InitialContext.doLookup(CalcLogHelperEJB.JNDI_APP_NAME);
		} catch (NamingException e) {
			log.error("Error looking up " + CalcLogHelperEJB.JNDI_APP_NAME, e);
			throw new DownloadContentException(e);
		}
		
		AllocJobLogEntity allocJobLogEntity = calcLogHelperEJB.loadAllocJobLog( runNo);
		byte[] detailBinanry = allocJobLogEntity.getDetailBinaryLog();
		byte[] detailLog = allocJobLogEntity.getDetailLogBlockIndex();
		InputStream inStream;
		
		// With a block index the log is read block-wise, otherwise as is
		if(detailLog != null && detailLog.length != 0) {
			try {
				inStream = new ZIPBlockInputStream(new ByteArrayInputStream(detailBinanry), new ByteArrayInputStream(detailLog), 0L);
			} catch (IOException e) {
				log.error("Error reading blob", e);
				throw new DownloadContentException(e);
			}
		} else {
			inStream = new ByteArrayInputStream(detailBinanry);
		}
				
		return inStream;
	}

	@Override
	public void cleanup() {
		// Nothing to do
	}
}
