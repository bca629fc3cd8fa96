package com.ibm.CORBA.iiop;

import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.ORBInitInfoImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * The ORB: name it in org.omg.CORBA.ORBClass and call ORB.init(args, props). It reads its settings
 * once in set_parameters, serves the objects connected to it (it is the server's RequestHandler)
 * and hands DII support objects on to the singleton ORB.
 */
public class ORB extends com.ibm.rmi.iiop.ORB implements RequestHandler
{
    /**
     * The rest of a key with this prefix is the initializer class name, and its value is ignored.
     * For example, "org.omg.PortableInterceptor.ORBInitializerClass.a.B" names class a.B.
     */
    private static final String INITIALIZER_PREFIX = "org.omg.PortableInterceptor.ORBInitializerClass.";

    private WLMPlugin wlmPlugin;
    private String localHost = "localhost";
    private int listenerPort;
    private ServerGIOP serverGIOP;
    /** Connected servants by object key (the key octets as a ByteBuffer). */
    private final Map<ByteBuffer, ObjectImpl> servants = new ConcurrentHashMap<>();

    public WLMPlugin getWLMPlugin()
    {
        return wlmPlugin;
    }

    /** An input stream over an encapsulation received on the connection (which may be null). */
    public static CDRInputStream createCDRInputStream(ORB orb, byte[] buffer, int length, final Connection conn)
    {
        // the connection field is protected: set it from a subclass
        return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, length) {
            {
                // Set in an instance initializer, which runs after the superclass constructor;
                // conn may be null.
                connection = conn;
            }
        };
    }

    public static ServiceContext createServiceContext(int id, byte[] data)
    {
        return new ServiceContext(id, data);
    }

    /** Reads every setting once (DESIGN 3), then runs the ORB initializers. */
    protected void set_parameters(String[] args, Properties props)
    {
        // Each setting comes from props first, then system properties, else the default. A value
        // that is not an int fails init with INITIALIZE.
        requestTimeout = intProperty(props, "com.ibm.CORBA.RequestTimeout", 0);
        locateRequestTimeout = intProperty(props, "com.ibm.CORBA.LocateRequestTimeout", 0);
        fragmentTimeout = intProperty(props, "com.ibm.CORBA.FragmentTimeout", 0);
        allowUserInterrupt = booleanProperty(props, "com.ibm.CORBA.AllowUserInterrupt", false);
        // The cast keeps only the low 16 bits, so an out-of-range value wraps without error.
        addressingDisposition = (short) intProperty(props, "com.ibm.CORBA.AddressingDisposition", 0);
        bufferSize = intProperty(props, "com.ibm.CORBA.BufferSize", 2048);
        socketWriteTimeout = intProperty(props, "com.ibm.CORBA.SocketWriteTimeout", 0);
        useChannelFramework = booleanProperty(props, "com.ibm.CORBA.UseChannelFramework", false);
        commTrace = booleanProperty(props, "com.ibm.CORBA.CommTrace", false);
        cbSupported = booleanProperty(props, "com.ibm.CORBA.CodeBaseSupported", false);
        alwaysSendConnectionContexts = booleanProperty(props, "com.ibm.CORBA.AlwaysSendConnectionContexts", false);
        useWorkQueue = booleanProperty(props, "com.ibm.CORBA.UseWorkQueue", true);
        locateRequest = booleanProperty(props, "com.ibm.CORBA.LocateRequest", false);
        requestRetriesCount = intProperty(props, "com.ibm.CORBA.RequestRetriesCount", 0);
        requestRetriesDelay = intProperty(props, "com.ibm.CORBA.RequestRetriesDelay", 0);
        // Only the low 8 bits are kept, so 258 would become 2.
        maxGIOPMinor = (byte) intProperty(props, "com.ibm.CORBA.MaxGIOPMinor", 2);
        fragmentSize = intProperty(props, "com.ibm.CORBA.FragmentSize", 1024);
        localHost = property(props, "com.ibm.CORBA.LocalHost", "localhost");
        listenerPort = intProperty(props, "com.ibm.CORBA.ListenerPort", 0);
        // Plug-ins are made by class name with a no-arg constructor. An absent or blank name
        // leaves the plug-in null.
        wlmPlugin = (WLMPlugin) instance(property(props, "com.ibm.CORBA.WLMPlugin", null));
        pmiServer = (PMIPlugin) instance(property(props, "com.ibm.CORBA.PMIPlugin", null));
        lsdPlugin = (LSDPlugin) instance(property(props, "com.ibm.CORBA.LSDPlugin", null));

        // Every initializer is made before any runs, so a class that cannot be made stops init
        // before any pre_init.
        List<ORBInitializer> initializers = new ArrayList<>();
        for (String name : initializerNames(props)) {
            initializers.add((ORBInitializer) instance(name));
        }
        // A null args array is passed on as an empty one.
        ORBInitInfoImpl info = new ORBInitInfoImpl(this, args == null ? new String[0] : args);
        for (ORBInitializer initializer : initializers) {
            initializer.pre_init(info);
        }
        // Every pre_init finishes before the first post_init, both in the order initializerNames
        // gives.
        for (ORBInitializer initializer : initializers) {
            initializer.post_init(info);
        }
    }

    private static String property(Properties props, String name, String dflt)
    {
        // props may be null, and then only system properties are read. Values are trimmed, so " 5
        // " parses as 5.
        String value = props == null ? null : props.getProperty(name);
        if (value == null) {
            value = System.getProperty(name);
        }
        return value == null ? dflt : value.trim();
    }

    private static int intProperty(Properties props, String name, int dflt)
    {
        String value = property(props, name, null);
        try {
            return value == null ? dflt : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // The message names property and value, such as com.ibm.CORBA.BufferSize=abc, and the
            // parse error is the cause.
            throw (INITIALIZE) new INITIALIZE(name + "=" + value).initCause(e);
        }
    }

    private static boolean booleanProperty(Properties props, String name, boolean dflt)
    {
        String value = property(props, name, null);
        // Anything but "true" in any case reads as false, so a misspelt value gives false, not the
        // default.
        return value == null ? dflt : Boolean.parseBoolean(value);
    }

    /** The class names of the ORB initializers named in the properties or the system properties. */
    private static List<String> initializerNames(Properties props)
    {
        // props is scanned before system properties, and a name found in both is kept once, at its
        // first place. Within one source the order follows a Set and is not fixed.
        List<String> names = new ArrayList<>();
        List<Properties> sources = new ArrayList<>();
        if (props != null) {
            sources.add(props);
        }
        sources.add(System.getProperties());
        for (Properties source : sources) {
            for (String key : source.stringPropertyNames()) {
                if (key.startsWith(INITIALIZER_PREFIX)) {
                    String name = key.substring(INITIALIZER_PREFIX.length());
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }

    /** A new instance of the named class, null for no name. */
    private static Object instance(String className)
    {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            // The context loader comes first so application classes are found; the ORB's own
            // loader stands in when there is none.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = ORB.class.getClassLoader();
            }
            // This needs an accessible no-arg constructor. Any reflective or linkage failure
            // becomes INITIALIZE with its cause kept.
            return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw (INITIALIZE) new INITIALIZE("cannot instantiate " + className).initCause(e);
        }
    }

    protected void set_parameters(java.applet.Applet a0, java.util.Properties a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /**
     * Gives the servant a fresh object key and an IOR at this ORB's listener (started now if it is
     * not running), and sets a ClientDelegate for that IOR as its delegate.
     */
    public void connect(org.omg.CORBA.Object obj)
    {
        // Only an ObjectImpl can take a delegate.
        if (!(obj instanceof ObjectImpl)) {
            throw new BAD_PARAM("not an ObjectImpl: " + obj);
        }
        ObjectImpl servant = (ObjectImpl) obj;
        int port;
        // The listener starts at most once per ORB, under the lock, so two connects cannot start
        // two. Later connects reuse its port.
        synchronized (this) {
            if (serverGIOP == null) {
                serverGIOP = new ServerGIOP(this, localHost, listenerPort);
            }
            port = serverGIOP.getPort();
        }
        // The key is the 16 octets of a random UUID, high half first and big-endian, so every
        // connect makes a new key.
        UUID uuid = UUID.randomUUID();
        byte[] key = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
            .putLong(uuid.getLeastSignificantBits()).array();
        // The type id is the first _ids entry, so _ids must return at least one. The codebase is
        // the java.rmi.server.codebase property and may be null.
        IOR ior = new com.ibm.rmi.IOR(this, servant._ids()[0], localHost, port, key,
                                      System.getProperty("java.rmi.server.codebase"));
        ClientDelegate delegate = new ClientDelegate();
        delegate.unmarshal(ior);
        delegate.setOrb(this);
        servant._set_delegate(delegate);
        // A wrapped array compares by content, so a lookup that wraps fresh key octets finds this
        // servant.
        servants.put(ByteBuffer.wrap(key), servant);
    }

    /** Forgets the servant: requests for its key then get OBJECT_NOT_EXIST. */
    public void disconnect(org.omg.CORBA.Object obj)
    {
        // The key is read back from the servant's IOR. Removing a key that is not there does
        // nothing.
        com.ibm.rmi.Profile profile = (com.ibm.rmi.Profile) objectToIOR(obj).getProfile();
        servants.remove(ByteBuffer.wrap(profile.getObjectKey()));
    }

    public String object_to_string(org.omg.CORBA.Object obj)
    {
        return objectToIOR(obj).stringify();
    }

    /** A reference for an "IOR:" string; null for the nil IOR. */
    public org.omg.CORBA.Object string_to_object(String str)
    {
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(this, str);
        // The nil IOR gives a null reference, not a stub.
        return ior.isNil() ? null : iorToObject(ior);
    }

    /** Null when the key is served here, else OBJECT_NOT_EXIST. */
    public IOR locate(ObjectKey objectKey)
    {
        // An unknown key throws OBJECT_NOT_EXIST; a null result means no forward, because the
        // object is served here.
        servant(objectKey);
        return null;
    }

    /**
     * Serves one request (DESIGN 7): a pending interceptor exception, _is_a and _non_existent are
     * answered here, every other operation goes to the servant.
     */
    public Object process(ServerRequestReader reader)
    {
        ServerRequestImpl request = (ServerRequestImpl) reader;
        // An exception an interceptor already raised is answered before the key is even looked up.
        if (request.hasException()) {
            return request.createPendingExceptionResponse();
        }
        // An unknown key fails with OBJECT_NOT_EXIST, COMPLETED_NO, before any argument is read.
        ObjectImpl servant = servant(request.getObjectKeyObject());
        String op = request.getOperation();
        if (op.equals("_is_a")) {
            String id = request.read_string();
            // Every object is a CORBA Object; any other id must equal one of the servant's ids
            // exactly.
            boolean isA = id.equals("IDL:omg.org/CORBA/Object:1.0");
            for (String own : servant._ids()) {
                isA |= id.equals(own);
            }
            OutputStream reply = request.createReply();
            reply.write_boolean(isA);
            return reply;
        }
        if (op.equals("_non_existent")) {
            OutputStream reply = request.createReply();
            // This is always false, because the key was found above.
            reply.write_boolean(false);
            return reply;
        }
        // Any other operation needs the servant to be an InvokeHandler. The request serves as both
        // input stream and response handler.
        return ((InvokeHandler) servant)._invoke(op, request, request);
    }

    private ObjectImpl servant(ObjectKey objectKey)
    {
        // The lookup key is a fresh wrap of the octets, equal by content to the one connect
        // stored.
        ObjectImpl servant = servants.get(ByteBuffer.wrap(objectKey.getBytes()));
        if (servant == null) {
            throw new OBJECT_NOT_EXIST(0, CompletionStatus.COMPLETED_NO);
        }
        return servant;
    }

    /** Closes the listener and every connection, and stops the worker threads. */
    public void shutdown(boolean waitForCompletion)
    {
        ServerGIOP server;
        com.ibm.rmi.ClientGIOP client;
        com.ibm.rmi.iiop.ThreadPool pool;
        // The fields are taken and nulled under the lock, so a second shutdown finds nothing to
        // close. The slow closing runs outside the lock.
        synchronized (this) {
            server = serverGIOP;
            client = clientGIOP;
            pool = threadPool;
            serverGIOP = null;
            clientGIOP = null;
            threadPool = null;
        }
        if (server != null) {
            server.shutdown(waitForCompletion);
        }
        if (client != null) {
            client.shutdown();
        }
        if (pool != null) {
            pool.shutdown();
        }
    }

    public String[] list_initial_services()
    {
        // There are no initial services: the list is empty and every name is InvalidName.
        return new String[0];
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws org.omg.CORBA.ORBPackage.InvalidName
    {
        throw new org.omg.CORBA.ORBPackage.InvalidName(name);
    }

    /** The singleton ORB, which makes the DII support objects. */
    private static org.omg.CORBA.ORB singleton()
    {
        // ORB.init() with no arguments gives the process-wide singleton ORB, which makes
        // TypeCodes, Anys and similar objects.
        return org.omg.CORBA.ORB.init();
    }

    public org.omg.CORBA.NVList create_list(int count)
    {
        return singleton().create_list(count);
    }

    public org.omg.CORBA.NamedValue create_named_value(String name, org.omg.CORBA.Any value, int flags)
    {
        return singleton().create_named_value(name, value, flags);
    }

    public org.omg.CORBA.ExceptionList create_exception_list()
    {
        return singleton().create_exception_list();
    }

    public org.omg.CORBA.ContextList create_context_list()
    {
        return singleton().create_context_list();
    }

    public org.omg.CORBA.Context get_default_context()
    {
        return singleton().get_default_context();
    }

    public org.omg.CORBA.Environment create_environment()
    {
        return singleton().create_environment();
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream()
    {
        return singleton().create_output_stream();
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

    public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind kind)
    {
        return singleton().get_primitive_tc(kind);
    }

    public org.omg.CORBA.TypeCode create_struct_tc(String id, String name, org.omg.CORBA.StructMember[] members)
    {
        return singleton().create_struct_tc(id, name, members);
    }

    public org.omg.CORBA.TypeCode create_union_tc(String id, String name, org.omg.CORBA.TypeCode discriminator,
                                                  org.omg.CORBA.UnionMember[] members)
    {
        return singleton().create_union_tc(id, name, discriminator, members);
    }

    public org.omg.CORBA.TypeCode create_enum_tc(String id, String name, String[] members)
    {
        return singleton().create_enum_tc(id, name, members);
    }

    public org.omg.CORBA.TypeCode create_alias_tc(String id, String name, org.omg.CORBA.TypeCode original)
    {
        return singleton().create_alias_tc(id, name, original);
    }

    public org.omg.CORBA.TypeCode create_exception_tc(String id, String name, org.omg.CORBA.StructMember[] members)
    {
        return singleton().create_exception_tc(id, name, members);
    }

    public org.omg.CORBA.TypeCode create_interface_tc(String id, String name)
    {
        return singleton().create_interface_tc(id, name);
    }

    public org.omg.CORBA.TypeCode create_string_tc(int bound)
    {
        return singleton().create_string_tc(bound);
    }

    public org.omg.CORBA.TypeCode create_wstring_tc(int bound)
    {
        return singleton().create_wstring_tc(bound);
    }

    public org.omg.CORBA.TypeCode create_sequence_tc(int bound, org.omg.CORBA.TypeCode element)
    {
        return singleton().create_sequence_tc(bound, element);
    }

    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound, int offset)
    {
        return singleton().create_recursive_sequence_tc(bound, offset);
    }

    public org.omg.CORBA.TypeCode create_array_tc(int length, org.omg.CORBA.TypeCode element)
    {
        return singleton().create_array_tc(length, element);
    }

    public org.omg.CORBA.Any create_any()
    {
        return singleton().create_any();
    }
}
