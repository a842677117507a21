package com.ec.frmw.bs.xls.common;

/**
 * Multi-key mapping of a property.
 * Key positions and allowed values are implementation dependent.
 */

public interface IPropertyMapping extends IMultiKeyMapping
{
}
