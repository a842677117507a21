package com.ec.frmw.bs.calc.mathml;

import com.ec.frmw.bs.calc.mathml.exception.XMLFormatException;

import java.util.ArrayList;

import org.dom4j.Element;

/**
 * Class for modelling (XSLT) macros. 
 */
public class Macro {
    
    /**
     * Helper class for representing a place holder in the macro.
     */
    private class PlaceHolder {
        
        /** Placeholder name. */
        private String placeholderName;
        
        /** Dimension. */
        private int numDimensions;
        
        /**
         * Construct a PlaceHolder object.
         * @param name place holder name
         * @param dim dimension
         */
        public PlaceHolder(String name,int dim) {
            this.placeholderName = name;
            this.numDimensions = dim;
        }

        /**
         * Get the name of this placeholder
         * @return placeholder name
         */
        public String getName() {
            return this.placeholderName;
        }

    }
    
    /**
     * The place holders belonging to the macro.
     */
    private ArrayList placeHolders = new ArrayList();
    
    /**
     * The equations (or declarations) belonging to the macro.
     */
    private ArrayList macroEquations = new ArrayList();

    /**
     * The name of the macro.
     */
    private String macroName;

    /**
     * Empty constructor.
     */
    public Macro() {
    }

    /**
     * Construct an empty Macro object.
     * @param name macro name
     */
    public Macro(String name) {
        this.macroName = name;
    }

    /**
     * Add a place holder to the macro.
     * @param name place holder name
     * @param numDim number of dimensions
     */
    public void addPlaceHolder(String name,int numDim) {
        // Placeholders keep insertion order, so the index used by getPlaceHolder is the order of
        // addPlaceHolder calls, starting from 0.
        this.placeHolders.add(new PlaceHolder(name,numDim));
    }
    
    /**
     * Get the name of the phNumber'th placeholder.
     * @param phNumber place holder index number
     * @return place holder name
     * @throws XMLFormatException if requested placeholder number is not below the number of placeholders
     * in this macro
     */
    public String getPlaceHolder(int phNumber) throws XMLFormatException {
        String name = null;
        // With two placeholders, 0 and 1 are valid and 2 throws XMLFormatException.
        if (this.placeHolders.size()<=phNumber) {
            throw new XMLFormatException("Error in macro. Trying to access placeholder number "+
                    phNumber+". Number of placeholders for macro "+
                    this.macroName+" is "+this.placeHolders.size());
        } 
        else {
            PlaceHolder ph = (PlaceHolder)this.placeHolders.get(phNumber);
            name = ph.getName();
        }
        return name;
    }

    /**
     * Get the number of placeholders in this macro.
     * @return number of placeholders
     */
    public int getNumberOfPlaceholders() {
        return this.placeHolders.size();
    }

    /** 
     * Get the name of this macro.
     * @return macro name
     */
    public String getMacroName() {
        return this.macroName;
    }

    /**
     * Add an xsl pattern containing a variable declaration or equation to this macro.
     * @param eq (XSLT) equation
     */
    public void addMacroEquations(Element eq) {
        // Elements are kept in the order they were added.
        this.macroEquations.add(eq);
    }

    /**
     * Get all the macro XSLT patterns' XML contents.
     * @return macro equations
     */
    public ArrayList getMacroEquations() {
        // Returns the internal list, so callers that add to it change the macro.
        return this.macroEquations;
    }

}
