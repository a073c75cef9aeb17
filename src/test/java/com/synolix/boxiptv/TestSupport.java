package com.synolix.boxiptv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.encryption.Encrypt;
import com.synolix.boxiptv.util.Config;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** What the tests share: the stand-in server, the profile the login would have stored, waiting. */
public final class TestSupport {
    /**
     * The port here must match the one passed to StandInServer.start below.
     */
    public static final String SERVER = "http://127.0.0.1:18080";
    public static final String PROFILE = "Home";
    private static StandInServer server;

    private TestSupport() { }

    /** The stand-in of the panel and of the app's API, on the port api.one names; one per JVM. */
    public static synchronized StandInServer server() {
        // Started lazily and kept in a static, so every test in the JVM shares one server and its
        // request log.
        if (server == null) {
            // The catalogue path is relative, so tests must run from the project directory.
            server = StandInServer.start(18080, new File("stubs/standin/catalogue.json"));
        }
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return context().getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
    }

    /**
     * The app prefs that SplashActivity stores from an active licence answer: tests begin behind
     * the licence check, which the licence stand-in always refuses.
     */
    public static void licensed() {
        // Started first so the server is listening before any screen asks it.
        server();
        prefs().edit().putString("appname", "BoxIPTV").putString("appid", "1").putString("customerid", "1")
                .putString("expire", "2100-01-01").putString("status_app", "Active")
                .putString("support_email", "support@localhost").putString("support_phone", "000")
                .putString("settings_app", "yes").putString("settings_account", "yes")
                .putString("portal", SERVER).commit();
    }

    /**
     * Behind the licence check, stores the stand-in's account under PROFILE with the prefs that the
     * login and the first download keep, and loads it into Config as the home screen does.
     */
    public static void signIn() {
        licensed();
        // Registers Picasso's provider, so Picasso has its context before the home screen loads
        // images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        AccountStore accounts = new AccountStore(context());
        // signIn can run more than once in a JVM; the account is added only when PROFILE is not
        // yet stored.
        if (accounts.getAccount(PROFILE) == null) {
            accounts.addAccount(PROFILE, Encrypt.encrypt("demo"), Encrypt.encrypt("demo1234"), Encrypt.encrypt(SERVER));
        }
        // epg_manual_download "yes" keeps the home screen from opening the first download.
        prefs().edit().putString("xciptv_profile", PROFILE).putString("epg_manual_download", "yes")
                .putString("status_acc", "Active").putString("message", "").putString("is_trial", "0")
                .putString("max_connections", "1").putString("exp_date", "4102444800")
                .putString("timezone", "UTC").commit();
        // Building the home screen once writes its default prefs and loads the profile into
        // Config.
        Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** A time zone in which it is now 14:xx, an hour that a 12-hour clock reads as morning. */
    public static TimeZone afternoon() {
        // Worked example: at 09:xx UTC, (14 - 9 + 24) % 24 = 5 gives GMT+5, where it is 14:xx; at
        // 20:xx UTC it gives GMT+18.
        int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        return TimeZone.getTimeZone("GMT+" + (14 - hour + 24) % 24);
    }

    /**
     * Runs the check, and once more if it failed while an hour began: the stand-in's guide times
     * and the screens' "now" follow the current hour.
     */
    public static void withinAnHour(Runnable check) {
        // Hours since the epoch; a second run happens only if this number changed during the
        // failing run.
        long hour = System.currentTimeMillis() / 3600000;
        try {
            check.run();
        } catch (AssertionError e) {
            // A failure within the same hour is real and is thrown again.
            if (hour == System.currentTimeMillis() / 3600000) {
                throw e;
            }
            check.run();
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idles before each check, so results already posted are delivered before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds is never
            // reported as a timeout.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the stand-in has been asked for a request that contains the text. */
    public static String waitForRequest(String part) {
        // A one-element array lets the lambda hand back the matching request.
        String[] found = new String[1];
        waitFor(() -> {
            for (String r : server().requests()) {
                if (r.contains(part)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The texts of the visible TextViews (buttons too) under the view, in layout order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Skips both INVISIBLE and GONE views, together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; each text found ends with a newline.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
