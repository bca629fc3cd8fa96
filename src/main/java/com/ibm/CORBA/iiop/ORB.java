package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * The ORB: name it in org.omg.CORBA.ORBClass and call ORB.init(args, props).
 */
public class ORB extends com.ibm.rmi.iiop.ORB
{
    public WLMPlugin getWLMPlugin()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public static CDRInputStream createCDRInputStream(ORB orb, byte[] buffer, int length, Connection connection)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public static ServiceContext createServiceContext(int id, byte[] data)
    {
        return new ServiceContext(id, data);
    }

    protected void set_parameters(java.lang.String[] a0, java.util.Properties a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    protected void set_parameters(java.applet.Applet a0, java.util.Properties a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public java.lang.String[] list_initial_services()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object resolve_initial_references(java.lang.String a0) throws org.omg.CORBA.ORBPackage.InvalidName
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public java.lang.String object_to_string(org.omg.CORBA.Object a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object string_to_object(java.lang.String a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.NVList create_list(int a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.NamedValue create_named_value(java.lang.String a0, org.omg.CORBA.Any a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.ExceptionList create_exception_list()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.ContextList create_context_list()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Context get_default_context()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Environment create_environment()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean poll_next_response()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Request get_next_response() throws org.omg.CORBA.WrongTransaction
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_struct_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.StructMember[] a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_union_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.TypeCode a2, org.omg.CORBA.UnionMember[] a3)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_enum_tc(java.lang.String a0, java.lang.String a1, java.lang.String[] a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_alias_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.TypeCode a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_exception_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.StructMember[] a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_interface_tc(java.lang.String a0, java.lang.String a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_string_tc(int a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_wstring_tc(int a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_sequence_tc(int a0, org.omg.CORBA.TypeCode a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int a0, int a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_array_tc(int a0, org.omg.CORBA.TypeCode a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any create_any()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

}
