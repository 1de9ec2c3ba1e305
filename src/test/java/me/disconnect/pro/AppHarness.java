/*
 * Base class for Robolectric tests. It starts one ServiceStub per JVM and points the app's account
 * and tracker base URLs at it through system properties. Before each test it clears the cached
 * StatusEngine and VPNProvider singletons and resets the server's version, so tests share the
 * server but not in-process state. launch, launchAndSettle and launchPro build from a bare launch
 * up to a paid account. waitFor lets real HTTP worker threads deliver their callbacks by draining
 * the main looper.
 */
package me.disconnect.pro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import me.disconnect.pro.comms.StatusEngine;
import me.disconnect.pro.ux.MainActivity;
import me.disconnect.pro.vpn.VPNProvider;
import servicestub.ServiceStub;

/**
 * Runs the app under Robolectric against the service stand-in, which the app reaches through the
 * system properties DisconnectConfig reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Created when the class loads, so the properties are set before any test touches the app;
     * nothing shown stops the server, so it serves every test in the JVM.
     */
    protected static final ServiceStub mServer = startServer();

    /**
     * The main screen that launchAndSettle started.
     */
    protected ActivityController<MainActivity> mMain;

    private static ServiceStub startServer() {
        try {
            ServiceStub server = new ServiceStub("1.0");
            System.setProperty("account.base.url", server.getBaseUrl());
            System.setProperty("tracker.base.url", server.getBaseUrl());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void resetProcess() {
        // Each test is a new process: the per-process singletons start afresh.
        ReflectionHelpers.setStaticField(StatusEngine.class, "mInstance", null);
        // Cleared for the same reason as StatusEngine's instance.
        ReflectionHelpers.setStaticField(VPNProvider.class, "mProvider", null);
        // Matches the version given at construction, so a test that raises it cannot leak an
        // update offer into the next test.
        mServer.setLatestVersion("1.0");
    }

    /**
     * Starts the activity that the manifest's launcher intent names, as a user does.
     */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent checks that the manifest names a launcher activity; if it
        // does not, info is null and the next line throws.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        // setup runs create, start, resume and visible in order.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Launches and lets the first account creation and its status call finish.
     */
    public MainActivity launchAndSettle() {
        mMain = launch();
        final MainActivity activity = mMain.get();
        // The first status answer stores the pro flag.
        final SharedPreferences store = activity.getSharedPreferences(DisconnectPrefs.SHARED_PREFERENCES_NAME, 0);
        // The key's presence, not its value, is the signal, so this works whether the account
        // comes back free or pro.
        waitFor(() -> store.contains(DisconnectPrefs.KEY_PRO_VERSION));
        return activity;
    }

    /**
     * The account is marked paid on the service, as billing would, and the app refreshes its
     * status.
     */
    protected MainActivity launchPro() {
        MainActivity activity = launchAndSettle();
        final DisconnectPrefs prefs = new DisconnectPrefs(activity);
        // The account is found by the user name the first launch stored, so launchAndSettle must
        // have finished.
        mServer.setPro(prefs.getUserName(), true);
        // The status stored at launch predates setPro, so a fresh call is needed to pick up the
        // change.
        StatusEngine.getInstance(activity).updateStatus();
        waitFor(prefs::isProVersion);
        return activity;
    }

    /**
     * Runs the main looper until the condition holds, while worker threads answer.
     */
    public static void waitFor(BooleanSupplier aCondition) {
        // The deadline is in wall time because the worker threads run in real time while the
        // looper is driven by hand.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs any callbacks already posted, so a condition they satisfy is seen
            // on this pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (aCondition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which is what ends the loop on timeout.
                fail("timed out");
            }
            try {
                // A short sleep gives the workers time to answer without spinning the CPU.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static Intent nextStarted(Activity aActivity) {
        // Pops the next started Intent, so successive calls return successive intents, then null.
        return shadowOf(aActivity).getNextStartedActivity();
    }
}
