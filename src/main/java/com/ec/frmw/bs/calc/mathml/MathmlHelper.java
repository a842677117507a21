/*
 * Builds a compile-ready rule tree from a rule definition document and an optional parent
 * definition. Parent sets and macros are collected first, then the child's sets, equation blocks,
 * equations, code, name elements, macros and variable declarations. Copies of these are placed
 * under a new rules element, and a local macro replaces an inherited one with the same name. Macro
 * calls inside equation blocks are then expanded by MacroHelper.replaceMacros, and the tree is
 * returned with metadata for the local variables.
 */
package com.ec.frmw.bs.calc.mathml;

import com.ec.frmw.bs.calc.mathml.exception.CompilationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class MathmlHelper {
    /**
     * Only direct children of the root are scanned, and the first extends element wins; returns
     * null when the root has none.
     */
    public static String getParentRuleDefinitionCode(Document ruleDef) {
        Element rules = ruleDef.getRootElement();
        for (Iterator it = rules.elementIterator(); it.hasNext();) {
            Element elm = (Element) it.next();
            if (elm.getName().equals("extends")) {
                return elm.getText();
            }
        }
        return null;
    }

    public static PreparedMathml prepareMathml(org.dom4j.Document ruleDef, org.dom4j.Document parentRuleDef) throws CompilationException {
        Logger log = Logger.getLogger(MathmlHelper.class);
        HashMap macros = new HashMap();
        // The new root receives copies only, so the detaching done during macro expansion never
        // touches the input documents.
        Element rules = DocumentHelper.createElement("rules");
        ArrayList varDefs = new ArrayList();

        // From the parent only set and macro elements are taken; its equations, code and variable
        // declarations are ignored.
        if (parentRuleDef != null) {
            for (Iterator it = parentRuleDef.getRootElement().elementIterator(); it.hasNext();) {
                Element elm = (Element) it.next();
                String type = elm.getName();
                if (type.equals("set")) {
                    rules.add(elm.createCopy());
                } else if (type.equals("macro")) {
                    String macroName;
                    macroName = elm.attribute("name").getText();
                    Macro macro = new Macro(macroName);
//    	            <macro name="Test Macro">
//    	                <placeholder dimensions="0">__SPROPERTY__</placeholder>
//    	                <equation> <!-- some Mathml --></equation>
//    	                <equation> <!-- some more Mathml --></equation>
//    	            </macro>
                    for (Iterator macroIt = elm.elementIterator(); macroIt.hasNext();) {
                        Element macroElm = (Element) macroIt.next();
                        if (macroElm.getName().equals("placeholder")) {
                            // The dimensions text is parsed with new Integer, so a non-numeric
                            // value throws NumberFormatException, which is not wrapped here.
                            String dimension = macroElm.attribute("dimensions").getText();
                            // The placeholder's text becomes its name; MacroHelper later matches
                            // call arguments to placeholders by position through
                            // getPlaceHolder(index).
                            String phName = (String) macroElm.getData();
                            macro.addPlaceHolder(phName, new Integer(dimension));
                        } else if (macroElm.getName().equals("equation")) {
                            // A copy is stored so the macro body is independent of the source
                            // document; MacroHelper copies each equation again before each
                            // expansion.
                            Element eqElm = macroElm.createCopy();
                            macro.addMacroEquations(eqElm);
                        }
                    }
                    macros.put(macroName, macro);
                }
            }
        }

        for (Iterator it = ruleDef.getRootElement().elementIterator(); it.hasNext();) {
            Element elm = (Element) it.next();
            String type = elm.getName();
            // These elements keep their document order in the result.
            if (type.equals("set") || type.equals("equation-block") || type.equals("equation") || type.equals("code") || type.equals("name"))
                rules.add(elm.createCopy());
            else if (type.equals("macro")) {
                String macroName;
                macroName = elm.attribute("name").getText();
                Macro macro = new Macro(macroName);
//    	            <macro name="Test Macro">
//    	                <placeholder dimensions="0">__SPROPERTY__</placeholder>
//    	                <equation> <!-- some Mathml --></equation>
//    	                <equation> <!-- some more Mathml --></equation>
//    	            </macro>
                for (Iterator macroIt = elm.elementIterator(); macroIt.hasNext();) {
                    Element macroElm = (Element) macroIt.next();
                    if (macroElm.getName().equals("placeholder")) {
                        String dimension = macroElm.attribute("dimensions").getText();
                        String phName = (String) macroElm.getData();
                        macro.addPlaceHolder(phName, new Integer(dimension));
                    } else if (macroElm.getName().equals("equation")) {
                        Element eqElm = macroElm.createCopy();
                        macro.addMacroEquations(eqElm);
                    }
                }
                // Parent macros were put into the map first, so on a name clash the local
                // definition is the one kept.
                if (macros.containsKey(macroName)) {
                    macros.remove(macroName);
                    log.warn("Local and inherited macro with same name: " + macroName +
                            ". Local macro is used. ");
                }
                macros.put(macroName, macro);
            } else if (type.equals("variable")) {
                PreparedMathml.LocalVariableMeta vm = new PreparedMathml.LocalVariableMeta();
                vm.name = elm.attributeValue("name");
                vm.dataType = elm.attributeValue("datatype");
                // Only dimension children count; their text is the object type of that dimension,
                // in document order.
                ArrayList dims = new ArrayList(5);
                for (Iterator dimit = elm.elementIterator(); dimit.hasNext();) {
                    Element dimElm = (Element) dimit.next();
                    if (dimElm.getName().equals("dimension")) {
                        dims.add(dimElm.getText());
                    }
                }
                vm.dimensionObjectTypes = new String[dims.size()];
                dims.toArray(vm.dimensionObjectTypes);
                vm.signature = vm.name;
                for (int i = 0; i < vm.dimensionObjectTypes.length; i++) {
                    // For name x with dimensions A and B, i=0 appends "[A" and i=1 appends ",B]",
                    // giving x[A,B]; one dimension gives x[A], and none leaves just x.
                    vm.signature += (i == 0 ? "[" : ",") + vm.dimensionObjectTypes[i] + (i + 1 == vm.dimensionObjectTypes.length ? "]" : "");
                }
                varDefs.add(vm);
            }
        }

        try {
            // Expansion runs after the whole document is read, so a macro defined after an
            // equation block that calls it is still found.
            rules = MacroHelper.replaceMacros(rules, macros);
        } catch (Exception ex) {
            // Any failure during expansion, not only XMLFormatException, is reported as a
            // CompilationException with the cause attached.
            throw new CompilationException("Failed to convert macros. ", ex);
        }

        PreparedMathml.LocalVariableMeta[] varDefArray = new PreparedMathml.LocalVariableMeta[varDefs.size()];
        varDefs.toArray(varDefArray);
        return new PreparedMathml(rules, varDefArray);
    }
}
