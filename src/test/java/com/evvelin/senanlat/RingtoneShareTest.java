/*
 * Checks, for each dashboard section, the long-press menu on a track row: setting a track as
 * ringtone, notification or alarm sound, and sharing it. setUp starts as a fresh install with
 * neither settings-write nor storage granted, registers MediaStoreProvider under MediaStore's
 * authority, and opens the section from the dashboard. Tests then grant, refuse or answer
 * permission requests and pick menu items through longPress. They read the result from the
 * default-sound setting, the provider's rows, toasts and started activities, while assertDefault
 * follows a default-sound URI through the provider to the copied file and compares its bytes with
 * the track's asset.
 */
package com.evvelin.senanlat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Set a track as ringtone / notification / alarm sound, and share, in every section. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Menu labels as the context menu shows them; menu and longPress compare items by this text.
     */
    private static final String RINGTONE = "Set as ringtone";
    private static final String NOTIFICATION = "Set as notification sound";
    private static final String ALARM = "Set as alarm sound";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> sections() {
        List<Object[]> result = new ArrayList<>();
        for (int i = 0; i < Dashboard.SECTIONS.length; i++) {
            result.add(new Object[] { Dashboard.SECTIONS[i].getSimpleName(), i });
        }
        return result;
    }

    private final int index;
    private final String name;
    private Application app;
    private Host host;
    private Activity screen;
    private String[] files;
    private String[] titles;

    public RingtoneShareTest(String name, int index) {
        this.name = name;
        this.index = index;
    }

    @Before
    public void openSection() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh install: neither settings-write nor storage is granted (Robolectric grants them by default)
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SETTINGS, STORAGE);
        // MODE_DEFAULT: the Modify system settings switch has not been touched.
        setWriteSettings(AppOpsManager.MODE_DEFAULT);
        // The code's inserts, queries and file opens on MediaStore reach MediaStoreProvider below.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Mounted by default; one test unmounts it to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source the player opens reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new Host();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // Tapping the section's row makes the dashboard start it; that intent is then used to
        // build the section activity.
        dashboard.getListView().performItemClick(null, index, index);
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Dashboard.SECTIONS[index];
        screen = Robolectric.buildActivity(type, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        host.run();
        // File names and titles of the section's tracks, at the same positions as the rows.
        files = app.getResources().getStringArray(R.array.class.getField(name + "_track_files").getInt(null));
        titles = app.getResources().getStringArray(R.array.class.getField(name + "_track_titles").getInt(null));
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        // Both permissions are given up front, so each choice sets its sound without any dialog.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(STORAGE);
        longPress(0, RINGTONE);
        host.run();
        // Track 0 as ringtone, track 1 as notification and track 0 again as alarm each land in the
        // public folder of their own type.
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, 0);
        longPress(1, NOTIFICATION);
        host.run();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, 1);
        longPress(0, ALARM);
        host.run();
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, 0);
    }

    @Test
    public void asksForSettingsThenStorageAndContinuesOnceGranted() throws Exception {
        longPress(0, RINGTONE);
        // With nothing granted, the first step is a confirm dialog about writing settings.
        assertEquals(app.getString(R.string.write_settings_permission_request), confirm());
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // OK opens the system's Modify system settings screen for a result, with the app's own
        // package: URI as data.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(Uri.parse("package:com.example.ringtonesnokia3310"), request.intent.getData());
        // The user turns the switch on before coming back, so the app op reads allowed when the
        // result arrives.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        // After settings, the code asks for storage; once that is granted, the pending ringtone is
        // set.
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        host.run();
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, 0);
    }

    @Test
    public void declinedOrDeniedPermissionSetsNothing() throws Exception {
        longPress(0, ALARM);
        // Declining the settings dialog starts no settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The system asks for a rationale once the user has refused storage before
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // With settings allowed and a rationale due, storage is asked for behind a confirm dialog;
        // denying it starts no service and leaves the alarm default unset.
        longPress(0, ALARM);
        assertEquals(app.getString(R.string.file_save_permission_request), confirm());
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void ringtoneIsOfferedAndSetOnlyWithTelephony() throws Exception {
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(STORAGE);
        List<String> items = menu(0);
        assertTrue(items.contains(RINGTONE));
        // The code asks TelephonyManager.getPhoneType(); here the radio goes while the menu is open
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Choosing ringtone after the phone type turned NONE gives the wifi toast instead of
        // starting the service.
        choose(items.indexOf(RINGTONE));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
        // A menu opened now leaves ringtone out and keeps the other two.
        items = menu(0);
        assertFalse(items.contains(RINGTONE));
        assertTrue(items.contains(NOTIFICATION) && items.contains(ALARM));
    }

    @Test
    public void liveStreamOrMissingStorageGivesToast() throws Exception {
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(STORAGE);
        // A one-track playlist whose only track is a stream.
        Playlist live = new Playlist.PlaylistExpander(name + "/playlist.json", name)
                .expand(new String[] { "http://127.0.0.1:1/live" }, new String[] { "Live" },
                        new String[] { "" }, new String[] { "stream" }).build();
        Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + name + "_PlaylistManager");
        Method set = null;
        // Finds the service's static setter by the name prefix "set" and one Playlist parameter;
        // if several match, the last seen in getDeclaredMethods order is kept.
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().startsWith("set") && Arrays.equals(m.getParameterTypes(), new Class<?>[] { Playlist.class })) {
                set = m;
            }
        }
        set.setAccessible(true);
        set.invoke(null, live);
        try {
            // The section's PLAYLIST_LOADED broadcast makes the section take up the playlist just
            // set, so row 0 is now the stream.
            app.sendBroadcast(new Intent("com.example.ringtonesnokia3310." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
            host.run();
            longPress(0, NOTIFICATION);
            assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        } finally {
            // The current playlist is static, so it is cleared even when an assertion fails.
            set.invoke(null, (Playlist) null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Without mounted external storage the alarm cannot be set either: a toast appears and no
        // service starts.
        longPress(0, ALARM);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesTrackFromContextMenuAndNowPlayingFromOptionsMenu() throws Exception {
        // Share from row 1's context menu, then from the options menu once row 1 is the playing
        // track.
        longPress(1, "Share");
        assertShared(titles[1]);
        row(1).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared(titles[1]);
    }

    private void assertShared(String title) {
        // The share is the next started activity: an ACTION_SEND of plain text naming the track
        // after "Listening to ".
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to ") && text.contains(title));
    }

    /** The track's default-sound entry names a full copy of its clip in the public folder of that type. */
    private void assertDefault(int type, String directory, int track) throws Exception {
        // The default-sound setting of this type must point at a row in MediaStoreProvider.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull("default of type " + type, uri);
        String path;
        // The provider's cursor has only the DATA column, the file path written at insert.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            path = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        }
        File file = new File(path);
        // The copy keeps the asset's file name and sits in the public directory of this type, for
        // example Environment.DIRECTORY_ALARMS for the alarm.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(directory), files[track]), file);
        try (InputStream clip = app.getAssets().open(name + "/" + files[track])) {
            assertArrayEquals(clip.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    /** The system settings screen's switch "Modify system settings". */
    private void setWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the OP_WRITE_SETTINGS mode for this uid and package; MODE_ALLOWED is what lets the
        // code go past the settings step in these tests.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Clicks OK on the confirm dialog the code showed and returns its message. */
    private String confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so whatever the click posts has run before the caller checks.
        Host.idle();
        return message;
    }

    /** The system's answer to the code's storage request. */
    private void answerStorageRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request must be for storage alone.
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow before the callback makes later permission checks see it, as
            // the system would.
            shadowOf(app).grantPermissions(STORAGE);
        }
        // Delivers the answer with the request's own code, as the system does.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        Host.idle();
    }

    private View row(int position) {
        ViewGroup recycler = screen.findViewById(R.id.recycler);
        // A row sits two levels below the recycler: the recycler's first child, that child's first
        // child, then the row at position.
        return ((ViewGroup) ((ViewGroup) recycler.getChildAt(0)).getChildAt(0)).getChildAt(position);
    }

    /** Long-presses a row and returns the items of the context menu it opens. */
    private List<String> menu(int position) {
        // The long click must be handled; the menu it opens is the latest AlertDialog, whose list
        // holds the item labels.
        assertTrue(row(position).performLongClick());
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    private void choose(int item) {
        // Clicks the item by its position in that dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.idle();
    }

    private void longPress(int position, String label) {
        List<String> items = menu(position);
        // When the label is absent, the failure lists the items that were shown.
        assertTrue(label + " in " + items, items.contains(label));
        choose(items.indexOf(label));
    }

    /** The device's MediaStore, the host's part: keeps the rows inserted and opens the files they name. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows by id, kept only in memory.
         */
        private final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * The last id handed out; ids start at 1.
         */
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A copy of the values is stored, so the row does not follow later changes to the
            // caller's object.
            rows.put(++lastId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One column, DATA, and one row: the path of the row named by the URI's id.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
            cursor.addRow(new Object[] { rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA) });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type stored at insert.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // The selection is not read: rows whose DATA path equals args[0] are removed, and the
            // number removed is returned.
            rows.values().removeIf(v -> v.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]));
            return before - rows.size();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Changes nothing and reports 0 rows updated.
            return 0;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA));
            // Opens the file named in the row for reading only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
