package com.ec.eccore.enums;

/**
 * Stand-in for the vendor framework enum of the same name: how a calculation run ended, as kept
 * in the run log.
 */
public enum ExitStatus {
	SUCCESS, SUCCESS_SIMULATE, FAILURE
}
