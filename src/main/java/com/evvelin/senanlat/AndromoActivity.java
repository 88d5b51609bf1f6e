/*
 * Provides the shared lifecycle for the section screens. onCreate has the subclass inflate its
 * layout through setContentView(). It then shows the action bar's Up arrow only when the toolbar
 * is on and a parent screen resolves. Pressing Up opens that parent with FLAG_ACTIVITY_CLEAR_TOP
 * and finishes this screen. The parent is the first class name the subclass returns from
 * getParentClassNamesArray(), loaded by reflection.
 */
package com.evvelin.senanlat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of the section screens: content view, action bar title and Up navigation to the parent screen. */
public abstract class AndromoActivity extends Activity {

    /** Tells whether the parent screen named by getParentClassNamesArray() can be opened. */
    public static class ParentChecker {
        /**
         * The itemId argument is not consulted. Reachability depends only on whether parentClass
         * resolves a class for the activity.
         */
        public boolean isReachable(Activity activity, String itemId) {
            return parentClass(activity) != null;
        }
    }

    /**
     * Returns null for an activity outside this hierarchy, for a null or empty name array, and
     * when the first name fails to load. Only element zero is tried, so later names are ignored.
     */
    static Class<?> parentClass(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
        try {
            return names != null && names.length > 0 ? Class.forName(names[0]) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so subclasses can find their views from this point on.
        // The action bar is queried only afterwards.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings an existing parent instance forward and closes the screens above
            // it. finish then removes this one.
            startActivity(new Intent(this, parentClass(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Routes the framework retention hook through onRetainCustomNonConfigurationInstance, so a
        // subclass overrides that method instead. The base version returns null and retains
        // nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTextColor);
}
