package com.ibm.rmi.corba;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A dynamic invocation request: target, operation, arguments, result, exceptions and contexts. It
 * is sent through the target's delegate like a stub call (DESIGN 10); a user exception goes into
 * env() as UnknownUserException, a system exception is thrown.
 */
public class RequestImpl extends org.omg.CORBA.Request
{
    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private Context ctx;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private final Environment env;
    private Thread deferred;
    private volatile RuntimeException deferredFailure;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation, NVList arguments,
                       NamedValue result, ExceptionList exceptions, ContextList contexts)
    {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        // Each null argument gets an empty default, so later code never checks for null.
        this.arguments = arguments != null ? arguments : orb.create_list(0);
        // An unnamed ARG_OUT result with a fresh Any, whose type stays null unless set_return_type
        // is called.
        this.result = result != null ? result : orb.create_named_value("", orb.create_any(), ARG_OUT.value);
        this.exceptions = exceptions != null ? exceptions : orb.create_exception_list();
        this.contexts = contexts != null ? contexts : orb.create_context_list();
        this.env = orb.create_environment();
    }

    public org.omg.CORBA.Object target() { return target; }
    public String operation() { return operation; }
    public NVList arguments() { return arguments; }
    public NamedValue result() { return result; }
    public Environment env() { return env; }
    public ExceptionList exceptions() { return exceptions; }
    public ContextList contexts() { return contexts; }
    public Context ctx() { return ctx; }
    public void ctx(Context ctx) { this.ctx = ctx; }

    public Any add_in_arg() { return arguments.add(ARG_IN.value).value(); }
    public Any add_named_in_arg(String name) { return arguments.add_item(name, ARG_IN.value).value(); }
    public Any add_inout_arg() { return arguments.add(ARG_INOUT.value).value(); }
    public Any add_named_inout_arg(String name) { return arguments.add_item(name, ARG_INOUT.value).value(); }
    public Any add_out_arg() { return arguments.add(ARG_OUT.value).value(); }
    public Any add_named_out_arg(String name) { return arguments.add_item(name, ARG_OUT.value).value(); }
    public void set_return_type(TypeCode tc) { result.value().type(tc); }
    public Any return_value() { return result.value(); }

    public void invoke()
    {
        send(true);
    }

    public void send_oneway()
    {
        send(false);
    }

    /** Sends the request (again on RemarshalException) and reads the reply into result and arguments. */
    private void send(boolean responseExpected)
    {
        Delegate delegate = ((ObjectImpl) target)._get_delegate();
        // A RemarshalException restarts the whole request: a new stream, and every argument
        // written again.
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = delegate.request(target, operation, responseExpected);
                for (int i = 0; i < arguments.count(); i++) {
                    NamedValue nv = arguments.item(i);
                    // Only in and inout values are written, in list order.
                    if (nv.flags() == ARG_IN.value || nv.flags() == ARG_INOUT.value) {
                        nv.value().write_value(out);
                    }
                }
                in = delegate.invoke(target, out);
                if (responseExpected) {
                    Any value = result.value();
                    TCKind kind = value.type().kind();
                    // A result typed void or null, as with a fresh Any, reads nothing from the
                    // reply.
                    if (kind != TCKind.tk_void && kind != TCKind.tk_null) {
                        value.read_value(in, value.type());
                    }
                    // Out and inout values follow the result, in argument order, matching the
                    // reply layout.
                    for (int i = 0; i < arguments.count(); i++) {
                        NamedValue nv = arguments.item(i);
                        if (nv.flags() == ARG_OUT.value || nv.flags() == ARG_INOUT.value) {
                            nv.value().read_value(in, nv.value().type());
                        }
                    }
                }
                // A oneway request returns here without reading anything.
                return;
            } catch (RemarshalException e) {
                // send again
            } catch (ApplicationException e) {
                in = e.getInputStream();
                // A user exception goes into env() and is not thrown.
                env.exception(userException(e.getId(), in));
                return;
            } catch (Bounds e) {
                // indexes stay below count()
                throw new INTERNAL(e.toString());
            } finally {
                // Runs on every exit, including a retry, and releases the reply stream, which is
                // null when there was none.
                delegate.releaseReply(target, in);
            }
        }
    }

    /**
     * UnknownUserException holding an Any of the exception read from in with its type code from
     * exceptions(); UNKNOWN when the id is not in exceptions().
     */
    private Exception userException(String id, InputStream in)
    {
        for (int i = 0; i < exceptions.count(); i++) {
            try {
                TypeCode tc = exceptions.item(i);
                if (id.equals(tc.id())) {
                    Any any = orb.create_any();
                    // Reads the exception body from the reply with the matching type code.
                    any.read_value(in, tc);
                    return new UnknownUserException(any);
                }
            } catch (Bounds | org.omg.CORBA.TypeCodePackage.BadKind e) {
                // indexes stay below count(); a type code without an id is skipped
            }
        }
        // COMPLETED_YES because the server did reply.
        return new UNKNOWN("user exception " + id + " not in exceptions()", 0, CompletionStatus.COMPLETED_YES);
    }

    /** Runs invoke() on another thread; poll_response and get_response wait for it. */
    public synchronized void send_deferred()
    {
        // Clears the failure of an earlier deferred call.
        deferredFailure = null;
        deferred = new Thread(() -> {
            try {
                invoke();
            } catch (RuntimeException e) {
                // Only runtime exceptions are kept; an Error ends the thread uncaught.
                deferredFailure = e;
            }
        }, "DII deferred " + operation);
        deferred.setDaemon(true);
        deferred.start();
    }

    public synchronized boolean poll_response()
    {
        if (deferred == null) {
            throw new BAD_INV_ORDER("no deferred request");
        }
        // True once the thread has ended, whether it succeeded or failed.
        return !deferred.isAlive();
    }

    public void get_response() throws org.omg.CORBA.WrongTransaction
    {
        Thread t;
        synchronized (this) {
            // Read under the lock but joined outside it, so send_deferred and poll_response are
            // not blocked while this call waits.
            t = deferred;
        }
        if (t == null) {
            throw new BAD_INV_ORDER("no deferred request");
        }
        try {
            t.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interruption.
            Thread.currentThread().interrupt();
            throw new BAD_INV_ORDER("interrupted while waiting for the response");
        }
        // Set by the deferred thread; join() ensures its write is seen here.
        if (deferredFailure != null) {
            throw deferredFailure;
        }
    }
}
