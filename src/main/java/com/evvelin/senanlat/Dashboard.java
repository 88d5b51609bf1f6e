/*
 * Builds the launcher list from SECTIONS. Each title is the activity's label from the package
 * manager, or the class's simple name when the activity is not registered. A tap starts the class
 * at the tapped position.
 */
package com.evvelin.senanlat;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the audio sections by title and opens the one tapped. */
public class Dashboard extends ListActivity {

    static final Class<?>[] SECTIONS = {
        Audio227650.class,
        Audio227654.class,
        Audio227655.class,
        Audio227684.class,
        Audio227687.class,
        Audio227688.class,
        Audio227689.class,
        Audio227691.class,
        Audio227693.class,
        Audio227696.class,
        Audio227697.class,
        Audio227702.class,
        Audio227707.class,
        Audio227708.class,
        Audio227711.class,
        Audio227713.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SECTIONS.length];
        for (int i = 0; i < SECTIONS.length; i++) {
            try {
                // loadLabel gives the activity's own label, or the application's label when the
                // activity has none.
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, SECTIONS[i]), 0).loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                titles[i] = SECTIONS[i].getSimpleName();
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The position equals the index in SECTIONS, because the adapter's titles were built from
        // it in the same order.
        startActivity(new Intent(this, SECTIONS[position]));
    }
}
