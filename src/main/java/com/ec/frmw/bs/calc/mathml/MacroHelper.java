package com.ec.frmw.bs.calc.mathml;

import com.ec.frmw.bs.calc.mathml.exception.XMLFormatException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.tree.BaseElement;

/**
 * Expands macro calls in a rules tree. Each equation-block child is rebuilt so that every equation
 * calling a macro is replaced by copies of that macro's equations, with placeholders filled from
 * the call's arguments. Children other than equation-block are left alone.
 */
public class MacroHelper {

	/**
	 * Replace macro calls with matching expressions in the <tt>equation-block</tt> children of given element. 
	 * @param rulesTochange element whose <tt>equation-block</tt> children are expanded
	 * @param macrosDefined Map containing macros used by <tt>rulesToChange</tt> parameter. Calls to macro which 
	 * does not exist in this parameter trigger <tt>XMLFormatException</tt>. 
	 * @return the given element with expanded macro calls
	 * @throws XMLFormatException
	 */
	public static Element replaceMacros(Element rulesTochange, HashMap macrosDefined) throws XMLFormatException{
		Element elm;
		Iterator it = rulesTochange.elementIterator();
		while (it.hasNext()){
			elm = (Element)it.next();
			String name = elm.getName();
			if (name.equals("equation-block")){
				
				// The block is detached and a rebuilt copy is appended to rulesTochange. Rebuilt
				// blocks keep their order among themselves but end up after all other children.
				elm.detach();
				Element shallowCopy = shallowCopyElement(elm);				
				Iterator subIt = elm.elementIterator();
				while (subIt.hasNext()){
					Element subElm = (Element)subIt.next();					
					String subName = subElm.getName();
					
					// Expand any MACRO PLACE HOLDERS, that is, any places in equation-block
					// where MACROs are called. Any other elements are unaffected by this call.
					if ( subName.equals("equation") && containsMacro(subElm) ) {
						
						// One call can expand to several equations. They take the call's place in
						// macro definition order.
						ArrayList newElements = macroExpansion(subElm, macrosDefined);
						for (int i=0; i<newElements.size(); i++){
							Element newElm = (Element)newElements.get(i);
							shallowCopy.add(newElm);						
						}
					} else  {
						// The child is detached first because dom4j refuses to add a node that
						// still has a parent.
						shallowCopy.add(subElm.detach());	
					}
				}
				rulesTochange.add(shallowCopy);
			}
			
			
		}
		return rulesTochange;		
	}
	
	
	/**
	 * Depth-first search for a csymbol whose definitionURL starts with "#macro".
	 */
	private static boolean containsMacro(Element eq){
		// find if return = true iff eq contains macro call 
		String type, defUrl;
		Iterator it = eq.elementIterator();
		boolean found = false;
		Element elm;
		while (it.hasNext()){			
			elm = (Element)it.next();
			type = elm.getName();
			if (type.equals("csymbol")){
				defUrl = elm.attributeValue("definitionURL", "");
				defUrl = defUrl.length() < 6 ? defUrl : defUrl.substring(0,6);
				// A csymbol that is not a macro is skipped without searching its own children.
				if (!defUrl.equals("#macro")) continue;
				else {
					found=true;
					break;
				}
			}
			found = containsMacro(elm);
			if (found) break;			
		}
		return found;		
	}
	
	
	
	/**
	 * Binds the call's arguments to the macro's placeholders and returns one new equation per
	 * macro equation. Throws for an unknown macro name, an argument placed before the name, or an
	 * argument count that differs from the placeholder count.
	 */
	private static ArrayList macroExpansion(Element macroCallEquation, HashMap macroHashMap) throws XMLFormatException{
		
		HashMap placeholderElements = new HashMap();
		String macroName = null;
		Macro macro = null;		
		int phCounter = 0;
		
		

		// Both lookups search depth-first, so "ci" is the first ci anywhere under the condition. A
		// condition is accepted only when that ci is typed "empty".
		Element tmpMacroConditionElement = getElement(macroCallEquation , "condition");		
		Element macroConditionElement = getElement(tmpMacroConditionElement, "math");
		
		if(macroConditionElement != null){
			
			Element ci = getElement(tmpMacroConditionElement, "ci");
			String type = (ci == null) ? null : ci.attributeValue("type");
			if(!"empty".equals(type))
				throw new XMLFormatException("Condition on a macro call is not supported. ");
		}
		
		Element macroCallElm = getElement(macroCallEquation,"apply");
		Iterator mit = macroCallElm.elementIterator();
		while (mit.hasNext()){
			Element elm = (Element) mit.next();
			String type = elm.getName();
			if(type.equals("csymbol")){
				// This must be the macro name
				macroName = elm.getStringValue();
				if(! macroHashMap.containsKey(macroName))
					throw new XMLFormatException ("Can not find the macro definition for " + macroName + ". ");
				macro = (Macro) macroHashMap.get(macroName);
			} else {
				if(macro == null) 
					throw new XMLFormatException("Illegal xml in the macro call. Macro name is missing. ");
				// Binding is positional: the n-th non-csymbol child fills the n-th declared
				// placeholder.
				String phName = macro.getPlaceHolder(phCounter);
				placeholderElements.put(phName, elm);
				phCounter++;
			}
		}
		if(phCounter > macro.getNumberOfPlaceholders())
			throw new XMLFormatException("Too many parameters in the macro call " + macro.getMacroName());
		if(phCounter < macro.getNumberOfPlaceholders())
			throw new XMLFormatException("Missing parameters in the macro call " + macro.getMacroName());
		
		
		
		// We need to expand the macro		
		ArrayList macroEquations = macro.getMacroEquations();
		ArrayList newMacroEquations = new ArrayList();
		
		for (int i=0; i<macroEquations.size(); i++){
			
			// Works on a copy, so the stored macro definition stays intact for later calls. The
			// detach below only affects this copy.
			Element macroEquation = ((Element) macroEquations.get(i)).createCopy();
			
			Element tmp = shallowCopyElement(macroEquation);
			Iterator macroEqIt = macroEquation.elementIterator();
			
			while (macroEqIt.hasNext()){
				Element elm = (Element) macroEqIt.next();
				String type = elm.getName();
				try {
					// Placeholder substitution applies only to condition, mathml and iterations
					// children. Other children are moved over unchanged.
					if (type.equals("condition")){
						tmp.add(replacePlaceHolder(elm, placeholderElements));
					} else if (type.equals("mathml")){
						tmp.add(replacePlaceHolder(elm, placeholderElements));
					} else if (type.equals("iterations")){
						tmp.add(replacePlaceHolder(elm, placeholderElements));
					} else {
						tmp.add(elm.detach());					
					}
				} catch(XMLFormatException ex){
					// The message is prefixed with the macro name so the failing macro can be
					// identified.
					throw new XMLFormatException("Error in macro "+macro.getMacroName() + ". ",ex);
				}
			}
			newMacroEquations.add(tmp);
		}
		
		
		return newMacroEquations;
	}
	
	/**
	 * Pre-order depth-first search below inElement for the first element named node; inElement
	 * itself is not tested. Returns null if inElement is null or nothing matches.
	 */
	private static Element getElement(Element inElement, String node){
		Element outElm = null;
		if (inElement == null) return null;
		Iterator it = inElement.elementIterator();
		while (it.hasNext()){
			Element elm = (Element) it.next();
			String type = elm.getName();
			
			// comparing current type with requested type
			if (type.equals(node)){
				outElm = elm;
				break;
			}			
			outElm = getElement(elm, node);			
			if(outElm != null)
			    break;
		}
		return outElm;
	}
	
	
	
	/**
	 * True only for an apply whose first child is a selector and whose second child is a ci typed
	 * "attribute" or "variable". A missing type on the second child gives false.
	 */
	public static boolean verifyCallElm(Element callElm){
		boolean ok = false;
		if (callElm.getName().equals("apply")){
			
			Element elm;
			Iterator childIt = callElm.elementIterator();
			int i=0;
			while(childIt.hasNext()){
				i++;
				elm = (Element) childIt.next();				
				String name = elm.getName();
				String type;
				if (i==1) {
					if (!name.equals("selector"))
						return false;					
				} else if (i==2){
					type = "";
					if (elm.attribute("type")==null) return false;			
					type = elm.attribute("type").getText();				
					if (name.equals("ci") && (type.equals("attribute")||type.equals("variable")) ){				
						return true;
					}
				}
			}
		}
		return ok;
	}
	
	/**
	 * Returns the children from the third onward. For <apply><selector/><ci/>s1 s2</apply> this is
	 * [s1, s2].
	 */
	public static ArrayList getElementSubscript(Element eq){
		
		Element elm;
		ArrayList siblings = new ArrayList();
		
		Iterator subscriptIt = eq.elementIterator();
		int i=0;
		while(subscriptIt.hasNext()){			
			i++;
			elm = (Element) subscriptIt.next();
			if (i>2)
				siblings.add(elm);
		}		
		return siblings;
	}
	
	/*
	 * <apply> <selector/1> 
	 * <apply> <selector/2> 
	 * <apply> <selector/3> ..... <ci type="empty"/n>
	 */
	public static int countEmptyElm(Element element){
		
		Element elm;
		String type;
		
		int counter = 0;		
		
		Iterator it = element.elementIterator();		
		while(it.hasNext()){			
			
			elm = (Element) it.next();
			
			if (elm.attribute("type")!=null){
				type = elm.attribute("type").getText();
				if ( (type!=null) && type.equals("empty"))
					counter++;
			}
		}		
		return counter;		
	}
	
	
	/**
	 * Copies name, attributes and non-empty own text, but no child elements.
	 */
	public static Element shallowCopyElement(Element originalElement){
		Element element = new BaseElement(originalElement.getQName());
		for (int i=0; i<originalElement.attributeCount(); i++){
			element.addAttribute(originalElement.attribute(i).getQName(), originalElement.attribute(i).getValue());
		}
		if ( (originalElement.getText() != null) && !originalElement.getText().equals("")) {	
			element.setText(originalElement.getText());
		}
		return element;		
	}

	/*
	 * If macroEq contains PLACE_HOLDER or its child nodes contains it, replace it with corresponding
	 * element provided through map, running recurrently all child nodes.
	 * 
	 * An exception is when element is of type FUNCTION_PLACE_HOLDER or child nodes carry this 
	 * information. Then a single function_place_holder must be replaced with as many placeholders
	 * as there are subscripts
	 * 
	 * param macroEq mathml equation block defined in macro
	 * param placeholders map,  
	 * 		   news <i,ci allowed_type=place_holder> 
	 * 		   will try to fetch element with i as key, and 
	 * 		   <apply> <selector/"number of subscripts"> <ci type="empty"/"number of free dimmensions">
	 * 		   will result in function multiple place holders, i.e. (number_of_free_dim - number_subscrpts)
	 * 		   
	 */
	public static Element replacePlaceHolder(Element macroEq, HashMap placeholders) throws XMLFormatException{		
		
		Element elm;
		
		String elementName = macroEq.getName();
		String elementType = macroEq.attributeValue("type");
		
		String placeholderName=null;
		int childCounter = 0;
		String firstChildName = "";
		String secondChildName = "";
		String secondChildType = "";
		
		/*
		 * Determine if macro representation is with multiple args. This is used to 
		 * signal replacement with a single place holder with multiple subscripts
		 */
		boolean phMultipleSubscripts = false;		
		// Only the first two children are read, to detect the <apply><selector/><ci
		// type="placeholder"> form.
		Iterator it = macroEq.elementIterator();		
		while (it.hasNext()){
			
			childCounter++;
			if (childCounter>2) {				
				break; // break from while loop
			} else {			
				elm = (Element)it.next();			
				String type = elm.attributeValue("type");
				if (childCounter==1){
					firstChildName = elm.getName();
					continue;
				}
				// childCounter==2, this is what we are interested about
				secondChildName = elm.getName();
				if (type!=null) secondChildType = type;
				// <apply> <selector> <ci allowed_type=place_holder
				if ( firstChildName.equals("selector") && 
						secondChildName.equals("ci") && secondChildType.equals("placeholder") ){
					placeholderName = elm.getStringValue();
					phMultipleSubscripts = true;
				}  
			}				
		}
		
		
		
		// A plain placeholder becomes a copy of the argument bound to it, so the same argument can
		// be inserted many times.
		if(elementName.equals("ci") && "placeholder".equals(elementType)) {
			placeholderName = macroEq.getStringValue();
			Element callElm = (Element)placeholders.get(placeholderName);
			return callElm.createCopy();
		} else if ( (elementName.equals("apply") ) && phMultipleSubscripts ){
			
			////////////////////////////////////////////////////////////////////////////////
			/// Argument Place Holder is used and must be replaced with multiple arguments
			////////////////////////////////////////////////////////////////////////////////
			
			Element callElm = (Element)placeholders.get(placeholderName);
			// The result is built on the call argument's apply, not on the macro's.
			Element shallowCopy = shallowCopyElement(callElm);
						
			ArrayList elmSubscript = getElementSubscript(macroEq);			
			
			// Verifying that MATCHING macro call element is valid
			// 1) It should have <apply> <selector> <ci type="attribute or variable">
			if (!verifyCallElm(callElm))
				throw new XMLFormatException("Macro call parameter for placeholder "+placeholderName+" has wrong number of subscripts. "+
						"Expected one or more subscripts. ");
			
			// and number of subscipts are equal to number of dimensioned specified on placeholder
			int numberOfEmptyElm = countEmptyElm(callElm);
			// Example: argument <apply><selector/><ci type="attribute">x</ci><ci type="empty"/><ci
			// type="empty"/></apply> needs exactly two macro subscripts s1, s2. The loop below
			// fills the empties with s1, then s2.
			if (numberOfEmptyElm != elmSubscript.size()){
				throw new XMLFormatException("Macro call parameter for placeholder "+placeholderName+" " +
						"has too few or too many unbound dimensions. ");
			}
			
			
			int paramIndex  = 0;			
			it = callElm.elementIterator(); 
			while(it.hasNext()){
				elm = (Element)it.next();
				String subType = elm.attributeValue("type");
				if ( subType != null && subType.equals("empty") ){
					// Subscripts are expanded too, so they may themselves contain placeholders.
					shallowCopy.add(replacePlaceHolder((Element)elmSubscript.get(paramIndex), placeholders));
					paramIndex++ ;
				} else {
					shallowCopy.add(elm.createCopy());
				}
			}
			
			return shallowCopy;
			
		} else {		
			// Any other element is copied and its children are processed recursively.
			Element shallowCopy = shallowCopyElement(macroEq);
			it = macroEq.elementIterator();
			while (it.hasNext()){
				elm = (Element)it.next();			
				shallowCopy.add(replacePlaceHolder(elm, placeholders));
			}
			return shallowCopy;
		}			
	}
	
	
}
