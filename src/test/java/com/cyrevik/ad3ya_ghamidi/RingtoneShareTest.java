/*
 * Drives the screen's row context menu and its share menu item under Robolectric, then checks what
 * the app leaves behind: the default sound RingtoneManager reports, the file that sound's
 * media-store row points at, started activities, toasts and local broadcasts. Each test gets a
 * fresh activity from start. Every action goes through select, which builds the row's real
 * context-menu entry and then settles the host, so posted work has run before any assertion.
 * Write-settings access is switched through the AppOpsManager shadow and storage access through
 * the application shadow, which lets a test walk the grant steps one at a time.
 */
package com.cyrevik.ad3ya_ghamidi;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a row as ringtone, notification sound or alarm, and sharing what is listened to. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private AppHost host;
    private Audio24008 activity;

    @Before
    public void start() {
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio24008.class).setup().get();
        host.settle();
    }

    /**
     * The group ids used here are those the tests expect: 1, 2 and 3 set the ringtone,
     * notification and alarm sound, as eachSoundTypeBecomesTheDefault checks; the entry is found
     * by TrackInfoTest.entry.
     */
    private void select(int row, int group) {
        activity.onContextItemSelected(TrackInfoTest.entry(activity, row, group));
        host.settle();
    }

    /** Grants or takes back the system's write-settings access of the app. */
    private void canWriteSettings(boolean allowed) {
        // The op is keyed by this process's uid and the app's package name, so only this app's
        // check is affected; ALLOWED and ERRORED make the app see the access as granted or
        // refused.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Grants storage writing only; write-settings access keeps the shadow's starting mode, which
     * the tests that call only this rely on to set a sound without any dialog.
     */
    private void grantAll() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The latest dialog must be an AppCompat AlertDialog, or the cast fails.
     */
    private void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /** The default sound of the type is a media entry of a copy of the first recording in folder. */
    private void assertDefault(int type, String folder) throws Exception {
        // RingtoneManager gives back a content URI; the DATA column of that row holds the file
        // path of the copy the app made.
        Uri sound = getActualDefaultRingtoneUri(host.app, type);
        File copy;
        try (Cursor entry = host.app.getContentResolver().query(sound,
                new String[]{ MediaStore.MediaColumns.DATA }, null, null, null)) {
            assertTrue(entry.moveToFirst());
            copy = new File(entry.getString(0));
        }
        // For example, a ringtone copy must sit directly in a folder named by
        // Environment.DIRECTORY_RINGTONES, not merely somewhere under it.
        assertEquals(folder, copy.getParentFile().getName());
        // A byte-for-byte match with the bundled asset proves the copy is of row 0's recording and
        // not some other file.
        try (InputStream asset = host.app.getAssets().open("Audio24008/track01.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void eachSoundTypeBecomesTheDefault() throws Exception {
        grantAll();
        // All three types run in one test, so each later type must be set while the earlier
        // defaults already exist.
        select(0, 1);
        assertDefault(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        select(0, 2);
        assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        select(0, 3);
        assertDefault(TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void grantsAskedForInTurnSetTheSound() throws Exception {
        // With write access refused, choosing the notification sound must first show a dialog;
        // accepting it must start the system's manage-write-settings screen.
        canWriteSettings(false);
        select(0, 2);
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is switched on before the result comes back, as if the user allowed it on that
        // screen; the activity is then expected to ask for storage permission.
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric records a permission request but never answers it, so the grant is fed back
        // by hand with the recorded request code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{ PackageManager.PERMISSION_GRANTED });
        host.settle();
        assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void declinedWriteSettingsSetsNothing() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        canWriteSettings(false);
        select(0, 1);
        // Declining must leave nothing pending: a later OK result with request code 50 must start
        // no activity and set no ringtone.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        canWriteSettings(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    @Test
    public void liveItemIsRefused() {
        grantAll();
        // Row 4 is the live item; the refusal toast names the sound type, here the alarm.
        select(4, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    @Test
    public void recordingNotDownloadedIsAnError() {
        // The error comes as a local broadcast, so the receiver is registered before the
        // selection, and exactly one message is expected.
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.cyrevik.ad3ya_ghamidi.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.cyrevik.ad3ya_ghamidi.extra.ERROR_MESSAGE"));
            }
        }, filter);
        grantAll();
        // Row 3 is a remote recording that nothing has downloaded in this fresh setup.
        select(3, 1);
        assertEquals(List.of(host.app.getString(R.string.sound_not_downloaded)), errors);
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        // Before anything is selected, the text names only Morning Supplication; after row 3 is
        // chosen with group 4, the text also carries that row's remote address.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning Supplication", sent.getStringExtra(Intent.EXTRA_TEXT));
        select(3, 4);
        assertEquals("Listening to Evening Supplication https://example.com/audio/evening_supplication.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
