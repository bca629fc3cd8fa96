package com.ibm.org.omg.SendingContext;

/**
 * The code base of a sending context.
 */
public interface CodeBase
{
}
