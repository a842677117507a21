package com.ec.frmw.bs.calc.common.calcvalue;

import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.frmw.bs.calc.common.exception.CalculationException;
import com.ec.frmw.bs.calc.common.exception.EvaluationException;
import com.ec.frmw.bs.calc.common.exception.ValueCastException;

import java.math.BigDecimal;

/**
 * This class is used to replace double within the calculation memory.
 */
public class ECRealNumber extends Number implements Comparable {
  
	private BigDecimal value;
	public static final ECRealNumber ZERO = ECRealNumber.CreateNumber("0");
	public static final ECRealNumber ONE = ECRealNumber.CreateNumber("1");
	/**
	 * Values with an absolute value below 1E-10 count as zero in div.
	 */
	private static final ECRealNumber ZERO_LIMIT=ECRealNumber.CreateNumber("0.0000000001"); // This constant is used in division operation.
	/**
	 * Digits kept after the decimal point in a quotient.
	 */
	private static final int MAX_SCALE=15; // This constant is used in division operation.
	/**
	 * Static, so one rounding mode serves every instance once resolved.
	 */
	private static int roundingMode=BigDecimal.ROUND_UNNECESSARY; // ROUND_UNNECESSARY means not yet determined, see getRoundingMode()

	private ECRealNumber(BigDecimal value){
		this.value=value;
	}
	
  
	public static ECRealNumber CreateNumber(BigDecimal value){
		return new ECRealNumber(value)  ; 
	}

	public static ECRealNumber CreateNumber(int value){
		return new ECRealNumber(new BigDecimal(value))  ;
	}

	public static ECRealNumber CreateNumber(String value){
		return new ECRealNumber(new BigDecimal(value))  ;
	}

	// <allows access from objects instanciated
	public double doubleValue() {
	  return value.doubleValue() ;
	}

	public float floatValue() {
	  return value.floatValue() ;
	}

	public int intValue() {
	  return value.intValue() ;
	}

	public long longValue() {
	  return value.longValue() ;
	}

	public BigDecimal bigDecimalValue() {
	  return value ;
	}
	// allows access from objects instanciated>

	//<standard methods
	
	public boolean equals(Object obj){
		if (obj instanceof ECRealNumber){
			// Numeric comparison, so 2.0 equals 2.00.
			return value.compareTo(((ECRealNumber) obj).value)==0  ;	
		}else
		{
		  return false;
		}	
	}
	
	public int hashCode(){
	  return value.signum()==0 ? 0 : value.stripTrailingZeros().hashCode();
	}

	public String toString(){
	  return value.toString() ;
	}
	
	//standard methods>

	public int compareTo(Object o) {
	  return this.compareTo((ECRealNumber)o);
	}
	public int compareTo(ECRealNumber v2) {
		return value.compareTo(v2.value);
	}
  
	// operations between ECRealNumber
	
	public ECRealNumber add(ECRealNumber v2){
		return new ECRealNumber(value.add(v2.value));
	}

	public ECRealNumber sub(ECRealNumber v2){
		return new ECRealNumber(value.subtract(v2.value));
	}

	public ECRealNumber mul(ECRealNumber v2) {
		return new ECRealNumber(value.multiply(v2.value));
	}

	/**
	 * Rule for ECRealNumber.div(); Standard rules of arithmetics apply when comparing 
	 * values not presumed to be zero. If both are zero (treatAsZero), return ZERO. If only 
	 * second is zero (treatAsZero), throw an ArithmeticException. Otherwise proceed 
	 * with ordinary division.
	 * @param v2 Divisor ECRealNumber
	 * @return Quotient ECRealNumber
	 */
	public ECRealNumber div(ECRealNumber v2) throws CalculationException {
		// 0/0 within ZERO_LIMIT gives ZERO; a near-zero divisor throws an unchecked
		// ArithmeticException, not a CalculationException.
		boolean thisZero=this.treatAsZero();
		boolean v2Zero=v2.treatAsZero();
		if (thisZero==true && v2Zero==true)
			return ZERO;
		else if (v2Zero==true)
			throw new ArithmeticException("Division by zero.");
		
		// 1/3 gives 0.333333333333333, 15 decimals regardless of operand scale.
		return new ECRealNumber(value.divide(v2.value,MAX_SCALE,getRoundingMode()));
			
	}

	/**
	 * Function for checking if a ECRealNumber should be treated as zero according to
	 * the ZERO_LIMIT constant.
	 */
	public boolean treatAsZero(){
 		BigDecimal absval=value.abs();
 		return (absval.compareTo(ZERO_LIMIT.value)<0);
	}
 
	// power
  
	/**
	 * Raises the value held in this ECRealNumber to the power v2.
	 * Small positive integer exponents are computed exactly, other exponents use Math.pow.
	 * @param v2 ECRealNumber exponent
	 * @return ECRealNumber(resulting value)
	 */
	public ECRealNumber pow(ECRealNumber v2) {
		
	    int exp_as_int=-1;
	    try
	    {
	    	// A fractional exponent throws here and leaves -1, which routes to Math.pow.
	    	exp_as_int=v2.toIntegerExact();
	    }  
	    catch (ArithmeticException exc)
	    {
	    }
	    if (exp_as_int==0)
	    	return ONE; // anything to power of zero equals 1
	    else
	      if (exp_as_int==1)
	    	  return this; // anything to power of 1 is itself
	      else
	      if ((exp_as_int>0)&&(exp_as_int<10)){
	    	  // Exponents 2 to 9 multiply exactly, so 1.1^3 gives 1.331.
	    	  BigDecimal bd=value;
	    	  /*The intent here is to provide an exact value for the small integer situations.
	    	  If instead we were to convert to doublevalue and do Math.pow 
	    	  we would often get results such as pow(2,3)=7.999999999999999.
	    	  */
	    	  for (int i=0;i<exp_as_int-1;i++){
	    		  bd=bd.multiply(value);
	    	  }
	    	  return new ECRealNumber(bd);
	      }
	      else
	      {
	    	 double d1=value.doubleValue();
	    	 double d2=v2.value.doubleValue();
	    	 double res=Math.pow(d1,d2);
	    	 // Keeps the full binary expansion of the double; NaN or infinity, e.g. a negative
	    	 // base with a fractional exponent, makes BigDecimal throw NumberFormatException.
	    	 BigDecimal bd=new BigDecimal(res);
	    	 return new ECRealNumber(bd);
	      }
    
	}

	// end power
  
	// round
	public ECRealNumber round(int numDecimals) throws CalculationException {
		// With HALF_EVEN 2.345 becomes 2.34, with HALF_UP 2.35.
		return new ECRealNumber(value.setScale(numDecimals,getRoundingMode()));
	}
	
	public ECRealNumber round(int numDecimals, int roundMode) throws CalculationException {
		return new ECRealNumber(value.setScale(numDecimals,(roundMode)));
	}
	
	public int toIntegerExact() throws ArithmeticException {
		
		// Throws ArithmeticException for any nonzero fraction; 3.00 gives 3.
		BigDecimal ibd=value.setScale(0,BigDecimal.ROUND_UNNECESSARY);
		
		return ibd.intValue();
	}

	public ECRealNumber abs(){
		return new ECRealNumber(value.abs());
	}

	/**
	 * Base 10 logarithm computed as Math.log(x)/Math.log(10);
	 * denominator error affects exactness at higher values
	 */
	public ECRealNumber logarithm(){
		
		// Goes through double, so precision is limited; zero or a negative value makes BigDecimal
		// throw NumberFormatException.
		double logValue = Math.log(value.doubleValue());
		logValue=logValue/Math.log(10);
		return CreateNumber(new BigDecimal(logValue));
	}

	/**
	 * Natural Log
	 */
	
	public ECRealNumber ln()
	{

		double lnValue = Math.log(value.doubleValue());
    
		return CreateNumber(new BigDecimal(lnValue));
	}
  
	/**
	 * Function for modulo operator, with this ECRealNumber as dividend.
	 * @param v2 the ECRealNumber that is to be used as divisor.
	 * @return ECRealNumber(this mod v2), or this value if v2 is zero
	 */
	public ECRealNumber mod(ECRealNumber v2) throws CalculationException {
		int val1;
		int val2;
		try {
			val1=this.toIntegerExact();
			val2=v2.toIntegerExact();
		}
		catch(Exception ex)
		{
			throw new ValueCastException("Both parameters must be an integer.",ex);
		}
		
		if (val2==0)
			return  CreateNumber(val1);
		else
		{
			// The sign follows the dividend: -7 mod 3 gives -1.
			int resVal=val1%val2;
			return  CreateNumber(resVal);
		}
		
	}

	/**
	 * Function for removing decimal places from this value by rounding down to nearest integer
	 * and returning as an ECRealNumber
	 * @return ECRealNumber(floor of value)
	 */
	public ECRealNumber floor(){    
    
		// Rounds toward negative infinity: -1.5 gives -2.
		return new ECRealNumber(value.setScale(0,BigDecimal.ROUND_FLOOR));

	}

  
  
  
	private int getRoundingMode() throws CalculationException{
	  synchronized (ECRealNumber.class) {

		if (roundingMode!=BigDecimal.ROUND_UNNECESSARY) // allready determined
			return roundingMode;
		else
		{
			// Set before the lookup so later calls return at once and never read the configuration
			// again, even if this call throws.
			roundingMode=BigDecimal.ROUND_HALF_EVEN;  // use as default
		}
			String rmod=null;
			String custkey = "com/ec/frmw/bs/calc/common/rounding_mode";
			try{
				CustomiseView custView = CustomiseMgr.getCustomiseView();
				CustomiseProperty custProp = custView.getProperty(custkey);
				rmod = custProp.getValueString();
			}
			catch(Exception rEx){
				rmod= "HALF_EVEN";
			}
			// Only empty, HALF_EVEN or HALF_UP are accepted; anything else throws
			// EvaluationException.
			if ((rmod==null)||(rmod.equals("")==true)||(rmod.equals("HALF_EVEN")==true)){
				roundingMode= BigDecimal.ROUND_HALF_EVEN;
			}
			else
			{
				if (rmod.equals("HALF_UP")!=true)
					throw new  EvaluationException ("This rounding mode is not supported: "+rmod);
				else
					roundingMode= BigDecimal.ROUND_HALF_UP;

			}
		return roundingMode;
	  }
	}
	
 
}
