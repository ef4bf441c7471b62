package com.jalralin.driver.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.jalralin.driver.BaseActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.helper.PrefsStore;

/**
 * Opened by MainService when the service forbids fake GPS ("deny_fakegps") and a fix is mocked:
 * extra "fake_gps" is 2 when the fix came from a mock provider, 1 when the system allows mock
 * locations. It tells the driver to turn the mock off and opens the developer settings. While it
 * shows, prefs "fake_gps" is "1", so the service does not open it again; closing it sets "0".
 */
public class FakeGpsActivity extends BaseActivity {

    private PrefsStore prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PrefsStore(this);
        setTheme(Integer.valueOf(prefs.getString("theme")));
        setContentView(R.layout.activity_fakegps);
        prefs.putString("fake_gps", "1");
        ((TextView) findViewById(R.id.textview_fakegps)).setText(
                getIntent().getIntExtra("fake_gps", 2) == 1 ? R.string.text_fakegps_setting : R.string.text_fakegps_provider);
        findViewById(R.id.button_fakegps_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            }
        });
        findViewById(R.id.button_fakegps_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        prefs.putString("fake_gps", "0");
        super.onDestroy();
    }
}
