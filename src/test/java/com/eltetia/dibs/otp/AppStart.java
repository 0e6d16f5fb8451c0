/*
 * Runs one Robolectric test from main and exits with 0 or 1, so the app can be started from the
 * command line. The test resolves the launcher activity from the package's launch intent, brings
 * it through setup, and prints whether that activity started another screen over itself. Failure
 * traces go to standard error.
 */
package com.eltetia.dibs.otp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app under Robolectric as the launcher would, and prints the screen that
 * the user sees. Not a test (surefire does not pick this name); run it with mvn -q test-compile exec:exec.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class named in the launch intent is loaded and checked to be an Activity, so
        // whichever activity the package declares as its launcher is the one started.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity menu = Robolectric.buildActivity(start, launch).setup().get();
        // Only the first activity started during setup is reported, and its short name is the part
        // after the last dot.
        Intent onTop = shadowOf(menu).getNextStartedActivity();
        System.out.println("Started " + start.getSimpleName() + ": the user sees "
                + (onTop == null ? "the menu" : onTop.getComponent().getClassName().replaceAll(".*\\.", "") + " on top of the menu"));
    }
}
