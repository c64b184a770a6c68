package com.igaworks.v2.core;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.igaworks.v2.core.internal.network.HttpRequest;
import com.igaworks.v2.core.internal.network.TaskThread;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import tracker.StubTrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each test gets a new controller, storage and stand-in server, as a fresh app process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AbxTestSupport {
    protected static final String APP_KEY = "testappkey";
    protected static final String SECRET_KEY = "0123456789abcdefghijkl";

    protected StubTrackingServer server;
    protected Context context;
    protected AbxController controller;

    @Before
    public void startProcess() throws Exception {
        server = new StubTrackingServer();
        HttpRequest.serverUrl = server.url();
        context = RuntimeEnvironment.getApplication();
        controller = AbxController.getInstance();
    }

    @After
    public void endProcess() throws InterruptedException {
        endController();
        AbxDatabase.getInstance(context, null).close();
        ReflectionHelpers.setStaticField(AbxDatabase.class, "instance", null);
        AdvertisingIdClient.answer = null;
        GooglePlayServicesUtil.answer = 1;
        server.stop();
    }

    /**
     * Ends this controller as a process end would, keeping storage, and makes the next one.
     */
    protected void restartProcess() throws InterruptedException {
        endController();
        controller = AbxController.getInstance();
    }

    private void endController() throws InterruptedException {
        for (String name : new String[] {"httpThread", "logThread"}) {
            TaskThread thread = ReflectionHelpers.getField(controller, name);
            thread.quitSafely();
            thread.join(10000);
        }
        ReflectionHelpers.setStaticField(AbxController.class, "instance", null);
        AbxController.state = AbxController.ProcessState.NOT_YET;
        AbxController.gdprForgetMe = null;
        AbxController.gdprForgetMeSync = null;
        AbxController.dailyFirstOpenSent = null;
        AbxController.deviceId = null;
        AbxController.paused = false;
        RemoteConfig.appScanServerOff = false;
        RemoteConfig.maxCustomPropertyKeys = 100;
    }

    /**
     * Moves the clock on, which lets the delayed work that is then due run on the log thread.
     */
    protected void advanceClock(Duration duration) throws InterruptedException {
        ShadowSystemClock.advanceBy(duration);
        drainLogThread();
    }

    /**
     * Waits up to five seconds for the condition.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * initContext and initialize as an app calls them; firstRun false stores the first open as done.
     */
    protected void initialize(boolean firstRun) throws Exception {
        controller.initContext(context);
        if (!firstRun) {
            database().putLong("isFirstOpen", 1L);
        }
        controller.initialize(APP_KEY, SECRET_KEY);
        drainLogThread();
        assertEquals(AbxController.ProcessState.FINISH, AbxController.state);
    }

    protected AbxDatabase database() {
        return AbxDatabase.getInstance(context, null);
    }

    /**
     * Returns once what is now queued on the log thread has run.
     */
    protected void drainLogThread() throws InterruptedException {
        drain(controller.getLogThread()::post);
    }

    /**
     * Returns once what is now queued on the log thread, then the HTTP thread, then what those
     * handed back to the log thread, has run.
     */
    protected void drainThreads() throws InterruptedException {
        drainLogThread();
        drain(controller::postToHttpThread);
        drainLogThread();
    }

    private static void drain(Consumer<Runnable> thread) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        thread.accept(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * The events of every bulk upload the stand-in has received, in order.
     */
    protected List<JSONObject> uploadedEvents() throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (StubTrackingServer.Request request : server.await("/events", 0, 0)) {
            JSONArray batch = new JSONObject(request.body).getJSONArray("events");
            for (int i = 0; i < batch.length(); i++) {
                events.add(batch.getJSONObject(i));
            }
        }
        return events;
    }

    /**
     * The first uploaded event of that name, waiting for it up to five seconds.
     */
    protected JSONObject awaitEvent(String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (JSONObject event : uploadedEvents()) {
                if (name.equals(event.getString("name"))) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name + " reached the server: " + server.requests());
    }
}
