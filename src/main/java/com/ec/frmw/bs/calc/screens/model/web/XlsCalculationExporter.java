/*
 * Streams a calculation's stored Excel template as a download and passes it through
 * XLSWorkbookExporter on the way out. init removes parameter prefixes, fixes the file name, class
 * and blob function, and creates the BlobDownloader, so it must run before the other methods.
 * writeContent loads the blob into a LicensedWorkbook, runs the exporter with a MappingFactory and
 * saves the result to the output. When ERROR_HANDLING is TRUE, failures in init or when opening
 * the blob become a plain-text error body instead of exceptions. Without a downloader,
 * writeContent copies whatever getInputStream returns.
 */
package com.ec.frmw.bs.calc.screens.model.web;

import com.aspose.cells.Workbook;
import com.ec.eccore.util.download.BlobDownloader;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IStreamingDownloadContent;
import com.ec.frmw.bs.calc.xls.MappingFactory;
import com.ec.frmw.bs.xls.common.LicensedWorkbook;
import com.ec.frmw.bs.xls.common.WorkbookException;
import com.ec.frmw.bs.xls.engine.XLSWorkbookExporter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.log4j.Logger;

public class XlsCalculationExporter implements IStreamingDownloadContent {
    private Logger log = Logger.getLogger(getClass());
    /**
     * Holds the request parameters after prefix removal, plus the keys that init adds.
     */
    private Map<String, String> parameters = null;
    private BlobDownloader downloader = null;
    /**
     * Set from the ERROR_HANDLING parameter, compared case-insensitively with "TRUE".
     */
    private boolean handleErrors = false;
    /**
     * Holds the text served as the download body when init or getInputStream fails in
     * error-handling mode.
     */
    private String errorMessage = null;

    @Override
    public void writeContent(OutputStream os) throws DownloadContentException {
        log.debug("writeContent starting");
        InputStream is = null;
        // downloader is null only after a failed init in error-handling mode, or if init was never
        // called.
        if (downloader != null) {
            Workbook workbook = null;
            XLSWorkbookExporter exporter = new XLSWorkbookExporter();
            String summary = null;

            try {
                is = getInputStream();

                try {
                    workbook = new LicensedWorkbook(is);
                } catch (Exception e) {
                    throw new DownloadContentException("Exception ocurred during Excel calculation download. ", e);
                }

                exporter.transform(workbook, new MappingFactory());
                summary = exporter.getSummary();

                try {
                    workbook.save(os, 5);
                } catch (Exception e) {
                    throw new DownloadContentException("Exception ocurred during Excel calculation download. ", e);
                }
            } catch (WorkbookException e) {
                throw new DownloadContentException("Exception ocurred during Excel calculation download. ", e);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    throw new DownloadContentException("Exception ocurred during Excel calculation download. ", e);
                }
            }

            log.debug("Excel calculation successfully downloaded with the following summary: " + summary);
        } else {
            is = getInputStream();

            int nextByte = -1;

            try {
                while ((nextByte = is.read()) != -1) {
                    os.write(nextByte);
                }
            } catch (IOException e) {
                throw new DownloadContentException("Exception ocurred during Excel calculation download. ", e);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                } catch (IOException e) {
                    throw new DownloadContentException("Exception ocurred during Excel calculation download. ", e);
                }
            }
        }

        log.debug("writeContent done");
    }


    @Override
    public void cleanup() {
        if (downloader != null)
            downloader.cleanup();
    }

    @Override
    public String getCacheControl() throws DownloadContentException {
        if (downloader != null)
            return downloader.getCacheControl();
        else {
            if (!handleErrors) {
                throw new DownloadContentException("ERROR: Operation not supported for selected Excel calculation.");
            }

            return "max-age=0";
        }
    }

    @Override
    public String getContentDisposition() throws DownloadContentException {
        // Returns null whenever there is no downloader, whatever the error-handling mode.
        if (downloader != null)
            return downloader.getContentDisposition();
        else
            return null;
    }


    @Override
    public String getContentType() throws DownloadContentException {
        if (downloader != null)
            return downloader.getContentType();
        else {
            if (!handleErrors) {
                throw new DownloadContentException("ERROR: Operation not supported for selected Excel calculation.");
            }

            // text/plain matches the error message bytes served in place of the workbook.
            return "text/plain";
        }
    }


    @Override
    public InputStream getInputStream() throws DownloadContentException {
        log.debug("getInputStream starting");

        // Without error handling, failures propagate to the caller. With it, they are turned into
        // a readable body.
        if (!handleErrors) {
            if (downloader == null) {
                throw new DownloadContentException("ERROR: Operation not supported for selected Excel calculation.");
            } else
                return downloader.getInputStream();
        } else {
            if (downloader == null) {
                return new ByteArrayInputStream(errorMessage.getBytes());
            }

            try {
                return downloader.getInputStream();
            } catch (DownloadContentException e) {
                log.error("Exception ocurred: ", e);
                // A failure at this stage replaces errorMessage with the bare exception message,
                // with no prefix, and serves that text.
                errorMessage = e.getMessage();

                log.debug("getInputStream done");
                return new ByteArrayInputStream(errorMessage.getBytes());
            }
        }
    }

    @Override
    public void init(Map parameterMap) throws DownloadContentException {
        log.debug("init starting");
        // Prefixes are removed first so that the later lookups and puts use plain keys such as
        // OBJECT_ID.
        parameters = com.ec.eccore.util.download.BlobDownloader.removeParameterPrefixes(parameterMap);

        String errorHandling = parameters.get("ERROR_HANDLING");
        handleErrors = "TRUE".equalsIgnoreCase(errorHandling);

        String objectID = parameters.get("OBJECT_ID");
        parameters.put("HTTP_RESPONSE_FILENAME_EXTENSION", "xls");
        // The file name is the lower-cased object id with the xls extension, or "calculation" when
        // OBJECT_ID is absent.
        parameters.put("HTTP_RESPONSE_FILENAME", objectID == null ? "calculation" : objectID.toLowerCase());
        parameters.put("CLASS_NAME", "CALCULATION");
        // The downloader uses this expression to fetch the template blob for the row's object_id
        // and daytime.
        parameters.put("BLOB_FUNCTION", "ec_calculation_version.xls_template(object_id, daytime)");

        downloader = new BlobDownloader();

        if (!handleErrors)
            downloader.init(parameters);
        else {
            try {
                downloader.init(parameters);
            } catch (DownloadContentException e) {
                errorMessage = "ERROR: Operation failed with the following exception: " + e.getMessage();
                log.error(errorMessage);
                // Clearing downloader sends writeContent, getInputStream and the header methods
                // down their error paths.
                downloader = null;
            }
        }

        log.debug("init done");
    }
}
