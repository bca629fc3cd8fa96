package com.ibm.rmi.pi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The portable interceptors registered with an ORB (by its ORB initializers), and PICurrent.
 * Client interceptors see send_request in the order they were added and the receive points in the
 * reverse order.
 */
public class InterceptorManager
{
    /**
     * Interceptors are only ever added, never removed, so the reverse loops' indices stay valid
     * even if one is added while a loop runs.
     */
    private final List<ClientRequestInterceptor> clientInterceptors = new CopyOnWriteArrayList<>();
    private final List<ServerRequestInterceptor> serverInterceptors = new CopyOnWriteArrayList<>();
    private final CurrentImpl piCurrent = new CurrentImpl();

    public void addClientRequestInterceptor(ClientRequestInterceptor interceptor)
    {
        clientInterceptors.add(interceptor);
    }

    public void addServerRequestInterceptor(ServerRequestInterceptor interceptor)
    {
        serverInterceptors.add(interceptor);
    }

    public CurrentImpl getPICurrent()
    {
        return piCurrent;
    }

    public boolean haveClientInterceptors()
    {
        return !clientInterceptors.isEmpty();
    }

    /** send_request on every client interceptor; a SystemException or ForwardRequest propagates. */
    public void iterateSendRequest(ClientRequestInfoImpl info) throws ForwardRequest
    {
        // The first interceptor that throws ends the loop, and the ones after it never see
        // send_request.
        for (ClientRequestInterceptor interceptor : clientInterceptors) {
            interceptor.send_request(info);
        }
    }

    public void iterateReceiveReply(ClientRequestInfoImpl info)
    {
        // The loop runs in reverse, so the interceptor that saw send_request first sees the reply
        // last.
        for (int i = clientInterceptors.size() - 1; i >= 0; i--) {
            // receive_reply declares no ForwardRequest, but a SystemException from one interceptor
            // still skips the rest.
            clientInterceptors.get(i).receive_reply(info);
        }
    }

    public void iterateReceiveOther(ClientRequestInfoImpl info) throws ForwardRequest
    {
        for (int i = clientInterceptors.size() - 1; i >= 0; i--) {
            clientInterceptors.get(i).receive_other(info);
        }
    }

    public void iterateReceiveException(ClientRequestInfoImpl info) throws ForwardRequest
    {
        for (int i = clientInterceptors.size() - 1; i >= 0; i--) {
            clientInterceptors.get(i).receive_exception(info);
        }
    }

    /** receive_request_service_contexts, then receive_request, on every server interceptor. */
    public void iterateReceiveRequest(ServerRequestInfoImpl info) throws ForwardRequest
    {
        // Every interceptor gets receive_request_service_contexts before any of them gets
        // receive_request.
        for (ServerRequestInterceptor interceptor : serverInterceptors) {
            interceptor.receive_request_service_contexts(info);
        }
        for (ServerRequestInterceptor interceptor : serverInterceptors) {
            interceptor.receive_request(info);
        }
    }
}
