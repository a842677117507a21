package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

/**
 * Class representation of a database entity class attribute.
 */
public interface ECClassAttribute {

    /**
     * DataClassAttribute returns the name with its dimension types appended.
     */
    public String getName();

    public String getClassName();

    public String getDataType();

    public String getObjectType();

    public String getSqlSyntax();

    public String getSignature();

}
