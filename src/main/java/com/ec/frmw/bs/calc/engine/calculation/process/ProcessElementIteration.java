package com.ec.frmw.bs.calc.engine.calculation.process;

/**
 * Represents the iteration over a set within the ProcessElement construct.
 *
 *
 */
public class ProcessElementIteration
{
    /**
     * Immutable. It names the iterator to create and the set it runs over.
     */
    private final String iteratorName;
    private final String setName;
    /**
     * When true, ProcessElement reads the set with versions grouped instead of as a plain list.
     */
    private final boolean groupVersions;

    /**
     * Constructor.
     *
     * @param iteratorName
     * @param setName
     * @param groupVersions
     *            true/false if versions should be grouped
     */
    public ProcessElementIteration(String iteratorName, String setName, boolean groupVersions)
    {
        this.iteratorName = iteratorName;
        this.setName = setName;
        this.groupVersions = groupVersions;

    }

    /**
     * @return the iteratorName
     */
    public String getIteratorName()
    {
        return iteratorName;
    }

    /**
     * @return the setName
     */
    public String getSetName()
    {
        return setName;
    }

    /**
     * @return true/false if versions should be grouped
     */
    public boolean getGroupVersions()
    {
        return groupVersions;
    }

}
