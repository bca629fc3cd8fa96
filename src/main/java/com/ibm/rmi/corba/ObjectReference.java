package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

/**
 * An object reference made by the ORB from an IOR (string_to_object, read_Object): its only type
 * is the IOR's type id, and its delegate does the rest.
 */
public class ObjectReference extends org.omg.CORBA_2_3.portable.ObjectImpl
{
    private final String[] ids;

    public ObjectReference(IOR ior)
    {
        ids = new String[] { ior.getTypeId() };
    }

    public String[] _ids()
    {
        // A copy, so callers cannot change the stored type id.
        return ids.clone();
    }
}
