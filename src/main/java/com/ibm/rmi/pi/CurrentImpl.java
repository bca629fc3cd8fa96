package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * PICurrent: per thread, the IOR chosen for a delegate (the target that workload management picked
 * for the request the thread is making).
 */
public class CurrentImpl
{
    /**
     * Each thread has its own map, and its keys are weak, so a delegate that is no longer
     * referenced elsewhere drops out of the map.
     */
    private final ThreadLocal<Map<ClientDelegate, IOR>> iors = ThreadLocal.withInitial(WeakHashMap::new);

    public IOR getIOR(ClientDelegate delegate)
    {
        return iors.get().get(delegate);
    }

    public void setIOR(ClientDelegate delegate, IOR ior)
    {
        // A null IOR clears the thread's choice for the delegate instead of storing null.
        if (ior == null) {
            iors.get().remove(delegate);
        } else {
            iors.get().put(delegate, ior);
        }
    }
}
