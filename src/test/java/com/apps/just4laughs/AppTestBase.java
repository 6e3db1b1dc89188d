/*
 * Shared base for the app's Robolectric tests. Before each test it starts the StandInServer on
 * first use and resets it, nulls the app's singletons, empties the contact list and grants the
 * app's runtime permissions. The helpers drive the paused main looper against real time, so
 * subclasses can wait for work that background threads post back, follow the activities the app
 * starts, and read dialogs and on-screen texts.
 */
package com.apps.just4laughs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apps.just4laughs.helper.ContactManager;
import com.apps.just4laughs.utils.RuntimePermissionsHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.branch.referral.Branch;
import stubs.server.StandInServer;

/**
 * Runs the app under Robolectric against the backend and calling-server stand-ins on this machine
 * (the port of the app's api_base_url setting).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static so later tests reuse the server already started instead of binding the port again;
     * between tests it is reset, not stopped.
     */
    protected static StandInServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        if (server == null) {
            server = StandInServer.start(8765);
        }
        // reset runs for every test, the first included, so each one starts from the server's
        // initial state.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        Branch.getInstance().disableTracking(true);
        // App-wide singletons outlive a test in the same sandbox: start each test afresh.
        for (String name : new String[]{"utils.AppHelper", "database.JustForLaughsData", "billing.BillingClientManager",
                "helper.SubscriptionManager"}) {
            // Each named class must declare a static field called instance; otherwise
            // Class.forName or getDeclaredField throws and setup fails.
            Field field = Class.forName("com.apps.just4laughs." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // ContactManager is not among the classes nulled above; its contact list is emptied in
        // place instead.
        ContactManager.getInstance().getAllContact().clear();
        // Granted up front so screens that check these permissions go ahead without a request
        // dialog.
        shadowOf(app).grantPermissions(RuntimePermissionsHelper.STR_ARRAY_ALL_NEEDED_PERMISSIONS);
    }

    /** Runs main-looper work until the condition holds, as background threads post results. */
    protected static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before each pass, so one already true returns at once without
        // idling; the timeout is checked only between passes, so a wait can run about one pass
        // over.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends both the wait and the test.
                fail("timed out");
            }
            // Advances the main looper's clock with real time, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idleUntil(BooleanSupplier condition) {
        // Ten seconds by default.
        idleUntil(condition, 10000);
    }

    /** Waits for the next activity the app starts and brings it up as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T nextActivity(Class<T> type) {
        Intent[] next = new Intent[1];
        // The one-slot array holds each popped intent because a lambda may capture only
        // effectively final locals. Every intent popped while waiting is consumed, so a test
        // wanting a later activity must first drain earlier ones, as CallsTest does with its empty
        // while loops.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Compares class names so a wrong screen fails with both names instead of a cast error.
        if (!next[0].getComponent().getClassName().equals(type.getName())) {
            fail("started " + next[0].getComponent().getClassName() + ", expected " + type.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, next[0]);
        // The started intent is passed on so its extras reach the activity; setup runs the
        // lifecycle through resume and makes the activity visible.
        return controller.setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        // Robolectric supplies a plain intent for the class here, so the activity sees no extras.
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The message of the dialog shown last, once one is showing. */
    protected static String dialogMessage() {
        // Waits up to ten seconds for a showing dialog; a dialog still showing from earlier
        // satisfies this at once.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Works only for dialogs that put their text in android.R.id.message, as AlertDialog does;
        // for others message is null and the next line throws.
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** The visible texts under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Example: a VISIBLE layout holding TextViews "A", an empty one and a GONE "B" yields
        // ["A"].
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
