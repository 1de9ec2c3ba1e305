/*
 * Launches the app and waits for the tracker spinner to reach position 1. It then advances the
 * main looper ten seconds and prints the visible view tree. print walks depth first, skips any
 * view that is not VISIBLE along with its subtree, and prints spinner selections, non-empty texts
 * and counter values.
 */
package me.disconnect.pro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import me.disconnect.pro.ux.MainActivity;
import me.disconnect.pro.ux.tracking.CounterButton;

/**
 * The README's start command: launches the app as its users do, against the service stand-in,
 * and prints what the main screen shows. Not part of the test run.
 */
public class AppStart extends AppHarness {

    @Test
    public void start() {
        MainActivity activity = launchAndSettle();
        final Spinner spinner = (Spinner) activity.findViewById(R.id.tracker_spinner);
        waitFor(() -> spinner.getSelectedItemPosition() == 1);
        // Ten seconds of the tracker picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View aView) {
        if (aView.getVisibility() != View.VISIBLE) {
            return;
        }
        // The Spinner check comes before TextView and ViewGroup because a Spinner is a ViewGroup;
        // printing only its selected view avoids walking its adapter children.
        if (aView instanceof Spinner) {
            System.out.println("[spinner] " + ((TextView) ((Spinner) aView).getSelectedView()).getText());
        } else if (aView instanceof TextView && ((TextView) aView).getText().length() > 0) {
            System.out.println(((TextView) aView).getText());
        } else if (aView instanceof CounterButton) {
            // Read by reflection from the field mValue.
            System.out.println("[counter] " + ReflectionHelpers.getField(aView, "mValue"));
        } else if (aView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
                print(((ViewGroup) aView).getChildAt(i));
            }
        }
    }
}
