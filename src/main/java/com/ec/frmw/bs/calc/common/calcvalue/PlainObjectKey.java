package com.ec.frmw.bs.calc.common.calcvalue;

/**
 * Marker interface for different kinds of "plain" objectkeys.
 * 
 */
public interface PlainObjectKey extends ScalarValue {

}
