/*
 * Keeps named sets in memory, each with an object type, a current SetValue and a flag telling
 * whether a value has been assigned. A name must first be registered with addSetDefinition; every
 * other operation looks it up through findSet, which throws IdentifierNotFoundException for an
 * unknown name. getSetObjectType and setSet turn any failure into EvaluationException, while
 * getSet and isResolvedSet pass the lookup error on unchanged.
 */
package com.ec.frmw.bs.calc.mathml;

import com.ec.frmw.bs.calc.common.SetCache;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValue;
import com.ec.frmw.bs.calc.common.calcvalue.SetValueImpl;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.mathml.exception.IdentifierNotFoundException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class SetCacheImpl implements SetCache
{
    private class SetData
    {
        String objectType;
        SetValue value;
        /**
         * Stays false from addSetDefinition until setSet succeeds; until then value is the empty
         * SetValueImpl created at definition.
         */
        boolean isResolved = false;
    }

    private Logger log = Logger.getLogger( this.getClass() );

    /**
     * Keyed by set name; calling addSetDefinition again for a name replaces the entry, discarding
     * its value and resolved flag.
     */
    HashMap sets = new HashMap();

    public SetCacheImpl()
    {
    }

    @Override
    public String getSetObjectType( String name ) throws CalculationException
    {

        try
        {
            SetData sd = findSet( name );
            return sd.objectType;
        }
        catch ( Exception ex )
        {
            throw new EvaluationException( "Couldn't retrieve the object type for set '" + name + "'." );
        }
    }

    @Override
    public CalculationValue getSet( String name ) throws CalculationException
    {
        // An unresolved set still returns its initial empty value rather than failing.
        SetData sd = findSet( name );
        return sd.value;

    }

    @Override
    public boolean isResolvedSet( String name ) throws CalculationException
    {
        SetData sd = findSet( name );
        return sd.isResolved;
    }

    @Override
    public void setSet( String name, CalculationValue value ) throws CalculationException
    {
        try
        {
            // Conversion and lookup both happen before any field is written, so if either fails
            // the existing entry is left unchanged.
            SetValue set = value.toSetValue();
            SetData sd = findSet( name );
            sd.isResolved = true;
            sd.value = set;
        }
        catch ( Exception ex )
        {
            throw new EvaluationException( "Couldn't set new value for set '" + name + "' to " + value );
        }
    }

    @Override
    public void addSetDefinition( String name, String objectType ) throws CalculationException
    {
        try
        {
            // A null object type is stored as an empty string, so getSetObjectType never returns
            // null.
            if ( objectType == null )
                objectType = "";
            SetData sd = new SetData();
            sd.objectType = objectType;
            sd.value = new SetValueImpl();

            this.sets.put( name, sd );
        }
        catch ( Exception ex )
        {
            throw new EvaluationException( "Couldn't create definition for set '" + name + "' with object type '" + objectType + "\'.", ex );
        }
    }

    public String printSets()
    {
        // Produces one line per set, such as name{type} = value; the order follows HashMap
        // iteration and is unspecified.
        StringBuffer sb = new StringBuffer();
        Iterator it = this.sets.entrySet().iterator();
        while ( it.hasNext() )
        {
            Map.Entry me = (Map.Entry) it.next();
            String name = me.getKey().toString();
            SetData sd = (SetData) me.getValue();
            sb.append( name );
            sb.append( "{" + sd.objectType + "}" );
            sb.append( " = " );
            sb.append( sd.value.toString() );
            sb.append( "\r\n" );
        }
        return sb.toString();
    }

    private SetData findSet( String name ) throws IdentifierNotFoundException
    {
        SetData sd = (SetData) this.sets.get( name );

        if ( sd == null )
            throw new IdentifierNotFoundException( "Can't find the requested set '" + name + "'." );

        return sd;
    }

}
