/*
 * Drives SetRingtoneService through Robolectric and judges each run by the local broadcasts it
 * sends, kept in events as their action with the prefix removed. The receiver is registered before
 * every test. set() clears events, starts the service with item, folder and sound type, and waits
 * for the first broadcast. The test then checks the events and the system settings or content
 * resolver.
 */
package com.dordevia.laguenak;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.example.laguenak.SetRingtoneService.";
    private final AndroidHost host = new AndroidHost();
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A broadcast matches only if every category it carries is in the filter, so this admits
        // intents marked with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void set(AudioItem item, int type) {
        events.clear();
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio").putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Returns on the first event; the assertions compare the whole list, so a second broadcast
        // already received would show there.
        host.await(() -> !events.isEmpty());
    }

    @Test
    public void eachSoundTypeIsSetFromAnAssetOrARemoteFile() throws Exception {
        AudioItem asset = new AudioItem("tone_a.wav", "Morning Tone", "", AudioItem.TrackType.ASSET);
        // Ringtone, notification and alarm are set in turn, and each must leave a default sound
        // URI for its own type.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            set(asset, type);
            assertEquals("[RINGTONE_SET]", events.toString());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            assertNotNull(sound);
        }
        // Port 0 binds any free port, so the track's URI is built from the port actually taken;
        // the server closes when the block ends.
        try (TestServer server = new TestServer(0).serve("/song.wav", "audio/wav", "RIFF....WAVE")) {
            set(new AudioItem(server.url("/song.wav"), "Song", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);
            assertEquals("[RINGTONE_SET]", events.toString());
        }
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        // Read first so the test can show that the error leaves the default ringtone unchanged.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        set(new AudioItem("nothing.wav", "", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals("[ERROR]", events.toString());
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // The row that was added for the sound is removed again.
        ShadowContentResolver media = shadowOf(host.app.getContentResolver());
        assertEquals(1, media.getInsertStatements().size());
        assertEquals(1, media.getDeletedUris().size());
        // removeId strips the trailing id, so the deleted row must lie under the same URI the
        // insert used.
        assertEquals(media.getInsertStatements().get(0).getUri(), ContentUris.removeId(media.getDeletedUris().get(0)));
    }
}
