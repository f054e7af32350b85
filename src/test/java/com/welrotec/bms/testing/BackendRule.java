package com.welrotec.bms.testing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrotec.bms.model.User;
import com.welrotec.bms.net.ApiClient;
import com.welrotec.bms.net.ResultCallback;
import com.welrotec.bms.util.OrderApi;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.State;

/**
 * Test support: the backend stand-in (stubs/backend) running in the test JVM on a free port, with
 * bms.api.url pointing at it and its state back to the seed before each test.
 * <pre>
 *   &#64;Rule public final BackendRule backend = new BackendRule();
 *   ...
 *   BackendRule.await(() -&gt; codeEdit.length() == 4);
 * </pre>
 */
public final class BackendRule extends ExternalResource {
    private static final long WAIT_NANOS = 30_000_000_000L;
    private static Backend running;

    @Override
    protected void before() throws IOException {
        synchronized (BackendRule.class) {
            if (running == null) {
                running = Backend.start(0);
            }
        }
        System.setProperty(ApiClient.BASE_URL_PROPERTY, running.url());
        running.state.reset();
    }

    /** The stand-in's base URL. */
    public String url() {
        return running.url();
    }

    /** The stand-in's data, to arrange a test or check what the app sent. */
    public State state() {
        return running.state;
    }

    /**
     * A rider of the stand-in with a session, stored in the app as its login leaves them; returns
     * the stand-in's user.
     */
    public JSONObject storeLoggedInRider(String phone) {
        JSONObject user = running.state.addUser(phone);
        running.state.login(user);
        new OrderApi(RuntimeEnvironment.getApplication()).saveUser(JSON.parseObject(user.toJSONString(), User.class));
        return user;
    }

    /**
     * Runs the main looper (Robolectric's PAUSED mode) until done holds, as replies arrive from
     * worker threads; fails after thirty seconds of real time (Robolectric fakes the clock), which
     * leaves room for a loaded machine.
     */
    public static void await(BooleanSupplier done) {
        long deadline = System.nanoTime() + WAIT_NANOS;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted while waiting", e);
            }
        }
    }

    /** The network goes down: the app's calls fail to connect until {@link #networkBack()}. */
    public static void networkDown() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
    }

    /** The network is back: the app's calls reach the stand-in again. */
    public void networkBack() {
        System.setProperty(ApiClient.BASE_URL_PROPERTY, running.url());
    }

    /** Waits until the calls the app made so far have answered: calls answer in the order made. */
    public static void awaitEarlierCalls() {
        boolean[] answered = {false};
        ApiClient.checkVersion((ResultCallback) args -> answered[0] = true, 0, null, false);
        await(() -> answered[0]);
    }

    /** Calls one of the stand-in's routes as ApiClient does, to arrange a test; the reply's result. */
    public JSONObject call(String path, String... params) throws IOException {
        StringBuilder query = new StringBuilder(url()).append(path).append('?');
        for (int i = 0; i < params.length; i += 2) {
            query.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8)).append('&');
        }
        try (InputStream in = new URL(query.toString()).openStream()) {
            JSONObject reply = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!reply.getBooleanValue("success")) {
                throw new AssertionError(path + ": " + reply);
            }
            return reply.getJSONObject("result");
        }
    }
}
