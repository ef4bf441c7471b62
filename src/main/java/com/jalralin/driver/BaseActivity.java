/*
 * Base class for the app's screens. On create it reads a language index from preferences, looks up
 * the code in AppConstants.languageCodes, and applies the resulting Locale as the default and to
 * the base context's resources. Layouts inflated after super.onCreate then use that locale. It
 * also owns a request manager bound to RetrofitSpiceService; the manager is started in onCreate
 * and asked to stop in onDestroy, and subclasses reach it through getSpiceManager.
 */
package com.jalralin.driver;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.octo.android.robospice.SpiceManager;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.network.RetrofitSpiceService;

import java.util.Locale;

import org.apache.log4j.Logger;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Each activity instance gets its own manager, which runs its requests through
     * RetrofitSpiceService.
     */
    private SpiceManager spiceManager = new SpiceManager(RetrofitSpiceService.class);
    protected Logger logger;

    public BaseActivity() {
        logger = Logger.getLogger(BaseActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefsStore prefs = new PrefsStore(BaseActivity.this);
        if (prefs.getString("favorite_lang").length() > 0) {
            Locale myLocale = null;
            // The preference holds an index into languageCodes, so Integer.valueOf throws for a
            // non-numeric value. A code longer than two characters is read as language_country, so
            // a code such as "pt_BR" becomes new Locale("pt", "BR"); a shorter code becomes a
            // language-only Locale.
            if (AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))].length() > 2 ) {
                try {
                    String[] s = AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))].split("_");
                    myLocale = new Locale(s[0], s[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                myLocale = new Locale(AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))]);
            }
            Locale.setDefault(myLocale);
            // A fresh Configuration carrying only the locale is pushed into the base context's
            // resources, so string lookups after this point resolve in the chosen language.
            Configuration resources = new Configuration();
            resources.locale = myLocale;
            getBaseContext().getResources().updateConfiguration(resources, getBaseContext().getResources().getDisplayMetrics());
        }
        // Started with this activity as context; onDestroy calls shouldStop on the same manager,
        // so each start is paired with a stop.
        spiceManager.start(this);
    }

    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void onDestroy() {
        spiceManager.shouldStop();
        super.onDestroy();
    }

    public SpiceManager getSpiceManager() {
        return spiceManager;
    }
}
