/*
 * An Aspose Workbook subclass whose only addition is that loading the class first installs the
 * Aspose license from a classpath resource and logs the library version and the license expiry
 * date. Each constructor passes its arguments straight to the matching Workbook constructor and
 * adds nothing.
 */
package com.ec.frmw.bs.xls.common;

import com.aspose.cells.CellsHelper;
import com.aspose.cells.License;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.Workbook;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class LicensedWorkbook extends Workbook {
	static Logger log = Logger.getLogger(LicensedWorkbook.class);

    static {
        String licenseFileName = "/Aspose.Total.Java.lic";
        try {
            License license = new License();
            license.setLicense(LicensedWorkbook.class.getResourceAsStream(licenseFileName));
            log.info("Aspose version: " + CellsHelper.getVersion());
        	log.info("Expiry date (has to be after the date of the verion of the library)  : " + License.getSubscriptionExpireDate());
            log.info("Aspose license file " + licenseFileName + " successfully loaded.");
        } catch (Exception e) {
        	log.error("Failed to load Aspose license file. " + licenseFileName, e);
        }

    }

    public LicensedWorkbook() {
        super();
    }

    public LicensedWorkbook(InputStream inputStream, LoadOptions loadOptions) throws Exception {
        super(inputStream, loadOptions);
    }

    public LicensedWorkbook(InputStream inputStream) throws Exception {
        super(inputStream);
    }

    public LicensedWorkbook(int fileFormatType) {
        super(fileFormatType);
    }

    public LicensedWorkbook(String str, LoadOptions loadOptions) throws Exception {
        super(str, loadOptions);
    }

    public LicensedWorkbook(String str) throws Exception {
        super(str);
    }

}
