package com.ibm.rmi.iiop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads that run incoming requests.
 */
public class ThreadPool
{
    /**
     * Unbounded pool that reuses idle threads; daemon threads do not keep the JVM running.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ORB worker");
        t.setDaemon(true);
        return t;
    });

    public void startWorkerThread(WorkUnitImpl work)
    {
        executor.execute(work);
    }

    public void shutdown()
    {
        // After this, startWorkerThread throws RejectedExecutionException.
        executor.shutdown();
    }
}
