package com.ibm.org.omg.CORBA.ValueDefPackage;

/**
 * The full description of a value type.
 */
public interface FullValueDescription
{
}
