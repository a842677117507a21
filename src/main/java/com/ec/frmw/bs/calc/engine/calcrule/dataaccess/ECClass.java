package com.ec.frmw.bs.calc.engine.calcrule.dataaccess;

import java.util.Collection;
import java.util.List;

/**
 * Class representation of a database entity class.
 */
public interface ECClass {

    /**
     * Returns the name of the class.
     * @return The name of the class.
     */
    public String getClassName();

    /** 
     * Signals whether the class is an interface.
     * @return True if the class is an interface, false otherwise.
     */
    public boolean isInterface();

    /**
     * Return the base class or null if none.
     * @return The name if the base class, null if there is none.
     */
    public String getParentClassName();

    /**
     * Return the Objecttype signature of the class, if the class is an implementation and not
     * an interface.
     * @return The objecttype.
     */
    public String getObjectTypeSignature();

    /**
     * Return the implemented classes if this class is an interface.
     * @return Implementing classes.
     */
    public List getImplementingClasses();

    /**
     * Add another attribute to this class.
     * @param attr The attribute to add.
     */
    public void addAttribute(ECClassAttribute attr);

    /**
     * Return the attributes of this class.
     * @return Class attributes.
     */
    public Collection getAttributes();
}
