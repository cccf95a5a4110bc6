/*
 * Base class for the Robolectric tests: before each test it clears the app's static singletons,
 * starts a ShopBackend loaded from shop.json on a free port, and stores that address as the app's
 * base_url. It also lets bindService reach a real ShopifyService. waitFor is the shared way to
 * wait for replies that arrive on other threads, by running the main looper between checks. The
 * backend is stopped after each test.
 */
package com.normevo.store787;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.normevo.store787.services.ShopifyService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.ShopBackend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in on a free loopback port, points the app at it and lets activities
 * bind the real ShopifyService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {

    /**
     * Tests read and edit backend.data to change what the app is served, and read backend.received
     * to see what the app sent.
     */
    protected ShopBackend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        // Runs first, so no singleton from an earlier test keeps the previous Application or
        // base_url.
        resetSingletons();
        backend = new ShopBackend("stubs/backend/shop.json");
        // Port 0 lets the backend pick a free port, which is then written into the base_url.
        int port = backend.start(0);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).edit()
                .putString("base_url", "http://127.0.0.1:" + port + "/").commit();
        ShopifyService service = Robolectric.setupService(ShopifyService.class);
        // Activities that bind ShopifyService get this service's binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShopifyService.class), service.onBind(null));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds (the backend answers on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // A 20 second limit with 20 ms pauses gives about a thousand checks before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs what the backend threads posted to the main thread before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt stops waiting and the test fails below.
                break;
            }
        }
        fail("condition not met in time");
    }

    /** The app's singletons outlive one test's Application: start each test without them. */
    private static void resetSingletons() throws Exception {
        for (String name : new String[]{"com.normevo.store787.providers.AppDetailsProvider",
                "plobalapps.android.baselib.utils.DataManager", "plobalapps.android.baselib.utils.CartDatabase",
                "plobalapps.android.baselib.utils.AppUtility", "plobalapps.android.baselib.utils.AppPreferences",
                "plobalapps.android.baselib.network.ConnectionDetector"}) {
            for (java.lang.reflect.Field field : Class.forName(name).getDeclaredFields()) {
                // Only a static field whose type is the class itself is cleared, such as a
                // CartDatabase field inside CartDatabase; other statics keep their values.
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(name)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
