/*
 * Tests of the driver's profile screen. Setup signs in, turns the privacy-policy setting on and
 * gives driver 101 a promo code. profile() opens WorkActivity and taps drawer entry 1 to show the
 * profile. choose opens a settings entry's DialogFragment by tag, checks a radio option by index
 * and confirms it. background resolves the theme's bg_main attribute, so a theme switch can be
 * seen. The default Locale is captured when the test instance is built and restored afterwards,
 * because choosing a language changes it.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalralin.driver.activity.ConfidentialPageActivity;
import com.jalralin.driver.helper.PrefsStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import replacement.AppHost;
import replacement.Replacement;

/** The driver's profile, opened from the pre-shift screen's menu, and its settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public final Replacement server = new Replacement();

    /**
     * Captured before any test changes the language, so close can put it back.
     */
    private final Locale locale = Locale.getDefault();
    private AppHost host;
    private JSONObject tenant;

    @Before
    public void signedIn() throws Exception {
        host = ShiftSteps.signedIn(server);
        tenant = server.state.tenant("jalralin");
        tenant.getJSONObject("settings").put("show_driver_privacy_policy", "1");
        server.state.driver("jalralin", "101").put("promo_code", "RIDE101");
    }

    @After
    public void close() {
        host.close();
        // Without this, tests that run later in the same JVM would inherit the language this test
        // chose.
        Locale.setDefault(locale);
    }

    private FragmentActivity profile() {
        FragmentActivity work = (FragmentActivity) ShiftSteps.openWork(host);
        ListView menu = work.findViewById(R.id.navigation_drawer);
        // Clicks drawer position 1 with id 1, using a row view built by the adapter.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        assertTrue(host.runUntil(() -> work.findViewById(R.id.textview_profile_name) != null, 10000));
        return work;
    }

    private void choose(FragmentActivity work, int entry, String tag, int option) {
        work.findViewById(entry).performClick();
        // Lets the click's DialogFragment be shown so the lookup by tag finds it.
        host.step();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) work.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // The language and theme dialogs both hold their options in a RadioGroup with the
        // radiogroup_theme id.
        RadioGroup group = dialog.findViewById(R.id.radiogroup_theme);
        // The option is a child index, and it is checked through that child's view id.
        group.check(group.getChildAt(option).getId());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    private static int background(Activity shown) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, value.data holds the final value of bg_main rather than a
        // reference to it.
        shown.getTheme().resolveAttribute(R.attr.bg_main, value, true);
        return value.data;
    }

    @Test
    public void theProfileShowsTheDriverAndItsSettingsApply() throws Exception {
        FragmentActivity work = profile();
        String name = ((TextView) work.findViewById(R.id.textview_profile_name)).getText().toString();
        // The name field carries the full name, the callsign, the promo code and the phone number.
        assertTrue(name, name.contains("Petrov Ivan Sergeevich") && name.contains("101")
                && name.contains("RIDE101") && name.contains("+70000000101"));
        assertTrue(((TextView) work.findViewById(R.id.textview_profile_service)).getText().toString().contains("Jalralin Taxi"));

        choose(work, R.id.textview_profile_lang, "dialogFragmentLang", 1);
        // Option 1 is stored as "1" under favorite_lang and switches the activity's configuration
        // to English.
        assertEquals("1", new PrefsStore(host.app).getString("favorite_lang"));
        assertEquals("en", work.getResources().getConfiguration().locale.getLanguage());

        int light = background(work);
        choose(work, R.id.textview_profile_theme, "dialogFragmentTheme", 1);
        // The theme is stored as the decimal string of AppThemeDark's resource id. Later reads
        // take the activity from host.current() rather than work.
        assertEquals(String.valueOf(R.style.AppThemeDark), new PrefsStore(host.app).getString("theme"));
        assertNotEquals(light, background(host.current()));

        host.current().findViewById(R.id.textview_profile_conf).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof ConfidentialPageActivity, 10000));
        WebView page = host.current().findViewById(R.id.webview_card);
        assertTrue(host.runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 10000));
        // The privacy screen loads the tenant's privacy_page text as WebView data.
        assertEquals(tenant.getString("privacy_page"), shadowOf(page).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aTenantThatKeepsItsPolicyToItselfShowsNoPrivacyEntry() throws Exception {
        // Set before the profile opens, so the screen is built with the privacy entry off; both
        // the entry and its divider are then GONE.
        tenant.getJSONObject("settings").put("show_driver_privacy_policy", "0");
        FragmentActivity work = profile();
        assertEquals(View.GONE, work.findViewById(R.id.textview_profile_conf).getVisibility());
        assertEquals(View.GONE, work.findViewById(R.id.divider_conf).getVisibility());
    }
}
