package com.ec.frmw.bs.calc.engine.calcrule;

import com.ec.frmw.bs.calc.common.CalculationVariable;
import com.ec.frmw.bs.calc.common.calcvalue.CalculationValue;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.engine.exception.EngineException;

/**
 * Denna klass kapslar in en beräkningsvariabel med alla dess detaljer.
 */

class CalculationVariableImpl implements CalculationVariable
{
	/**
	 * Namn på variabeln
	 */
	String name;
	
	/**
	 * Flagga om denna beräkningsvariabel redan har hämtats in
	 */
	boolean dataRead = false;
	
	/**
	 * Object Type (för variabelns klass)
	 */
	String objectType;
	
	/**
	 * Variabelns datatyp
	 */
	String dataType;
	
	/**
	 * Variabelns dimensioner. [A]=>beroende av [A], [A, B]=>beroende av [A] och
	 * [B], ...
	 */
	String[] dimensionObjectTypes;
	
	/**
	 * Datatyperna för variabelns dimensioner.
	 */
	String[] dimensionDataTypes;
	
	/**
	 * Variabelklassens tidsomfång.
	 */
	String classTimeScope;
	
	/**
	 * Variabelns osamplade respektive samplade värden.
	 */
	Object unsampledValues;
	/**
	 * Both value holders are untyped; their contents are whatever the engine stores in them.
	 */
	Object sampledValues;
	
	/**
	 * Beräkningsvariabelns standardvärde för antalet decimaler.
	 */
	CalculationValue defaultNumberOfDecimals;
	
	/**
	 * Om variabel är läsbar/skrivbar
	 */
	boolean readable;
	boolean writeable;
	
	/**
	 * Om variabeln är samplad
	 */
	boolean isSampled = false;
	
	/**
	 * Giltighetsdatum för en samplad variabel. Åtkomst via getters/setters för
	 * en variabel som inte är samplad ger ett EngineException.
	 */
	String validFromDate = null;
	String validToDate = null;
	
	/**
	 * Index på den dimension som svarar mot Daytime respektive ProductionDay.
	 */
	int daytimeDim = -1;
	/**
	 * -1 means the variable has no dimension for Daytime or ProductionDay.
	 */
	int productionDayDim = -1;
	
	/**
	 * Om variabeln är sub-daglig.
	 */
	boolean isSubDaily = false;
	
	/**
	 * A local variable is reported as neither readable nor writeable by the getters, whatever the
	 * stored flags say.
	 */
	boolean localVar = false;
	
	/**
	 * Whether the variable is sampled is fixed here and never changes. It decides whether the
	 * valid-date accessors work or throw.
	 */
	public CalculationVariableImpl(boolean isSampled)
	{
		this.isSampled = isSampled;
	}
	
	/**
	 * Retunerar variabelns datatyp
	 * 
	 * @return Datatyp på beräkningsvariabeln
	 */
	@Override
	public String getDataType()
	{
		return dataType;
	}
	
	/**
	 * Retunerar variabelns dimensioner
	 * 
	 * @return Objekttyperna för variabelns dimensioner
	 */
	@Override
	public String[] getDimensionObjectTypes()
	{
		return dimensionObjectTypes;
	}
	
	public String[] getDimensionDataTypes()
	{
		return dimensionDataTypes;
	}
	
	/**
	 * Retunerar variabelns namn
	 * 
	 * @return Namn på beräkningsvariabeln
	 */
	@Override
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returnerar true om någon av variabelns dimensioner är SUB_DAY.
	 */
	public boolean isSubDailyClass()
	{
		boolean subDay = false;
		
		// Stops at the first SUB_DAY dimension. A variable without dimensions is not sub-daily.
		for (int i = 0; (i < dimensionObjectTypes.length) && !subDay; i++)
			subDay = dimensionObjectTypes[i].equals("SUB_DAY");
		return subDay;
	}
	
	/**
	 * Retunerar variabelns typ
	 * 
	 * @return Typ på beräkningsobjektet
	 */
	@Override
	public String getObjectType()
	{
		return objectType;
	}
	
	/**
	 * Retunerar osamplade variabelvärden
	 * 
	 * @return Osamplade variabelvärden.
	 */
	@Override
	public Object getUnsampledValues()
	{
		return unsampledValues;
	}
	
	/**
	 * Retunerar samplade variabelvärden
	 * 
	 * @return samplade variabelvärden
	 */
	@Override
	public Object getSampledValues()
	{
		return sampledValues;
	}
	
	/**
	 * Retunerar antalet dimensioner i en variabel
	 * 
	 * @return Antalet dimensioner
	 */
	@Override
	public int getNumberOfDimensions()
	{
		// The dimension count is taken from the object type array, so dimensionDataTypes is
		// expected to be the same length.
		return dimensionObjectTypes.length;
	}
	
	/**
	 * Retunerar om variabeln är läsbar
	 * 
	 * @return true om variabeln är läsbar
	 */
	@Override
	public boolean isReadable()
	{
		// Om det är en "local variable" ska vi
		// anta att den inte är "readable".
		return readable && !localVar;
	}
	
	/**
	 * Retunerar om variabeln är skrivbar
	 * 
	 * @return true om variabeln är skrivbar
	 */
	@Override
	public boolean isWriteable()
	{
		// Om det är en "local variable" ska vi
		// anta att den inte är "writeable".
		return writeable && !localVar;
	}
	
	/**
	 * Retunerar om beräknigsvariabeln redan har hämtats in.
	 * 
	 * @return true om redan inläst, false om inte
	 */
	public boolean isDataRead()
	{
		return dataRead;
	}
	
	/**
	 * Returnerar true om beräkningsvariabeln är samplad.
	 * 
	 * @return boolean är variabeln samplad?
	 */
	public boolean isSampled()
	{
		return isSampled;
	}
	
	/**
	 * Markerar variabeln som läsbar. En gång läsbar förblir den läsbar.
	 * 
	 * @param readable
	 *            Om variabeln är läsbar eller ej.
	 */
	public void setReadable(boolean readable)
	{
		this.readable |= readable;
	}
	
	/**
	 * Markerar variabeln som skrivbar. En gång skrivbar förblir den skrivbar.
	 * 
	 * @param writeable
	 *            Om variabeln är skrivbar eller ej.
	 */
	public void setWriteable(boolean writeable)
	{
		this.writeable |= writeable;
	}
	
	/**
	 * Markerar variabeln som inläst. En gång inläst förblir den inläst.
	 * 
	 * @param dataRead
	 *            Om variabeln är inläst eller ej.
	 */
	public void setDataRead(boolean dataRead)
	{
		this.dataRead |= dataRead;
	}
	
	/**
	 * Returnerar beräkningsvariabelns default antal decimaler.
	 * 
	 * @return default antal decimaler
	 */
	@Override
	public CalculationValue getDefaultNumberOfDecimals()
	{
		return defaultNumberOfDecimals;
	}
	
	/**
	 * Retunera giltigt-ifrån-datum för en samplad variabel.
	 * 
	 * @return giltigt-ifrån-datum
	 * @throws CalculationException om variabeln inte är samplad
	 */
	public String getValidFromDate()
			throws CalculationException
	{
		// All four valid-date accessors throw EngineException, a CalculationException, for an
		// unsampled variable. This applies to both reading and writing.
		if (isSampled == false)
		{
			throw new EngineException(
					"Illegal operation/Programming error - call to getValidFromDate for an unsampled variable \""
							+ this.name + "\".");
		}
		
		return validFromDate;
	}
	
	public void setValidFromDate(String validFromDate)
			throws CalculationException
	{
		if (isSampled == false)
		{
			throw new EngineException(
					"Illegal operation/Programming error - call to setValidFromDate for an unsampled variable \""
							+ this.name + "\".");
		}
		
		this.validFromDate = validFromDate;
	}
	
	/**
	 * Retunera giltigt-tillom-datum för en samplad variabel.
	 * 
	 * @return giltigt-tillom-datum
	 * @throws CalculationException om variabeln inte är samplad
	 */
	public String getValidToDate()
			throws CalculationException
	{
		if (isSampled == false)
		{
			throw new EngineException(
					"Illegal operation/Programming error - call to getValidToDate for an unsampled variable \""
							+ this.name + "\".");
		}
		
		return validToDate;
	}
	
	public void setValidToDate(String validToDate)
			throws CalculationException
	{
		if (isSampled == false)
		{
			throw new EngineException(
					"Illegal operation/Programming error - call to setValidToDate for an unsampled variable \""
							+ this.name + "\".");
		}
		
		this.validToDate = validToDate;
	}
}
