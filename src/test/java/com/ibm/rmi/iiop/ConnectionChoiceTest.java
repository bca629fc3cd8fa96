package com.ibm.rmi.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

/**
 * The use records that rank connections for a thread: time stamps, uses and thread switches.
 */
public class ConnectionChoiceTest
{
    @Test
    public void connectionsRankByUseAcrossThreads() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        ORB orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
        Connection first = new Connection(orb, null, false);
        Connection second = new Connection(orb, null, false);

        // first was created before second, so its time stamp is older; any connection counts as
        // more stale than null.
        assertTrue(first.isMoreStaleThan(second));
        assertFalse(second.isMoreStaleThan(first));
        assertTrue(first.isMoreStaleThan(null));
        // only this thread has used them, so neither counts as a use by another thread
        assertEquals(Long.MAX_VALUE, second.considerForCurrentThread());
        assertFalse(first.usedOnCurrentThread());

        // A single-thread executor, so every call below runs on the same other thread.
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            assertTrue(call(other, first::usedOnCurrentThread));
            call(other, () -> { first.updateTimeStamp(); return null; });
            assertFalse(call(other, first::usedOnCurrentThread));
            // Once the other thread has used the first connection itself, it is no longer a use by
            // another thread there.
            assertEquals(Long.MAX_VALUE, (long) call(other, first::considerForCurrentThread));
            // the other thread has never used the second connection: one use, one switch
            long secondAge = call(other, second::considerForCurrentThread);
            assertTrue(secondAge > 0 && secondAge % 3 == 0);
        } finally {
            other.shutdown();
        }

        // The update on the other thread made the first connection newer than the second.
        assertTrue(second.isMoreStaleThan(first));
        // here the first connection has a use that this thread did not make, so it ranks first
        assertTrue(first.considerForCurrentThread() < second.considerForCurrentThread());
        // one use and one switch by another thread since this thread's: 3 * age
        long age = new Connection(orb, null, false).timeStamp - first.timeStamp;
        assertEquals(3 * age, first.considerForCurrentThread());
        orb.shutdown(true);
    }

    /**
     * get() waits for the task and wraps any failure in an ExecutionException.
     */
    private static <T> T call(ExecutorService thread, Callable<T> task) throws Exception
    {
        return thread.submit(task).get();
    }
}
