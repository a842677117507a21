package com.ec.eccore.util.date;

/**
 * Stand-in for the vendor framework interface com.ec.eccore.util.date.IDaytime: an immutable
 * point in time together with its time scope code. Instances come from DaytimeHelper.
 */
public interface IDaytime {

	/**
	 * @return the wall-clock time as yyyy-MM-ddTHH:mm:ss
	 */
	public String getIsoDaytime();

	/**
	 * @return the wall-clock time followed by the DST flag, S (summer) or W (winter)
	 */
	public String getDstDaytime();

	/**
	 * @return getDstDaytime() for sub-daily daytimes, else getIsoDaytime()
	 */
	public String asString();

	public String getTimeScopeCode();

	public boolean isSubDaily();

	/**
	 * @return true when daylight saving time is in force at this point in time
	 */
	public boolean isSummerTime();
}
