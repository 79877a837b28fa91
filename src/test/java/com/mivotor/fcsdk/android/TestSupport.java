/*
 * Base class for Robolectric tests that run SDK clients against a GatewayServer started in the
 * same JVM. A test calls startGateway first, then createUc or startedUc, which record each UC so
 * that tearDownClients stops every session and the gateway after each test. waitFor pumps the main
 * looper and sleeps until a condition holds or 30 s of real time pass. Events records UCListener
 * callbacks as strings and waits for them the same way.
 */
package com.mivotor.fcsdk.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCFactory;
import com.mivotor.fcsdk.android.uc.UCListener;
import com.mivotor.fcsdk.gateway.GatewayServer;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Shared set-up for tests that run SDK clients against the gateway stand-in on loopback. */
public abstract class TestSupport {

    /**
     * Null until startGateway runs; createUc reads it, so startGateway must come first.
     */
    protected GatewayServer gateway;
    private final List<UC> ucs = new ArrayList<>();

    static { if (System.getenv("SDK_LOG") != null) { org.robolectric.shadows.ShadowLog.stream = System.out; } }

    protected GatewayServer startGateway() throws Exception {
        gateway = new GatewayServer(0);
        gateway.start();
        return gateway;
    }

    @After
    public void tearDownClients() throws Exception {
        for (UC uc : ucs) {
            // Every UC created is stopped here, including any whose session was never started.
            uc.stopSession();
        }
        if (gateway != null) {
            gateway.stop();
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A UC for the user, not started. */
    protected UC createUc(String user, Events events) {
        UC uc = UCFactory.createUc(context(), gateway.sessionId(user), events);
        ucs.add(uc);
        return uc;
    }

    /** A UC for the user with a started session. */
    protected UC startedUc(String user, Events events) {
        UC uc = createUc(user, events);
        uc.setNetworkReachable(true);
        uc.startSession();
        try {
            // A failed wait is rethrown with what the gateway received from the user and whether
            // it holds a session for them.
            events.await("started");
        } catch (AssertionError e) {
            throw new AssertionError("gateway received from " + user + ": " + gateway.received(user)
                    + ", session " + gateway.hasSession(user), e);
        }
        return uc;
    }

    /** Runs the main looper (where the SDK posts its work) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        waitFor(condition, 10);
    }

    /**
     * Runs the main looper until the condition holds, moving its clock on by the step (in ms) each
     * round, so that the SDK's delayed work (reconnect waits, timers) comes due.
     */
    public static void waitFor(Callable<Boolean> condition, long stepMillis) {
        // The 30 s limit is measured in real time, not looper time; each round moves the looper
        // clock by the step and also sleeps 10 ms.
        long end = System.currentTimeMillis() + 30000;
        try {
            // The condition is checked before any looper step, so one that already holds returns
            // at once without running the looper.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    dumpThreads();
                    // fail throws AssertionError, which is not an Exception, so the catch below
                    // lets it pass unwrapped.
                    fail("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the given time pass while the main looper runs. */
    public static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Example: pause(1500) loops until 1.5 s of real time have passed, moving the looper clock
        // on by 10 ms each round.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** What every thread is doing, for a wait that timed out. */
    private static void dumpThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            System.err.println("Thread " + thread.getKey().getName() + " " + thread.getKey().getState());
            for (StackTraceElement frame : thread.getValue()) {
                System.err.println("    at " + frame);
            }
        }
    }

    /** Records listener calls as short strings, in order, from any thread. */
    public static class Events implements UCListener {
        /**
         * add, has and copy lock the instance; the list itself is public for callers that read it
         * directly.
         */
        public final List<String> list = new ArrayList<>();

        public synchronized void add(String event) {
            list.add(event);
        }

        public synchronized boolean has(String event) {
            return list.contains(event);
        }

        public synchronized List<String> copy() {
            return new ArrayList<>(list);
        }

        public void await(final String event) {
            await(event, 10);
        }

        public void await(final String event, long stepMillis) {
            try {
                // Strings must match exactly, e.g. a retry is recorded as "retry 2 500" with both
                // attempt and delay.
                waitFor(() -> has(event), stepMillis);
            } catch (AssertionError e) {
                // The message lists everything recorded so far.
                throw new AssertionError("no '" + event + "' in " + copy(), e);
            }
        }

        @Override public void onSessionStarted() { add("started"); }
        @Override public void onSessionNotStarted() { add("notStarted"); }
        @Override public void onSystemFailure() { add("systemFailure"); }
        @Override public void onConnectionLost() { add("lost"); }
        @Override public void onConnectionRetry(int attempt, long delay) { add("retry " + attempt + " " + delay); }
        @Override public void onConnectionReestablished() { add("reestablished"); }
        @Override public void onGenericError(String type, String reason) { add("error " + type + " " + reason); }
    }
}
