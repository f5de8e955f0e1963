package com.selterex.wordsave;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Drives MainActivity as a user would, for the tests and the start. */
final class AppDriver {
    private AppDriver() {
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String status(Activity a) {
        return text(a, R.id.tvStatus);
    }

    static void setText(Activity a, int viewId, String text) {
        ((TextView) a.findViewById(viewId)).setText(text);
    }

    static String text(Activity a, int viewId) {
        return ((TextView) a.findViewById(viewId)).getText().toString();
    }

    /** Clicks a view, waits for the app's background worker and runs what it posted to the UI. */
    static void click(MainActivity a, int viewId) throws Exception {
        a.findViewById(viewId).performClick();
        settle(a);
    }

    /** Waits for the app's background worker and runs what it posted to the UI thread. */
    static void settle(MainActivity a) throws Exception {
        Field bg = MainActivity.class.getDeclaredField("bg");
        bg.setAccessible(true);
        ((ExecutorService) bg.get(a)).submit(() -> { }).get(120, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button that starts a picker and answers the picker with uri; returns its intent. */
    static Intent pick(MainActivity a, int button, Uri uri) throws Exception {
        click(a, button);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle(a);
        return started.intent;
    }
}
