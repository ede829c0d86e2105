package com.ixvolix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.ixvolix.android.services.TimerService;
import com.ixvolix.backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: the host's part of binding TimerService, the backend stand-in, test web
 * pages, the speaker stand-in's log, and waiting for work that the app does on other threads.
 */
public final class TestSupport {

    /**
     * Services made by bindTimerService, kept so the next bind or endBoundServices can destroy
     * them; static, so it spans tests.
     */
    private static final List<TimerService> boundServices = new ArrayList<>();
    /**
     * Concurrent map because the web server's handler threads read pages while the test thread
     * adds them.
     */
    private static final Map<String, byte[]> webPages = new ConcurrentHashMap<>();
    private static BackendServer backend;
    private static HttpServer webServer;

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // 10000 ms limit.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs the tasks other threads posted to the main looper, so their callbacks land
            // before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Drains tasks posted since the last check; with a condition that already holds, this
        // drain is all that happens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Everything the speaker stand-in has said in this test, in order. */
    public static List<String> spoken() {
        return ShadowLog.getLogsForTag("SpeechSynthesizer").stream()
                .filter(log -> log.msg.startsWith("speaking: "))
                .map(log -> log.msg.substring("speaking: ".length()))
                .collect(Collectors.toList());
    }

    /**
     * The host's part of binding: activities that bind TimerService get this new service. The services
     * bound before end first, as on a fresh start of the app.
     */
    public static TimerService bindTimerService() {
        // Destroys the services bound earlier first, so at most one bound service stays alive.
        endBoundServices();
        Application app = RuntimeEnvironment.getApplication();
        TimerService service = Robolectric.buildService(TimerService.class).create().get();
        boundServices.add(service);
        IBinder binder = service.onBind(new Intent(app, TimerService.class));
        // Activities that bind after this call receive this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TimerService.class), binder);
        return service;
    }

    /**
     * Ends every TimerService bound so far, as a fresh start of the app would: the screens that
     * earlier tests left open no longer hear the microphone (call before a test speaks to its own).
     */
    public static void endBoundServices() {
        for (TimerService service : boundServices) {
            service.onDestroy();
        }
        boundServices.clear();
        // Runs the main-looper tasks that the onDestroy calls posted, before the next test starts.
        waitFor(() -> true);
    }

    /** Starts the backend stand-in once and points the app's servers at it. */
    public static synchronized void useBackend() throws Exception {
        // One backend per JVM, picked on a free port; the profiles and recipes it holds in memory
        // carry over between tests.
        if (backend == null) {
            backend = BackendServer.start(0, "stubs/backend/recipes.json");
        }
        System.setProperty("ixvolix.backend", "http://127.0.0.1:" + backend.getPort());
    }

    /** Checks that the app started an activity of this type last, and starts it from that intent. */
    public static <T extends Activity> T startNext(Class<T> type) {
        // Robolectric takes this intent off its queue, so each call checks a different started
        // activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Serves body at path (".jpg" as image/jpeg, else html) from a web server on 127.0.0.1; returns its URL. */
    public static synchronized String serveWebPage(String path, byte[] body) throws IOException {
        if (webServer == null) {
            // Port 0 picks a free port; backlog 0 uses the system default.
            webServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            webServer.createContext("/", exchange -> {
                String page = exchange.getRequestURI().getPath();
                byte[] bytes = webPages.get(page);
                exchange.getResponseHeaders().set("Content-Type", page.endsWith(".jpg") ? "image/jpeg" : "text/html");
                // Length -1 sends a 404 with no body.
                exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
                if (bytes != null) {
                    exchange.getResponseBody().write(bytes);
                }
                exchange.close();
            });
            webServer.start();
        }
        // A page served again at the same path replaces the old body; pages persist across tests.
        webPages.put(path, body);
        return "http://127.0.0.1:" + webServer.getAddress().getPort() + path;
    }
}
