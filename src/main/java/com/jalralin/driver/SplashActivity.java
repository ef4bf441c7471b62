/*
 * Launch screen that either resumes a running shift or prepares a fresh start. When
 * WorkDay.findCurrent returns a work day, its service and driver are loaded and fine location
 * permission is obtained. startShift then hands them to the App object and preferences, restarts
 * MainService and opens WorkShiftActivity. Otherwise default theme and language preferences are
 * filled in and the saved language is applied to the resources. EntranceActivity then opens either
 * on the "registrationComplete" broadcast after RegistrationIntentService runs, or after a fixed
 * three-second delay, which onDestroy cancels.
 */
package com.jalralin.driver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.service.MainService;
import com.jalralin.driver.service.RegistrationIntentService;
import com.jalralin.driver.util.ToastUtils;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {
	// ----------------------------FIELDS--------------------------------------------------

	private BroadcastReceiver tokenReceiver;
	private final Handler handler = new Handler();
	private String deviceToken;
	private PrefsStore prefs;
	private WorkDay workDay;
	private Service service;
	private Driver driver;

	// ----------------------------ACTIVITY-LIFECYCLE--------------------------------------------------

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this activity is not the root of its task, it closes at once, runs no startup logic
		// and never sets its layout.
		if(!isTaskRoot()) {
			finish();
		} else {
			prefs = new PrefsStore(this);

			workDay = WorkDay.findCurrent();

			// update to light theme if user has old theme value
			if(!prefs.getString("theme").equals(String.valueOf(R.style.AppThemeLight)) && !prefs.getString("theme_flag").equals("1")) {
				prefs.putString("theme", String.valueOf(R.style.AppThemeLight));
				prefs.putString("theme_flag", "1");
			}

			if(workDay != null) {
				service = workDay.getService();
				driver = service.getDriver();
				// checkLocationPermission either calls startShift at once or waits for the
				// permission result, and the splash layout is still set below meanwhile.
				checkLocationPermission();
			} else if(workDay == null) {
				// check if sharedprefs has theme value, set it to default if none
				if(prefs.getString("theme").length() == 0)
					prefs.putString("theme", String.valueOf(R.style.AppThemeLight));

				// The device language is matched against AppConstants.languageCodes and its
				// position is stored as a string, so a match at the third entry stores "2".
				// Locale.getLanguage holds only the language part, so an entry with a "_" region
				// suffix never matches here. With no match the preference stays empty and the
				// fallback to entry 0 below applies.
				if(prefs.getString("favorite_lang").length() == 0) {
					String deviceLang = Locale.getDefault().getLanguage();
					int index = 0;
					for(String languageCode : AppConstants.languageCodes) {
						if(languageCode.equals(deviceLang)) {
							prefs.putString("favorite_lang", String.valueOf(index));
							break;
						}
						index++;
					}
				}

				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();

				// Entries longer than two characters are split at "_" into language and country,
				// so "pt_BR" becomes Locale("pt", "BR"). A longer entry without "_" throws on
				// strings[1]; the exception is printed and the current locale is kept. Shorter
				// entries are used as a bare language code.
				if(prefs.getString("favorite_lang").length() > 0) {
					if(AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))].length() > 2) {
						try {
							String[] strings = AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))].split("_");
							conf.locale = new Locale(strings[0], strings[1]);
						} catch(Exception e) {
							e.printStackTrace();
						}
					} else
						conf.locale = new Locale(AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))]);
				} else
					conf.locale = new Locale(AppConstants.languageCodes[0]);

				// Pushes the chosen locale into these Resources, so strings resolved through them
				// afterwards, including the splash layout set below, use it.
				res.updateConfiguration(conf, dm);

				// Runs on the local "registrationComplete" broadcast. When sentTokenToServer is
				// true in the default preferences, the token is stored as device_token, so later
				// launches skip registration; otherwise startup continues without a token. If the
				// extras are missing, the exception is caught and the splash stays open.
				tokenReceiver = new BroadcastReceiver() {
					@Override public void onReceive(Context context, Intent intent) {
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
						boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
						if(sentToken) {
							try {
								deviceToken = intent.getExtras().getString("token");
								prefs.putString("device_token", deviceToken);

								startActivity(new Intent(getApplicationContext(), EntranceActivity.class));
								finish();
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						} else {
							startActivity(new Intent(getApplicationContext(), EntranceActivity.class));
							finish();
						}
					}
				};

				// request a device token if none is stored and Play Services are available
				if(checkPlayServices() && prefs.getString("device_token").length() == 0) {
					startService(new Intent(this, RegistrationIntentService.class));
				} else {
					// After three seconds EntranceActivity opens; onDestroy removes this callback
					// if the splash goes away first.
					handler.postDelayed(new Runnable() {
						@Override public void run() {
							startActivity(new Intent(getApplicationContext(), EntranceActivity.class));
							finish();
						}
					}, 3000);
				}
			} else {
				ToastUtils.show(this, getString(R.string.text_shiftwork));
			}

			setContentView(R.layout.activity_splash);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// The receiver only hears broadcasts between onResume and onPause, so one sent while the
		// activity is paused is not delivered here.
		LocalBroadcastManager.getInstance(this).registerReceiver((tokenReceiver), new IntentFilter("registrationComplete"));
	}

	@Override protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
	}

	@Override protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// ----------------------------PRIVATE-METHODS--------------------------------------------------

	private boolean checkPlayServices() {
		// Returns true only on ConnectionResult.SUCCESS. For user-resolvable errors the Play
		// Services dialog is shown with request code 5000, but false is still returned, so startup
		// continues on the timed path.
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if(resultCode != ConnectionResult.SUCCESS) {
			if(apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, 5000).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Hands the current shift to WorkShiftActivity. The driver, service and work day go to the App
	 * object, and their ids go to preferences with in_shift set to "1". All of this happens before
	 * the next activity starts and this one finishes.
	 */
	private void startShift() {
		Intent next = new Intent(getApplicationContext(), WorkShiftActivity.class);
		next.putExtra("service_id", service.getId());
		next.putExtra("confirm", false);
		next.putExtra("stageOrder", 0);
		next.putExtra("showDialog", "empty");
		next.putExtra("workday_id", workDay.getId());
		next.putExtra("showDialogGps", true);

		((App) getApplication()).setDriver(driver);
		((App) getApplication()).setService(service);
		((App) getApplication()).setWorkDay(workDay);

		Intent intent = new Intent(getApplicationContext(), MainService.class);

		// From Android 8 a background start needs startForegroundService, which requires
		// MainService to call startForeground soon after it starts.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//noinspection ResultOfMethodCallIgnored
			stopService(intent);
			startForegroundService(intent.putExtra("driver_id", driver.getId()));
		} else {
			//noinspection ResultOfMethodCallIgnored
			stopService(intent);
			//noinspection ResultOfMethodCallIgnored
			startService(intent.putExtra("driver_id", driver.getId()));
		}

		prefs.putString("driver_id", String.valueOf(driver.getId()));
		prefs.putString("service_id", String.valueOf(service.getId()));
		prefs.putString("workday_id", String.valueOf(workDay.getId()));
		prefs.putString("in_shift", "1");

		startActivity(next);
		finish();
	}

	/**
	 * Goes straight to startShift when fine location is granted; otherwise it requests the
	 * permission with code 430, which onRequestPermissionsResult handles.
	 */
	private void checkLocationPermission() {
		int hasLocationPerm = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if(hasLocationPerm != PackageManager.PERMISSION_GRANTED) {
			// When no rationale is due, which covers the first request and a permanently denied
			// one, an explanation dialog comes first and only its listener button sends the
			// request. When a rationale is due, the request goes out directly.
			if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				showPermissionDialog(getString(R.string.activities_MainActivity_permission_request), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 430);
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 430);
			}
		} else {
			startShift();
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case 430: {
				// An empty result array, as on an interrupted request, counts as a denial: a toast
				// is shown and the splash stays without starting the shift.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startShift();
				} else {
					ToastUtils.show(this, getString(R.string.activities_MainActivity_permission_rejected));
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
		// The listener is on the negative button and the positive button gets null, so only the
		// negative one leads to a permission request; the other just closes the dialog.
		new AlertDialog.Builder(this).setMessage(message)
				.setNegativeButton(getString(R.string.activities_MainActivity_permission_dialog_ok), listener)
				.setPositiveButton(getString(R.string.activities_MainActivity_permission_dialog_cancel), null)
				.create().show();
	}
}
