/*
 * Turns rows of a mapping worksheet into typed mapping objects. createMapping reads a row's
 * trimmed mapping-type and disabled cells and builds the matching nested class, or a
 * ResolvedValueMapping for "CONSTANT". Each nested class hands the sheet and row to a
 * common-package base constructor. Most of them also pass two boolean flags. Overridden validate
 * methods return an error message, or null when the row is acceptable, and some delegate to the
 * base check. Disabled rows, blank rows and rows typed "X" yield null, while any other unknown
 * type yields an InvalidMapping.
 */
package com.ec.frmw.bs.calc.xls;

import com.aspose.cells.Row;
import com.aspose.cells.Worksheet;
import com.ec.frmw.bs.xls.common.AttributeMappingBase;
import com.ec.frmw.bs.xls.common.IMapping;
import com.ec.frmw.bs.xls.common.IMappingFactory;
import com.ec.frmw.bs.xls.common.MappingBase;
import com.ec.frmw.bs.xls.common.MultiKeyMappingBase;
import com.ec.frmw.bs.xls.common.ParameterMappingBase;
import com.ec.frmw.bs.xls.common.PropertyMappingBase;
import com.ec.frmw.bs.xls.common.ResolvedValueMapping;
import com.ec.frmw.bs.xls.common.SetMappingBase;

import java.util.Arrays;

/**
 * Implementation of MappingFactory for Aspose.
 */
public class MappingFactory implements IMappingFactory {

    /**
     * Parameter mapping implementation for Aspose.
     */
    public static class ParameterMapping extends ParameterMappingBase {
        /**
         * createMapping compares this value against the trimmed mapping-type cell with equals, so
         * the match is exact and case-sensitive: "parameter" would fall through to InvalidMapping.
         */
        public static final String MAPPING_TYPE = "PARAMETER";

        private ParameterMapping(Worksheet mappingSheet, Row row) {
            // Passes false, false, as AttributeMapping, IteratorMapping, TemporaryMapping and
            // InvalidMapping do; ReadMapping passes true, false, while ResponseMapping,
            // WriteMapping and the message mappings pass false, true.
            super(mappingSheet, row, false, false);
        }
    }

    /**
     * Attribute mapping implementation for Aspose.
     */
    public static class AttributeMapping extends PropertyMappingBase {
        public static final String MAPPING_TYPE = "ATTRIBUTE";

        /**
         * Both fields are filled once from sourceName in the constructor and stay null when
         * sourceName is null, which validate then reports.
         */
        private String attributeName = null;
        private String objectTypeCode = null;

        private AttributeMapping(Worksheet mappingSheet, Row row) {
            super(mappingSheet, row, false, false);
            // sourceName is set by the superclass constructor, so this parsing can only run after
            // the super call.
            if (sourceName != null) {
                if (sourceName.indexOf(":") > -1) {
                    // Example: "Code:ALLOC_STREAM" gives attributeName "Code" and objectTypeCode
                    // "ALLOC_STREAM"; "A:B:C" keeps only "A" and "B"; "Code:" splits to one part,
                    // since String.split drops trailing empty strings, leaving objectTypeCode
                    // null.
                    String[] parts = sourceName.split(":");
                    attributeName = parts[0];
                    objectTypeCode = parts.length > 1 ? parts[1] : null;
                } else {
                    attributeName = sourceName;
                }
            }
        }

        /**
         * Validates the mapping.
         * @see com.ec.frmw.bs.xls.common.MappingBase#validate()
         */
        public String validate() {
            // Checks run in order, so only the first missing piece is reported, and the base
            // validation runs only once both parts are present.
            if (attributeName == null) {
                return "Missing attribute name in cell " + getCellName(IMapping.SOURCE_COLUMN) + " (format: <attribute name>:<object type code>; example: "
                        + "Code:ALLOC_STREAM)";
            } else if (objectTypeCode == null) {
                return "Missing object type code in cell " + getCellName(IMapping.SOURCE_COLUMN) + " (format: <attribute name>:<object type code>; example: "
                        + "Code:ALLOC_STREAM)";
            } else {
                return super.validate();
            }
        }

    }

    /**
     * Iterator mapping implementation for Aspose.
     */
    public static class IteratorMapping extends ParameterMappingBase {
        public static final String MAPPING_TYPE = "ITERATOR";

        private IteratorMapping(Worksheet mappingSheet, Row row) {
            super(mappingSheet, row, false, false);
        }

        /**
         * Validates the mapping.
         * @see com.ec.frmw.bs.xls.common.MappingBase#validate()
         */
        public String validate() {
            // The same string serves the membership test and the error text; spaces are stripped
            // before splitting on commas, so "NUMBER" passes but "Number" or " NUMBER" fails.
            String validDataTypes = "STRING, DATE, NUMBER, INTEGER, BOOLEAN";
            if (parameterName == null) {
                return "Missing iterator name in cell " + getCellName(IMapping.SOURCE_COLUMN);
            } else if (parameterDataType == null || "".equals(parameterDataType)) {
                return "Invalid data type for iterator '" + parameterName + "'";
            } else if (!Arrays.asList(validDataTypes.replace(" ", "").split(",")).contains(parameterDataType)) {
                return "Invalid data type " + parameterDataType + " for iterator '" + parameterName + "' (valid data types are "
                        + validDataTypes + ")";
            } else {
                return null;
            }
        }
    }


    /**
     * Response mapping implementation for Aspose.
     */
    public static class ResponseMapping extends AttributeMappingBase {
        public static final String MAPPING_TYPE = "RESPONSE";

        private ResponseMapping(Worksheet mappingSheet, Row row) {
            // The flags are false, true, the same as WriteMapping and the message mappings.
            super(mappingSheet, row, false, true);
        }

        /**
         * Validates the mapping.
         * @see com.ec.frmw.bs.xls.common.MappingBase#validate()
         */
        public String validate() {
            // Mirrors IteratorMapping.validate but reads the base attribute fields and calls a
            // missing type "Missing" rather than "Invalid".
            String validDataTypes = "STRING, DATE, NUMBER, INTEGER, BOOLEAN";
            if (attributeName == null) {
                return "Missing response parameter name in cell " + getCellName(IMapping.SOURCE_COLUMN);
            } else if (attributeDataType == null || "".equals(attributeDataType)) {
                return "Missing data type for response parameter '" + attributeName + "'";
            } else if (!Arrays.asList(validDataTypes.replace(" ", "").split(",")).contains(attributeDataType)) {
                return "Invalid data type '" + attributeDataType + "' for response parameter '" + attributeName + "' (valid data types are "
                        + validDataTypes + ")";
            } else {
                return null;
            }
        }
    }

    /**
     * Message mapping implementation for Aspose.
     */
    public static class MessageMappingBase extends MappingBase {
        /**
         * The constructor is private, yet InfoMapping, WarnMapping and ErrorMapping can call it
         * because Java allows access to private members anywhere inside the same top-level class.
         */
        private MessageMappingBase(Worksheet mappingSheet, Row row) {
            super(mappingSheet, row, false, true);
        }

        /**
         * Validates the mapping.
         * @see com.ec.frmw.bs.xls.common.MappingBase#validate()
         */
        public String validate() {
            // No checks are made, so INFO, WARN and ERROR rows always pass validation.
            return null;
        }
    }

    /**
     * Info mapping implementation for Aspose.
     */
    public static class InfoMapping extends MessageMappingBase {
        public static final String MAPPING_TYPE = "INFO";

        private InfoMapping(Worksheet mappingSheet, Row row) {
            super(mappingSheet, row);
        }
    }

    /**
     * Warning mapping implementation for Aspose.
     */
    public static class WarnMapping extends MessageMappingBase {
        public static final String MAPPING_TYPE = "WARN";

        private WarnMapping(Worksheet mappingSheet, Row row) {
            super(mappingSheet, row);
        }
    }

    /**
     * Error mapping implementation for Aspose.
     */
    public static class ErrorMapping extends MessageMappingBase {
        public static final String MAPPING_TYPE = "ERROR";

        private ErrorMapping(Worksheet mappingSheet, Row row) {
            super(mappingSheet, row);
        }
    }

    /**
     * Write mapping implementation for Aspose.
     */
    public static class WriteMapping extends MultiKeyMappingBase {
        public static final String MAPPING_TYPE = "WRITE";

        private WriteMapping(Worksheet mappingSheet, Row row) {
            super(mappingSheet, row, false, true);
        }

        /**
         * Validates the mapping.
         * @see com.ec.frmw.bs.xls.common.MappingBase#validate()
         */
        public String validate() {
            // The base check always runs first, but a missing sourceName replaces whatever message
            // it returned, so that message takes precedence.
            String errorMsg = super.validate();
            if (sourceName == null) {
                return "Missing variable name in cell " + getCellName(IMapping.SOURCE_COLUMN);
            } else {
                return errorMsg;
            }
        }

    }

    /**
     * Read mapping implementation for Aspose.
     */
    public static class ReadMapping extends MultiKeyMappingBase {
        public static final String MAPPING_TYPE = "READ";

        private ReadMapping(Worksheet mappingSheet, Row row) {
            // The flags are true, false, the reverse of WriteMapping; validate is otherwise
            // identical.
            super(mappingSheet, row, true, false);
        }

        /**
         * Validates the mapping.
         * @see com.ec.frmw.bs.xls.common.MappingBase#validate()
         */
        public String validate() {
            String errorMsg = super.validate();
            if (sourceName == null) {
                return "Missing variable name in cell " + getCellName(IMapping.SOURCE_COLUMN);
            } else {
                return errorMsg;
            }
        }
    }

    /**
     * Temp mapping implementation for Aspose.
     */
    public static class TemporaryMapping extends MultiKeyMappingBase {
        public static final String MAPPING_TYPE = "TEMPORARY";

        private TemporaryMapping(Worksheet mappingSheet, Row row) {
            super(mappingSheet, row, false, false);
        }

        /**
         * Validates the mapping.
         * @see com.ec.frmw.bs.xls.common.MappingBase#validate()
         */
        public String validate() {
            // Returns null without calling super.validate, so TEMPORARY rows never fail
            // validation, unlike READ and WRITE rows.
            return null;
        }
    }

    /**
     * Create set mapping implementation for Aspose.
     */
    public static class SetMapping extends SetMappingBase {
        public static final String MAPPING_TYPE = "SET";

        private SetMapping(Worksheet mappingSheet, Row row) {
            // SetMappingBase takes no flags, so any per-type settings come from that base class.
            super(mappingSheet, row);
        }
    }

    /**
     * Invalid mapping implementation for Aspose.
     */
    public static class InvalidMapping extends MappingBase {

        private InvalidMapping(Worksheet mappingSheet, Row row) {
            super(mappingSheet, row, false, false);
        }

        /**
         * Validates the mapping.
         * @see com.ec.frmw.bs.xls.common.MappingBase#validate()
         */
        public String validate() {
            // Always fails; mappingType is the base class's reading of the row, and the message
            // points at the mapping-type cell so the sheet author can correct it.
            return "Invalid/unknown mapping type " + mappingType + " in cell " + getCellName(IMapping.MAPPINGTYPE_COLUMN);
        }
    }

    /**
     * Creates a mapping from a <code>Row</code>.
     * @see com.ec.frmw.bs.xls.common.IMappingFactory#createMapping(com.aspose.cells.Worksheet, com.aspose.cells.Row)
     */
    public IMapping createMapping(Worksheet mappingSheet, Row row) {
        // A missing cell is read as an empty string rather than null, and trimming lets " READ "
        // match READ.
        String mappingType = (row.get(IMapping.MAPPINGTYPE_COLUMN) != null) ? row.get(IMapping.MAPPINGTYPE_COLUMN).getStringValue().trim() : "";
        // Only an exact "Y" after trimming disables a row; "y" or "YES" leave it active.
        String disabled = (row.get(IMapping.DISABLED_COLUMN) != null) ? row.get(IMapping.DISABLED_COLUMN).getStringValue().trim() : "";
        IMapping mapping = null;
        // The disabled test comes before any type test, so a disabled row with an unknown type
        // yields null instead of an InvalidMapping.
        if ("Y".equals(disabled)) {
            // Disabled rows produce no mapping
            mapping = null;
        } else if (ParameterMapping.MAPPING_TYPE.equals(mappingType)) {
            mapping = new ParameterMapping(mappingSheet, row);
        } else if (AttributeMapping.MAPPING_TYPE.equals(mappingType)) {
            mapping = new AttributeMapping(mappingSheet, row);
        } else if (ReadMapping.MAPPING_TYPE.equals(mappingType)) {
            mapping = new ReadMapping(mappingSheet, row);
        } else if (WriteMapping.MAPPING_TYPE.equals(mappingType)) {
            mapping = new WriteMapping(mappingSheet, row);
        } else if (SetMapping.MAPPING_TYPE.equals(mappingType)) {
            mapping = new SetMapping(mappingSheet, row);
        } else if ("CONSTANT".equals(mappingType)) {
            mapping = new ResolvedValueMapping(mappingSheet, row);
        } else if (IteratorMapping.MAPPING_TYPE.equals(mappingType)) {
            mapping = new IteratorMapping(mappingSheet, row);
        } else if (TemporaryMapping.MAPPING_TYPE.equals(mappingType)) {
            mapping = new TemporaryMapping(mappingSheet, row);
        } else if (InfoMapping.MAPPING_TYPE.equals(mappingType)) {
            mapping = new InfoMapping(mappingSheet, row);
        } else if (WarnMapping.MAPPING_TYPE.equals(mappingType)) {
            mapping = new WarnMapping(mappingSheet, row);
        } else if (ErrorMapping.MAPPING_TYPE.equals(mappingType)) {
            mapping = new ErrorMapping(mappingSheet, row);
        } else if (ResponseMapping.MAPPING_TYPE.equals(mappingType)) {
            mapping = new ResponseMapping(mappingSheet, row);
        } else if (!"".equals(mappingType) && !"X".equals(mappingType)) {
            mapping = new InvalidMapping(mappingSheet, row);
        }
        // Callers must handle null, which is returned for disabled, blank and "X" rows.
        return mapping;
    }
}
