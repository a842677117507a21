/*
 * Shared string constants for parameter names, period and increment attribute names, time scope
 * and key markers, execution order and data types.
 */
package com.ec.frmw.bs.calc.common;

/**
 * Global string constants.
*/
public class GlobalConstants {
	public final static String CALC_COLLECTION_ID_PARAM_NAME = "CalcCollectionId";
	
	public final static String PERIOD_START_ATTR_NAME = "PeriodStartDate";
	public final static String PERIOD_END_ATTR_NAME = "PeriodEndDate";
	/**
	 * The _SD variants name the time-of-day counterparts of the date attributes, used for
	 * sub-daily periods.
	 */
	public final static String PERIOD_START_ATTR_NAME_SD = "PeriodStartTime";
	public final static String PERIOD_END_ATTR_NAME_SD = "PeriodEndTime";
	public final static String INCREMENT_START_ATTR_NAME = "IncrementStartDate";
	public final static String INCREMENT_START_ATTR_NAME_SD = "IncrementStartTime";
	public final static String INCREMENT_END_ATTR_NAME = "IncrementEndDate";
	public final static String JOB_NAME_PARAM_NAME = "JobName";
	public final static String DATASET_PARAM_NAME = "DataSet";
	/**
	 * CalculationDaytimeHelper uses this as the object type of sub-daily DateValues, and
	 * PeriodHelper ranks it as the smallest time scope.
	 */
	public final static String SUBDAY = "SUB_DAY";
	public final static String SUMMERTIME = "SUMMER_TIME";
	public final static String GLOBAL_KEY = "GLOBAL";
	
	/**
	 * Non-static inner classes used only as holders of constants; their constants are read through
	 * the class name.
	 */
	public class ExecOrder {
		public static final String ASCENDING = "ASCENDING";
		public static final String DESCENDING = "DESCENDING";

	}
	
	
	public class DataType {
		public static final String STRING = "STRING";
		public static final String DATE = "DATE";
		public static final String NUMBER = "NUMBER";
	}

}
