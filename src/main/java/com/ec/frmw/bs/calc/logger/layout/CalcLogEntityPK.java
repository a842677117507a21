package com.ec.frmw.bs.calc.logger.layout;

import java.io.Serializable;

/**
 *
 * <code>CalcLogEntityPK </code> is the Entity Bean PK class
 */
public class CalcLogEntityPK
    implements Serializable {

    /**
     * Together with run_no, this identifies one ALLOC_JOB_LOG row. Both are fixed at construction.
     */
    private String   dbPool;
    private long run_no;

    /**
     *
     * <code>CalcLogEntityPK</code> constructor that initializes
     * the bean with data. Values used shall not be altered.
     *
     * @param dbPool The database pool in which the data shall be accessed
     * @param run_no The run number identifying this entity bean
     */
    public CalcLogEntityPK(String dbPool, long run_no) {
        this.dbPool = dbPool;
        this.run_no = run_no;
    }

    /**
     *
     * <code>hashCode</code> method returns the hash code
     * of this object. The hash code will be the same as
     * the hash code of the toString method.
     *
     * @return int The hash code
     */
    @Override
    public int hashCode() {
        // Built from toString, which uses both fields, so equal keys give equal hashes. For
        // example, pool P with run 7 hashes the text "(P) 7".
        return this.toString().hashCode();
    }

    /**
     *
     * <code>equals</code> method compares this
     * object with the other object given as parameter.
     * The objects are equal only if the other object
     * is an instance of this class and they contain
     * the same information
     *
     * @param other The other PK that this object is compared with
     * @return boolean true if the two objects contain the same data,
     *                 false otherwise
     */
    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof CalcLogEntityPK) {
            CalcLogEntityPK otherPK = (CalcLogEntityPK) other;
            // The pools are compared null-safely; two null pools count as equal.
            boolean sameDbPool = (this.dbPool == null) ? (otherPK.getDbPool() == null) : this.dbPool.equals(otherPK.getDbPool());
            boolean sameRunNo = (this.run_no == otherPK.run_no);
            if (sameDbPool && sameRunNo) {
                equal = true;
            }
        }
        return equal;
    }

    /**
     *
     * <code>toString</code> method returns a string representation of
     * this object. The string returned contains the values
     * of the fields in this object.
     *
     * @return String Contains the fields of this object
     */
    @Override
    public String toString() {
        // A null pool prints as "(null) " followed by the run number.
        return "(" + this.dbPool + ") " + this.run_no;
    }

    /**
     * <code>getDbPool</code> method returns the database pool in which
     * this entity bean is associated with.
     *
     * @return String The name of the database pool
     */
    public String getDbPool() {
        return dbPool;
    }

    /**
     * <code>getRunNo</code> method returns the run number which represents
     * the primary key of this entity bean.
     *
     * @return long The run number
     */
    public long getRunNo() {
        return run_no;
    }
}
