/*
 * Checks ChangeMusicActivity's handling of the phone's ringtone picker result. The setup seeds one
 * Sound row for the free-order alarm with the app's own URI. It opens PrefPush, taps its music
 * entry and taps the single sound row. It then captures the picker intent that left the app. Each
 * test feeds a result back through pick() and inspects the Sounds table and the label that shown()
 * reads from the row.
 */
package com.jalralin.driver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Sound;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.AppHost;

/**
 * Choosing an alarm's sound from the notification settings: the phone's sound picker, whose answer
 * ends up in the Sounds table that the notifications read.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeMusicActivityTest {

    /**
     * The app's own sound, seeded as the default path; the picker must receive it as the existing
     * URI and restore it when the default is chosen.
     */
    private static final String OWN = "android.resource://com.jalralin.driver/2131230741";

    private AppHost host;
    private ChangeMusicActivity screen;
    private Intent picker;

    @Before
    public void openThePicker() {
        host = new AppHost();
        // The theme pref is written before any screen launches, because the screens read it when
        // they are created.
        new PrefsStore(host.app).putString("theme", String.valueOf(R.style.AppThemeLight));
        // As EntranceActivity seeds the table.
        new Sound("ringtone_free_order", "Free order", OWN, true, true).save();
        host.launch(new Intent(host.app, PrefPush.class)).findViewById(R.id.tv_change_music).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof ChangeMusicActivity, 20000));
        screen = (ChangeMusicActivity) host.current();
        ListView list = screen.findViewById(R.id.lv_sounds);
        // One Sound row was seeded, so the list settles at one child.
        assertTrue(host.runUntil(() -> list.getChildCount() == 1, 20000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.step();
        // The picker is the last intent sent outside the app after the row tap.
        picker = host.outside().get(host.outside().size() - 1);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(Uri.parse(OWN), picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }

    @After
    public void quit() {
        host.close();
    }

    private void pick(Uri uri) {
        // Hands the screen the picker's RESULT_OK answer, carrying the picked URI the way the
        // system picker does.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
    }

    private String shown() {
        ListView list = screen.findViewById(R.id.lv_sounds);
        // Waits for the list to be rebuilt after the result; a timeout here shows up as a wrong
        // label in the caller's assert.
        host.runUntil(() -> list.getChildCount() == 1, 20000);
        // The row's second text holds the label: sound_own for a phone sound, sound_default for
        // the app's own.
        return ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void aPhoneSoundReplacesTheAppsOwnUntilTheDefaultIsPicked() {
        // Any phone sound clears the default flag and is stored as the new path.
        pick(Uri.parse("content://media/internal/audio/media/7"));
        Sound sound = Sound.findByDesc("ringtone_free_order");
        assertFalse(sound.isDefault());
        assertEquals("content://media/internal/audio/media/7", sound.getPath());
        assertEquals(host.app.getString(R.string.sound_own), shown());

        // The picker's own default URI is mapped back to OWN with the default flag set again.
        pick(picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI));
        sound = Sound.findByDesc("ringtone_free_order");
        assertTrue(sound.isDefault());
        assertEquals(OWN, sound.getPath());
        assertEquals(host.app.getString(R.string.sound_default), shown());
    }

    @Test
    public void theSilentEntryChangesNothing() {
        // The silent entry arrives as a null URI and leaves the row untouched.
        pick(null);
        Sound sound = Sound.findByDesc("ringtone_free_order");
        assertTrue(sound.isDefault());
        assertEquals(OWN, sound.getPath());
    }
}
