package com.zalberio.pavview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: launches MainActivity on a TV under Robolectric, then plays the web page's part
 * from the calls file named by -Dcalls, one line at a time:
 * {@code <PavViewNative method> [argument]}, {@code key <KEYCODE name without KEYCODE_>}, or
 * {@code back}. Prints each window event that reaches the page and each activity the app starts.
 * Run with {@code mvn -B test -Dtest=RunApp -Dcalls=FILE}; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private int printed;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")));
        MainActivity activity = WebPage.launch(true).get();
        ShadowActivity shadow = shadowOf(activity);
        System.out.println("started " + activity.getClass().getName());
        report(shadow);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("back")) {
                activity.getOnBackPressedDispatcher().onBackPressed();
            } else if (parts[0].equals("key")) {
                WebPage.press(activity, KeyEvent.keyCodeFromString("KEYCODE_" + parts[1]));
            } else {
                WebPage.call(activity, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            }
            WebPage.idle(1500);
            report(shadow);
        }
        System.out.println("finishing: " + activity.isFinishing());
    }

    private void report(ShadowActivity shadow) {
        List<String[]> events = WebPage.events();
        for (; printed < events.size(); printed++) {
            String[] event = events.get(printed);
            System.out.println("  event " + event[0] + (event[1].isEmpty() ? "" : " " + event[1]));
        }
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            System.out.println("  activity " + started.getAction() + " " + started.getType() + " " + started.getData());
        }
    }
}
