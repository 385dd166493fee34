/*
 * Robolectric tests of setting a row's track as a system sound from the Audio503341 screen. Before
 * a row action is chosen, Robolectric shadows set the write-settings app-op, the storage
 * permission, the external storage state and the phone type. In each flow an explaining dialog is
 * answered, and the screen then either starts the write-settings activity or requests the
 * permission. The test flips the shadow state to granted, delivers the result, and waits until
 * RingtoneManager reports a default URI of the expected type. Refusals are checked through the
 * last toast.
 */
package com.dordevia.laguenak;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio503341SoundsTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private final AndroidHost host = new AndroidHost();
    private TestServer server;
    private Audio503341 screen;
    private ScreenDriver user;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.mediaDevice();
        // Storage starts mounted. refusalsAreExplained unmounts it for a single step and then
        // mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestServer(8089).serve("/podcast.xml", "application/rss+xml", PlaylistManagerTest.FEED)
                .serve("/song.wav", "audio/wav", "RIFF....WAVEfmt ");
        screen = host.launch(Audio503341.class).get();
        user = new ScreenDriver(host, screen);
        host.await(() -> user.rows().getChildCount() == 5);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The write-settings screen's switch. */
    private void allowWriteSettings(boolean allowed) {
        // The write-settings grant is modelled as the app-op for this process's uid and package,
        // with MODE_ERRORED as the switch being off.
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Clicks the given button of the most recent AlertDialog, then settles so that whatever the
     * click starts has run before the next assertion.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    @Test
    public void aSoundIsSetAfterTheWriteSettingsScreen() {
        allowWriteSettings(false);
        shadowOf(host.app).grantPermissions(STORAGE);
        user.chooseRowAction(0, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());

        // The app-op is turned on before the result arrives, so the state the screen sees while
        // handling RESULT_OK is granted.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void theStoragePermissionIsAskedForWithItsReason() {
        allowWriteSettings(true);
        shadowOf(host.app).denyPermissions(STORAGE);
        // When a rationale is due, the screen shows an explaining dialog first, and the permission
        // request is checked only after its positive button.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        user.chooseRowAction(1, 3);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(host.app).grantPermissions(STORAGE);
        // The result callback is invoked by hand with the request code the screen itself used,
        // because Robolectric does not answer permission requests.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void refusalsAreExplained() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        user.chooseRowAction(2, 2);
        assertEquals("A live stream cannot be set as notification sound.", user.lastToast());

        // This menu item is built by hand and passed straight to onContextItemSelected, so no row
        // selection backs it.
        RoboMenuItem missingRow = new RoboMenuItem(99);
        missingRow.setGroupId(3);
        screen.onContextItemSelected(missingRow);
        assertEquals("Could not get the selected track.", user.lastToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        user.chooseRowAction(0, 3);
        assertEquals("Cannot set alarm sound: external storage is not mounted.", user.lastToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        allowWriteSettings(false);
        user.chooseRowAction(0, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The phone type is dropped to none after the settings screen was started but before its
        // result. The refusal therefore comes while the result is handled. Afterwards row 0 no
        // longer offers that action, and no ringtone URI is set.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("This device cannot take calls, so it has no ringtone to set.", user.lastToast());
        assertFalse(user.offers(0, 1));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
