package com.ec.frmw.bs.calc.engine.calculation;

/**
 * Hold calculation parameter names.
 */
public class EngineParameter 
{
	
	public static final String JOBID = "jobid"; 

	/**
	 * The start and end date of the calculation.
	 */
	public static final String START_DATE = "startdate";
	public static final String END_DATE = "enddate";
	
	/**
	 * The log level. One of {@link LogLevelValue#NODETAIL NODETAIL}, {@link LogLevelValue#MEDIUM MEDIUM}
	 * or {@link LogLevelValue#FULL FULL}.
	 */
	public static final String LOG_LEVEL = "loglevel";
	
	/**
	 * Simulation flag, see {@link SimulateValue}.
	 */
	public static final String SIMULATE = "simulate";
	
	public static final String CALC_COLLECTION_ID = "calc_collection_id";
	
	/**
	 * The data set the calculation should be performed in, see {@link DatasetValue}.
	 */
	public static final String DATASET = "dataset";
	
	/**
	 * Defines what kind of transactions will be used for the calculation. One of
	 * {@link TransactionModeValue#SINGLE SINGLE} or {@link TransactionModeValue#MULTIPLE MULTIPLE}.
	 */
	public static final String TRANSACTION_MODE = "transactionmode";

	/**
	 * The id of the calculation definition.
	 */
	public static final String CALCULATION_ID = "calculation_id";
	
	public static final String PROXY_CALCULATION_ID = "proxy_calculation_id";

	public static final String VALIDATOR_CLASS = "validatorclass";

	public static final String LINK_TO_EVENT = "linktoevent";

	/**
	 * The runners read this response parameter after the engine runs. Only the exact value "Y"
	 * counts as passed.
	 */
	public static final String VALIDATION_STATUS = "validation_status";
	
	/**
	 * Value is one of CalcPeriodValue DAY, MTH or YR.
	 */
	public static final String CALC_PERIOD = "period";
	
	/**
	 * Start date string of the transaction period.
	 */
	public static final String TRANS_STARTDATE = "transaction-startdate";

	/**
	 * @see EngineParameter#TRANS_STARTDATE
	 */
	public static final String TRANS_ENDDATE = "transaction-enddate";

	public static final String TRANS_ISO_STARTDATE = "transaction-iso-startdate";

	public static final String TRANS_ISO_ENDDATE = "transaction-iso-enddate";

	/**
	 * Current time stamp.
	 */
	public static final String TIMESTAMP = "timestamp";
	
	/**
	 * Class name of the log manager.
	 * Do not use the class name directly, call {@link ExecutionContext#createLogManager()} instead.
	 */
	public static final String LOGCLASS = "logclass";

	public EngineParameter(){}
	
	/**
	 * Possible values for calculation parameters of type Y/N (yes/no).
	 */
	public static class YNValue
	{
		/**
		 * Flags are compared with "Y" exactly. Anything else, null included, reads as no.
		 */
		public static final String Y = "Y";
		public static final String N = "N";
	}
	
	/**
	 * Possible values for calculation parameter {@link EngineParameter#TRANSACTION_MODE TRANSACTION_MODE}.
	 */
	public static class TransactionModeValue {
		/**
		 * @see EngineParameter#TRANSACTION_MODE
		 */
		public static final String SINGLE = "SINGLE";
		
		/**
		 * @see EngineParameter#TRANSACTION_MODE
		 */
		public static final String MULTIPLE = "MULTIPLE";
	}

	/**
	 * Possible values for calculation parameter {@link EngineParameter#LOG_LEVEL LOG_LEVEL}.
	 */
	public static class LogLevelValue {
		/**
		 * @see EngineParameter#LOG_LEVEL
		 */
		public static final String NODETAIL = "NODETAIL";
	
		/**
		 * @see EngineParameter#LOG_LEVEL
		 */
		public static final String MEDIUM = "MEDIUM";
	
		/**
		 * @see EngineParameter#LOG_LEVEL
		 */
		public static final String FULL = "FULL";
	}
	
	/**
	 * Possible values for calculation parameter {@link EngineParameter#SIMULATE SIMULATE}.
	 */
	public static class SimulateValue 
	{		
		/**
		 * @see EngineParameter#SIMULATE
		 */
		public static final String Y = "Y";
		
		/**
		 * The runners treat any value but "Y", including a missing one, as not simulated.
		 */
		public static final String N = "N";
	}
	
	/**
	 * Possible values for calculation parameter {@link EngineParameter#CALC_PERIOD CALC_PERIOD}.
	 */
	public static class CalcPeriodValue 
	{		
		/**
		 * @see EngineParameter#CALC_PERIOD
		 */
		public static final String DAY = "DAY";		
		public static final String MTH = "MTH";
		public static final String YR = "YR";
	}
	
	public static class DatasetValue {
		/**
		 * @see EngineParameter#DATASET
		 */
		public static final String DEFAULT = "DEFAULT";
	}
	
}
