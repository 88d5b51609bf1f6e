/*
 * Runs the app's dashboard under Robolectric and prints it as text: the title, then each row next
 * to the simple name of the section class at the same index of Dashboard.SECTIONS. When the system
 * property section names one of those classes, that row is clicked and the section's activity is
 * built from the intent the click started. Then the texts under its music controls and its
 * recycler are printed.
 */
package com.evvelin.senanlat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The start example: opens Dashboard as the host does and prints its screen; -Dsection=AudioNNNNNN taps that row. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Every data source the media player is given reports a 2000 ms duration and no
        // preparation delay, so a screen that plays audio while it starts has media info for any
        // source.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = dashboard.getListView();
        System.out.println("== " + dashboard.getTitle());
        // With no property the name is empty, which matches no class name, so tapped stays -1 and
        // only the dashboard is printed.
        String section = System.getProperty("section", "");
        int tapped = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Assumes the adapter's rows line up one to one with SECTIONS; a longer adapter would
            // index past the array.
            System.out.println("  " + list.getAdapter().getItem(i) + "  [" + Dashboard.SECTIONS[i].getSimpleName() + "]");
            if (Dashboard.SECTIONS[i].getSimpleName().equals(section)) {
                tapped = i;
            }
        }
        if (tapped >= 0) {
            list.performItemClick(null, tapped, tapped);
            // The intent the click started carries its extras into the section activity built
            // below.
            Intent next = Shadows.shadowOf(dashboard).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) Dashboard.SECTIONS[tapped], next).setup().get();
            host.run();
            System.out.println("== " + screen.getTitle());
            print(screen.findViewById(R.id.music_controls), "  | ");
            print(screen.findViewById(R.id.recycler), "  ");
        }
    }

    /**
     * Depth-first walk that prints every non-empty TextView, Buttons included, all at the same
     * indent; empty texts and views that are neither print nothing.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
