import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The example: a server ORB serves an echo(string) operation, a client ORB calls it with the
 * program's argument and prints the reply, then both ORBs shut down.
 * Run with the JDK single-file launcher against the built classes (see README).
 */
public class Echo
{
    /**
     * The type id is the only entry in both _ids lists. It is what the IOR carries and what _is_a
     * compares against.
     */
    static final String TYPE_ID = "IDL:example/Echo:1.0";

    /** The servant: echo(string) returns its argument. */
    static class EchoServant extends ObjectImpl implements InvokeHandler
    {
        public String[] _ids()
        {
            return new String[] { TYPE_ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            if (!op.equals("echo")) {
                // _is_a and _non_existent never reach here, because ORB.process answers them
                // first. Any other name besides echo is BAD_OPERATION.
                throw new org.omg.CORBA.BAD_OPERATION(op);
            }
            // The argument is read from the request stream before the reply stream is created.
            String s = in.read_string();
            OutputStream out = rh.createReply();
            out.write_string(s);
            return out;
        }
    }

    /** The stub: sends echo(string) and reads the reply. */
    static class EchoStub extends ObjectImpl
    {
        public String[] _ids()
        {
            return new String[] { TYPE_ID };
        }

        String echo(String s) throws Exception
        {
            // A RemarshalException asks the stub to marshal again, so each pass writes a fresh
            // request. Only the reply or another exception ends the loop.
            while (true) {
                try {
                    OutputStream out = _request("echo", true);
                    out.write_string(s);
                    return _invoke(out).read_string();
                } catch (RemarshalException again) {
                    // write the request again
                }
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        // Both ORBs are made as com.ibm.CORBA.iiop.ORB rather than the platform default.
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");

        ORB server = ORB.init(args, props);
        EchoServant servant = new EchoServant();
        // connect gives the servant its key, IOR and delegate, and the IOR string is taken after
        // that.
        server.connect(servant);
        String ior = server.object_to_string(servant);

        ORB client = ORB.init(args, props);
        EchoStub stub = new EchoStub();
        // The stub borrows the delegate of the reference the client ORB built from the string, so
        // echo goes over the client ORB.
        stub._set_delegate(((ObjectImpl) client.string_to_object(ior))._get_delegate());
        System.out.println(stub.echo(args.length > 0 ? args[0] : "hello"));

        client.shutdown(true);
        server.shutdown(true);
    }
}
