/*
 * Base for the app's Robolectric tests: each test first gets a stored user, an HttpServer on
 * BASE_URL's port and a built MainActivity showing the service menu. The server's one handler
 * strips the path's slash, records the posted JSON in posted and replies through the function a
 * test put in answers for that path, so a test can swap an answer between steps. JUnit runs this
 * @Before ahead of a subclass's own, which then registers answers and opens a screen. The helpers
 * act through the main looper, and waitUntil keeps idling it while replies arrive from other
 * threads.
 */
package com.ixlefen.maxipay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.ixlefen.maxipay.ServiceClient.PrefsManager;
import com.ixlefen.maxipay.Utilities.Constants;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Starts MainActivity with a signed-in user, and a server of the tests' own on BASE_URL's port that
 * answers each path as a test says and keeps what was posted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The user's number in the 233XXXXXXXXX form stored as ussd_entity_code; screens show it and
     * payments send it as the initiator.
     */
    protected static final String USER_NUMBER = "233241234567";

    protected MainActivity activity;
    protected HttpServer server;
    /**
     * Concurrent maps because the server thread reads answers and fills posted while the test
     * thread reads them.
     */
    protected final Map<String, Function<JSONObject, String>> answers = new ConcurrentHashMap<>();
    protected final Map<String, List<JSONObject>> posted = new ConcurrentHashMap<>();

    @Before
    public void startApp() throws Exception {
        // commit() writes at once, before the activity is built, and the JSON key matches HTUser's
        // field so Gson fills it.
        RuntimeEnvironment.getApplication().getSharedPreferences(PrefsManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PrefsManager.USER_KEY, "{\"ussd_entity_code\":\"" + USER_NUMBER + "\"}").commit();
        server = HttpServer.create(new InetSocketAddress("localhost", new URL(Constants.BASE_URL).getPort()), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so /gwcl/account becomes gwcl/account, the form of the
            // Constants paths.
            String path = exchange.getRequestURI().getPath().substring(1);
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Recorded before answering, so a request whose answer fails is still in posted.
                posted.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(request);
                byte[] body = answers.get(path).apply(request).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // A path with no answer (answers.get gives null) or a body that isn't JSON ends
                // here; RequestManager then throws JSONException.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected void answer(String path, String json) {
        answers.put(path, request -> json);
    }

    /**
     * Throws if nothing was posted to the path; tests check for no posts with posted.get instead.
     */
    protected JSONObject lastPosted(String path) {
        List<JSONObject> requests = posted.get(path);
        return requests.get(requests.size() - 1);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit; the looper is idled before each check so results posted to the main
        // thread are handled.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /**
     * Runs the action and waits for the alert that follows; the progress dialog doesn't count.
     */
    protected static AlertDialog alertAfter(Runnable action) throws InterruptedException {
        // Compared by identity so an alert left showing from an earlier step doesn't end the wait;
        // ProgressDialog is excluded because it is itself an AlertDialog.
        final Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != before && latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected String messageAfterClick(int id) throws InterruptedException {
        return message(alertAfter(() -> click(id)));
    }

    protected static String message(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    protected static void press(AlertDialog alert, int button) {
        alert.getButton(button).performClick();
        idle();
    }
}
