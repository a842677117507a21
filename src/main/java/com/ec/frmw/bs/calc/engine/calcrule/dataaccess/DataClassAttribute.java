package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

/**
 * An entity attribute of the data object class.
 */
public class DataClassAttribute implements ECClassAttribute {

    
    private String accessMode;

    private String varDecimals;

    /**
     * sql syntax with or without table-alias.
     */
    private String sqlSyntax;

    private String dataType;

    private String objectType;

    /**
     * The name of the attribute.
     */
    private String name;

    private DataClass dataClass;

    private String signature;

    /**
     * 
     * @param dataClass The class owning the attribute.
     * @param columnName The columnname of the attribute.
     * @param dataType The datatype of the attribute.
     * @param objectType The objecttype of the attribute.
     * @param name The name of the attribute.
     * @param varDecimals The rounding scale of the attribute.
     * @param accessMode The access mode of the attribute.
     */
    public DataClassAttribute(DataClass dataClass, String columnName,
            String dataType, String objectType, String name,
            String varDecimals, String accessMode) {
        super();
        this.sqlSyntax = columnName;
        this.dataType = dataType;
        this.objectType = objectType;
        this.name = name;
        this.accessMode = accessMode;
        this.varDecimals = varDecimals;
        this.signature = name;
        this.dataClass = dataClass;
        
        // append the dimension object types as "[type1,type2,...]"
        for (int i = 0; i < dataClass.getDimCount(); i++) {
            // Appends the dimension object types to the name. For name "X" with types A and B the
            // signature becomes "X[A,B]". With no dimensions it stays "X".
            signature += (i > 0 ? "," : "[") + dataClass.getDimObjectTypes()[i] + (i + 1 == dataClass.getDimCount() ? "]" : "");
        }
    }

    /**
     * Checks if an attribute is READ
     * @return true if the attribute can be read.
     */
    public boolean isReadable() {
        // A null access mode counts as not readable. An 'R' anywhere in the string counts as
        // readable.
        return accessMode != null && accessMode.indexOf((int) 'R') != -1;
    }

    /**
     * Checks if an attribute is WRITABLE.
     * @return true if the attribute can be written to.
     */
    public boolean isWritable() {
        return accessMode != null && accessMode.indexOf((int) 'W') != -1;
    }

    /**
     * Checks if an attribute is neither readable nor writable.
     * @return true if the attribute is only temporary.
     */
    public boolean isTemporary() {
        // A null or empty access mode therefore makes the attribute temporary.
        return !isReadable() && !isWritable();
    }

    /**
     * Returns the number of decimal places to round to.
     * @return The no of decimals.
     */
    public String getVarDecimals() {
        return this.varDecimals;
    }

    /**
     * Returns the dimension-qualified signature built in the constructor, not the bare name.
     */
    public String getName() {
        return this.signature;
    }

    public String getClassName() {
        return this.dataClass.getClassName();
    }

    public String getDataType() {
        return this.dataType;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public String getSqlSyntax() {
        return this.sqlSyntax;
    }

    /**
     * Unlike getName, this uses the column syntax, giving e.g. "ClassName.COLUMN".
     */
    public String getSignature() {
        return getClassName() + "." + this.sqlSyntax;
    }

    /**
     * Return the access mode for this attribute. "RW" (Read-Write), "R" (Read)
     * or "W" (Write)
     * @return The attribute access mode
     */
    public String getAccessMode() {
        return this.accessMode;
    }

    /**
     * Returns the sql syntax with the given table alias.
     * 
     * @param tableAlias "" or null or "alias.".
     * @return the SQL query part syntax.
     */
    public String toSqlSyntax(String tableAlias) {
        return StringHelper.toSqlSyntax(tableAlias, this.dataType,
                this.sqlSyntax);
    }


    /**
     * @see #toSqlSyntax(String)
     */
    public String toSqlSyntax() {
        // An empty alias gives the column without a table prefix.
        return StringHelper.toSqlSyntax("", this.dataType, this.sqlSyntax);
    }

}
