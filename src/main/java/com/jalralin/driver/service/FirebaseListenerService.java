/*
 * Receives Firebase Cloud Messaging pushes for the driver app and stores each refreshed device
 * token. Each command in the data payload becomes local database writes, in-app broadcasts and
 * system notifications. onMessageReceived first picks the notification accent color from the saved
 * theme and builds a Resources object in the app's chosen language, then dispatches on the
 * "command" field. Handlers update the Service balance or SosSignal rows, send broadcasts with the
 * app's push actions, and call one of four show methods. Those methods share the lazily created
 * NotificationManager, the color and the localized Resources, so these must be set before any of
 * them runs. On Android O and later each show method puts its sound into a channel built by
 * createChannel; below O it sets the sound on the builder.
 */
package com.jalralin.driver.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalralin.driver.CardActivity;
import com.jalralin.driver.HelpMapActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkActivity;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.SosSignal;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.Sound;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.util.TaxiUtils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The system calls onNewToken and onMessageReceived on this FirebaseMessagingService; the private
 * show methods are reached only from onMessageReceived.
 */
public class FirebaseListenerService extends FirebaseMessagingService{

    /**
     * Accent color used by the O-and-later builders; set from the theme preference on every
     * onMessageReceived call, and it keeps its previous value (0 at first) if the color lookup
     * throws.
     */
    private int notificationColor;
    /**
     * Notification ids: command notifications post under 2, bulk under 3, list updates under 4 and
     * SOS under 5, so a new one of a kind replaces the previous one of that kind while different
     * kinds stay side by side.
     */
    private final static int PICK_ORDER_NOTIFICATION_ID = 2;
    private final static int updateFreeOrdersNotificationID = 4;
    private final static int sosNotificationID = 5;
    /**
     * Tag for the debug logs of incoming pushes.
     */
    String logTag = "TEST";

    /**
     * Created on first use by whichever show method runs first, then reused for later messages
     * handled by the same service instance.
     */
    NotificationManager notificationManager;
    /**
     * Current driver, loaded from the driver_id preference by the sos handler or by
     * showUpdateNotification; showUpdateNotification reuses it if already set.
     */
    Driver driver;
    /**
     * Broadcast intents, one per push action from AppConstants; they are recreated for every
     * handled message, so an extra such as the balance never carries over from an earlier message.
     */
    Intent balanceIntent,
            freeOrderIntent,
            preOrderIntent,
            sosIntent,
            reservedIntent,
            rejectedIntent;

    /**
     * Service row whose balance new_balance updates and whose id the balance notification hands to
     * CardActivity.
     */
    Service service;
    /**
     * Resources in the app's chosen language; titles and channel names are read from it rather
     * than from getResources(), so notification text follows the favorite_lang setting.
     */
    Resources resources;
    /**
     * Preference store, recreated at the start of each onMessageReceived call; every handler and
     * show method reads its switches from it, with "1" meaning on.
     */
    PrefsStore prefs;

    /**
     * Called when Firebase issues a new registration token for this install.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(logTag, "Refreshed token");
        super.onNewToken(token);

        // The token is kept where the sign-in and the shift start read it: PrefsStore's
        // "device_token".
        new PrefsStore(this).putString("device_token", token);
    }

    /**
     * Handles one push. It logs the push, then prepares prefs, color and language. If the message
     * comes from the expected sender and carries a command, it runs the matching case. Only
     * getData() is read. The keys used are command, command_params (a JSON string), title, body
     * and sound. A command matching no case falls through the switch and does nothing.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Failures while logging are caught and printed, so they never stop the handling below.
        try {
            Log.d(logTag, "Data: " + remoteMessage.getData().toString());
            Log.d(logTag, "From: " + remoteMessage.getFrom());
            Log.d(logTag, "Sound: " + remoteMessage.getData().get("sound"));
            Log.d(logTag, "Notification Body: " + remoteMessage.getData().get("body"));
        } catch (Exception e){
            e.printStackTrace();
        }

        // Prefs must exist before the theme and language lookups below, which both read it.
        prefs = new PrefsStore(this);
        // command may be null; then no case runs, though the color and language are still
        // prepared.
        String command = remoteMessage.getData().get("command");
        try {
            // The theme is stored as the light style's resource id in decimal form; any other
            // stored value gets the dark accent.
            if(!prefs.getString("theme").equals(String.valueOf(R.style.AppThemeLight))) {
                this.notificationColor = this.getResources().getColor(R.color.bg_second_comment_dark);
            } else {
                this.notificationColor = this.getResources().getColor(R.color.bg_second_light);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // The locale of this configuration is replaced below, and the configuration is then fed
        // into a new Resources object.
        Configuration conf = getResources().getConfiguration();

        //Set current App language ignore user system language
        if(AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))].length() > 2) {
            // favorite_lang holds an index into AppConstants.languageCodes. A code longer than two
            // characters is split on "_" into language and country, so a code of the form "en_US"
            // becomes Locale("en", "US"). A long code without "_" makes locale[1] throw; the
            // exception is caught and the locale stays unchanged.
            String locale[] = null;
            try {
                locale = AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))].split("_");
                conf.locale = new Locale(locale[0], locale[1]);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // Two-letter codes become a language-only Locale.
            conf.locale = new Locale(AppConstants.languageCodes[Integer.valueOf(prefs.getString("favorite_lang"))]);
        }

        // Only strings are read from this Resources object, so blank DisplayMetrics do not affect
        // it; the app's own getResources() stays as it was.
        this.resources = new Resources(getAssets(), new DisplayMetrics(), conf);

        // Only commands from the app's own push sender are handled
        if (remoteMessage.getFrom()!= null && remoteMessage.getFrom().equals("YOUR_FCM_SENDER_ID") && command != null) {
            prefs = new PrefsStore(this.getApplicationContext());
            // Fresh intents for each message carry the app's push actions; a handled command sends
            // at most one of them.
            this.balanceIntent = new Intent(AppConstants.actionPush);
            this.freeOrderIntent = new Intent(AppConstants.actionPushFree);
            this.preOrderIntent = new Intent(AppConstants.actionPushPre);
            this.sosIntent = new Intent(AppConstants.actionPushSos);
            this.reservedIntent = new Intent(AppConstants.actionPushOrder);
            this.rejectedIntent = new Intent(AppConstants.actionStatusOrder);

            // Each case reads its own payload keys; shown titles and bodies come from the data map
            // or from the localized resources.
            switch (command) {
                // Stores the new balance, as the string sent, on the service named by the
                // service_id pref, optionally notifies, then broadcasts the balance in the PUSH
                // extra. A bad JSON, a non-numeric service_id or a missing service row throws one
                // of the caught exceptions and ends the case before the broadcast.
                case "new_balance":
                    try {
                        JSONObject params = new JSONObject(remoteMessage.getData().get("command_params"));
                        service = Service.findById(Long.valueOf(prefs.getString("service_id")));
                        service.setBalance(params.getString("balance"));
                        service.save();
                        // push_balance switches only the notification; the saved balance and the
                        // broadcast do not depend on it.
                        if (prefs.getString("push_balance").equals("1")) {
                            this.showCommandNotification(resources.getString(R.string.text_profile_balance),
                                    remoteMessage.getData().get("body"),
                                    true,
                                    command);
                        }
                        balanceIntent.putExtra("PUSH", params.getString("balance"));
                        this.sendBroadcast(this.balanceIntent);
                    } catch (JSONException | NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;

                // The refresh broadcast goes out first and without conditions, so open screens
                // update even when no notification is shown.
                case "update_free_orders":
                    this.sendBroadcast(this.freeOrderIntent);
                    try {
                        // A notification appears only for pushes whose sound field is
                        // "new_free.aiff", and only while on shift or with push_show_freeorder on;
                        // push_sound_freeorder decides whether it plays a sound. A missing sound
                        // field ends the case after the broadcast.
                        if ((remoteMessage.getData().get("sound") != null) & remoteMessage.getData().get("sound").equals("new_free.aiff")) {
                            if (prefs.getString("in_shift").equals("1") || prefs.getString("push_show_freeorder").equals("1")) {
                                this.showUpdateNotification(command, remoteMessage.getData().get("body"), prefs.getString("push_sound_freeorder").equals("1"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Same flow as update_free_orders, with the pre-order broadcast and the
                // push_show_preorder and push_sound_preorder switches; it checks for the same
                // "new_free.aiff" sound value.
                case "update_pre_orders":
                    this.sendBroadcast(this.preOrderIntent);
                    try {
                        if ((remoteMessage.getData().get("sound") != null) & remoteMessage.getData().get("sound").equals("new_free.aiff")) {
                            if (prefs.getString("in_shift").equals("1") || prefs.getString("push_show_preorder").equals("1")) {
                                this.showUpdateNotification(command, remoteMessage.getData().get("body"), prefs.getString("push_sound_preorder").equals("1"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Title and body come straight from the payload; any failure while showing the
                // message is dropped.
                case "bulk_notify":
                    try {
                        this.showBulkNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));
                    } catch (Exception ignore){}
                    break;

                // new_message matches no tap-action case in showCommandNotification, so it gets no
                // tap action and takes the default ringtone_mirimba_chord sound branch.
                case "new_message":
                    try {
                        this.showCommandNotification(remoteMessage.getData().get("title"),
                                remoteMessage.getData().get("body"),
                                true,
                                command);
                    } catch (Exception ignore) {}
                    break;

                // Assignment pushes always notify, with a localized title and the payload body;
                // both assign commands play the ringtone_own sound.
                case "assign_at_order":
                    this.showCommandNotification(resources.getString(R.string.ringtone_own),
                            remoteMessage.getData().get("body"),
                            true,
                            command);
                    break;

                case "assign_at_pre_order":
                    this.showCommandNotification(resources.getString(R.string.ringtone_own),
                            remoteMessage.getData().get("body"),
                            true,
                            command);
                    break;

                // The order variant gets no tap action and falls to the default sound. The
                // pre-order variant opens an order screen and plays ringtone_rejected.
                case "remove_from_reserved_order":
                    this.showCommandNotification(resources.getString(R.string.ringtone_rejected),
                            remoteMessage.getData().get("body"),
                            true,
                            command);
                    break;

                case "remove_from_reserved_pre_order":
                    this.showCommandNotification(resources.getString(R.string.ringtone_rejected),
                            remoteMessage.getData().get("body"),
                            true,
                            command);
                    break;

                // Order updates get no tap action and the fixed mirimba_chord sound.
                case "order_is_updated":
                    this.showCommandNotification(resources.getString(R.string.update_order_title),
                            remoteMessage.getData().get("body"),
                            true,
                            command);
                    break;

                // The pre-order reminder shows only when push_preorder is on; failures here are
                // dropped silently.
                case "remind_pre_order":
                    try {
                        if (prefs.getString("push_preorder").equals("1")) {
                            this.showCommandNotification(resources.getString(R.string.ringtone_remind_preorder),
                                    remoteMessage.getData().get("body"),
                                    true,
                                    command);
                        }
                    } catch (Exception e) {
                    }
                    break;

                // Stores or refreshes the SOS sent for the given worker_callsign. The row found
                // for that callsign is overwritten rather than a new one added. Nothing is saved,
                // shown or broadcast unless the current driver row exists.
                case "sos":
                    try {
                        JSONObject params = new JSONObject(remoteMessage.getData().get("command_params"));
                        this.driver = Driver.findById(Long.valueOf(this.prefs.getString("driver_id")));
                        if (driver != null) {
                            SosSignal signal = SosSignal.findByField(
                                    "driverCallsign", params.getString("worker_callsign")
                            );
                            if (signal == null) {
                                signal = new SosSignal();
                            }
                            signal.setDriverCallsign(params.getString("worker_callsign"));
                            signal.setAddress(params.getString("address"));
                            signal.setCarData(params.getString("car_data"));
                            // lat and lon arrive as strings; a non-numeric value throws
                            // NumberFormatException, caught below, and the signal is not saved.
                            signal.setLat(Double.valueOf(params.getString("lat")));
                            signal.setLon(Double.valueOf(params.getString("lon")));
                            // Receive time in epoch milliseconds from the device clock.
                            signal.setReceivedAt(Calendar.getInstance().getTime().getTime());
                            signal.setDriver(driver);
                            signal.save();
                            // push_sos switches only the notification; the saved signal and the
                            // broadcast do not depend on it.
                            if (prefs.getString("push_sos").equals("1")) {
                                this.showSosNotification(remoteMessage.getData().get("title"),
                                        remoteMessage.getData().get("body"),
                                        true,
                                        params);
                            }
                            // Sent after the save, so a receiver that reloads the signals finds
                            // the new row.
                            this.sendBroadcast(this.sosIntent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Cancels an SOS. It deletes the stored signal for the callsign if one exists,
                // notifies if push_sos is on, and sends the same SOS broadcast as sos so listeners
                // reload. Unlike sos, it does not need the driver row.
                case "unsos":
                    try {
                        JSONObject params = new JSONObject(remoteMessage.getData().get("command_params"));
                        SosSignal signal = SosSignal.findByField(
                                "driverCallsign", params.getString("worker_callsign")
                        );
                        if (signal != null) {
                            signal.delete();
                        }
                        if (prefs.getString("push_sos").equals("1")) {
                            this.showCommandNotification(remoteMessage.getData().get("title"),
                                    remoteMessage.getData().get("body"),
                                    true,
                                    command);
                        }
                        this.sendBroadcast(this.sosIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Posts the notification for one command under id 2. The first switch picks the tap action,
     * the channel id (code) and the channel name; the second switch picks the sound. A command
     * missing from the first switch gets no tap action. A command missing from the second switch
     * takes the default ringtone_mirimba_chord sound. intent_sound is read only for
     * update_free_orders.
     */
    private void showCommandNotification(String title, String body, boolean intent_sound, String command) {
        Intent notificationIntent;
        PendingIntent pendingIntent = null;
        String code = "";
        String name = "";

        switch (command) {
            case "new_balance":
                // The card screen link is added only when bank card refill is allowed and the
                // driver is on shift; otherwise the balance notification has no tap action. With
                // flags 0, an existing matching PendingIntent keeps the extras it was first made
                // with.
                if(prefs.getString("allow_refill_balance_by_bank_card").equals("1") && prefs.getString("in_shift").equals("1")) {
                    notificationIntent = new Intent(this, CardActivity.class);
                    // The service is reloaded from service_id; its id goes to CardActivity as the
                    // service_id extra.
                    service = Service.findById(Long.valueOf(prefs.getString("service_id")));
                    notificationIntent.putExtra("service_id", service.getId());
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                }
                code = AppConstants.codePaid;
                name = resources.getString(R.string.notification_name_balance);
                break;

            case "assign_at_order":
                // On shift, a tap reopens WorkShiftActivity with intent_type naming the list to
                // show. CLEAR_TOP with SINGLE_TOP reuses a running instance, which receives the
                // intent through onNewIntent. Off shift, a tap opens WorkActivity.
                if(prefs.getString("in_shift").equals("1")) {
                    notificationIntent = new Intent(this, WorkShiftActivity.class);
                    notificationIntent.putExtra("intent_type", "update_free_orders");
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Every PendingIntent here uses request code 0, and extras do not count when
                    // Android matches PendingIntents. FLAG_UPDATE_CURRENT writes the latest extras
                    // into an existing one for the same activity, so an older notification also
                    // opens with the newest intent_type.
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    notificationIntent = new Intent(this, WorkActivity.class);
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // code is an AppConstants value that serves as this command's channel id on O and
                // later; name is the channel's user-visible name from the localized resources.
                code = AppConstants.codeAccepted;
                name = resources.getString(R.string.notification_name_assign_free);
                break;

            // These three commands share one branch, one channel id and the remind_pre channel
            // name; on shift a tap opens the pre-order list.
            case "remind_pre_order":
            case "assign_at_pre_order":
            case "update_pre_orders":
                if(prefs.getString("in_shift").equals("1")) {
                    notificationIntent = new Intent(this, WorkShiftActivity.class);
                    notificationIntent.putExtra("intent_type", "update_pre_orders");
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                } else {
                    notificationIntent = new Intent(this, WorkActivity.class);
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                code = AppConstants.codeNoShow;
                name = resources.getString(R.string.notification_name_remind_pre);
                break;

            // Same tap pattern as the other order commands, with intent_type order_is_rejected.
            case "order_is_rejected":
                if(prefs.getString("in_shift").equals("1")) {
                    notificationIntent = new Intent(this, WorkShiftActivity.class);
                    notificationIntent.putExtra("intent_type", "order_is_rejected");
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    notificationIntent = new Intent(this, WorkActivity.class);
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                code = AppConstants.codeCompleted;
                name = resources.getString(R.string.notification_name_rejected);
                break;

            // Order updates and removals from a reserved order set only a channel id and name,
            // with no tap action.
            case "order_is_updated":
                code = AppConstants.codeWaiting;
                name = resources.getString(R.string.notification_name_updated);
                break;

            case "remove_from_reserved_order":
                code = AppConstants.codeSurcharge;
                name = resources.getString(R.string.notification_name_rem_reserver_free);
                Log.d("NotificationTest", "remove_from_reserved_order");
                break;

            case "remove_from_reserved_pre_order":
                if(prefs.getString("in_shift").equals("1")) {
                    notificationIntent = new Intent(this, WorkShiftActivity.class);
                    notificationIntent.putExtra("intent_type", "remove_from_reserved_pre_order");
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    notificationIntent = new Intent(this, WorkActivity.class);
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                code = AppConstants.removedPreOrderCode;
                name = resources.getString(R.string.notification_name_rem_reserver_pre);
                break;

            case "update_free_orders":
                if(prefs.getString("in_shift").equals("1")) {
                    notificationIntent = new Intent(this, WorkShiftActivity.class);
                    notificationIntent.putExtra("intent_type", "update_free_orders");
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                } else {
                    notificationIntent = new Intent(this, WorkActivity.class);
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                code = AppConstants.codeCancelled;
                name = resources.getString(R.string.notification_name_upd_free);
                break;

            case "unsos":
                code = AppConstants.codeDisputed;
                name = resources.getString(R.string.notification_name_sos);
                break;
        }

        // The manager is fetched from the application context the first time any show method needs
        // it.
        if (notificationManager == null) notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        // From O on, the builder also gets color, badge and ticker, and the sound switch attaches
        // the channel id later. Below O, the builder's priority governs how prominently the
        // notification appears; from O on, the channel's importance does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.push).setContentTitle(title).setContentText(body).setContentIntent(pendingIntent).setAutoCancel(true).setPriority(Notification.PRIORITY_MAX).setBadgeIconType(Notification.BADGE_ICON_SMALL).setColor(notificationColor).setTicker(title);
        } else mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.push)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Sound rule for most cases: if the Sound row for the ringtone is marked default, the
        // sound is the bundled raw file that TaxiUtils.getRawResourceId returns for a base name
        // and the device language, as an android.resource URI. Otherwise it is the stored path of
        // the chosen sound. On O and later the URI goes into a channel under this command's code;
        // below O it goes onto the builder.
        switch (command) {
            case "assign_at_order":
                // Sound rows are fetched by their desc key each time. The language comes from
                // Locale.getDefault(), not from the favorite_lang setting used for the text.
                if (Sound.findByDesc("ringtone_own").isDefault()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "own", Locale.getDefault().getLanguage()));
                        // Android keeps the sound a channel was first created with; a later
                        // createNotificationChannel call with the same id only updates its name.
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "own", Locale.getDefault().getLanguage())));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, Sound.findByDesc("ringtone_own").getPath());
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_own").getPath()));
                    }
                }
                break;

            case "assign_at_pre_order":
                if (Sound.findByDesc("ringtone_own").isDefault()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "own", Locale.getDefault().getLanguage()));
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "own", Locale.getDefault().getLanguage())));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, Sound.findByDesc("ringtone_own").getPath());
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_own").getPath()));
                    }
                }
                break;

            case "remove_from_reserved_pre_order":
                if (Sound.findByDesc("ringtone_rejected").isDefault()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "rejected", Locale.getDefault().getLanguage()));
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "rejected", Locale.getDefault().getLanguage())));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, Sound.findByDesc("ringtone_rejected").getPath());
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_rejected").getPath()));
                    }
                }
                break;

            case "order_is_rejected":
                if (Sound.findByDesc("ringtone_rejected").isDefault()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "order_is_rejected", Locale.getDefault().getLanguage()));
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "rejected", Locale.getDefault().getLanguage())));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, Sound.findByDesc("ringtone_rejected").getPath());
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_rejected").getPath()));
                    }
                }
                break;

            case "remind_pre_order":
                if (Sound.findByDesc("ringtone_remind_preorder").isDefault()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "remind_preorder", Locale.getDefault().getLanguage()));
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "remind_preorder", Locale.getDefault().getLanguage())));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, Sound.findByDesc("ringtone_remind_preorder").getPath());
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_remind_preorder").getPath()));
                    }
                }
                break;

            case "update_pre_orders":
                if (Sound.findByDesc("ringtone_preorder").isDefault()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "pre_order", Locale.getDefault().getLanguage()));
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "pre_order", Locale.getDefault().getLanguage())));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, Sound.findByDesc("ringtone_preorder").getPath());
                        notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_preorder").getPath()));
                    }
                }
                break;

            // The sound is set up only when the caller asks for it through intent_sound.
            case "update_free_orders":
                if (intent_sound) {
                    if (Sound.findByDesc("ringtone_free_order").isDefault()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "free_order", Locale.getDefault().getLanguage()));
                            notificationManager.createNotificationChannel(channel);
                            mBuilder.setChannelId(code);
                        } else {
                            mBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "free_order", Locale.getDefault().getLanguage())));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = this.createChannel(code, name, Sound.findByDesc("ringtone_free_order").getPath());
                            this.notificationManager.createNotificationChannel(channel);
                            mBuilder.setChannelId(code);
                        } else {
                            mBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_free_order").getPath()));
                        }
                    }
                }
                break;

            // These fixed-sound cases use the bundled mirimba_chord resource directly and ignore
            // the Sound rows.
            case "unsos":
            case "new_balance":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + R.raw.mirimba_chord);
                    this.notificationManager.createNotificationChannel(channel);
                    mBuilder.setChannelId(code);
                } else {
                    mBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.mirimba_chord));

                }
                break;

            case "order_is_updated":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + R.raw.mirimba_chord);
                    this.notificationManager.createNotificationChannel(channel);
                    mBuilder.setChannelId(code);
                } else {
                    mBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.mirimba_chord));

                }
                break;

            // new_message and remove_from_reserved_order land here and use the
            // ringtone_mirimba_chord Sound row.
            default:
                if (Sound.findByDesc("ringtone_mirimba_chord").isDefault()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + R.raw.mirimba_chord);
                        this.notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.mirimba_chord));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = createChannel(code, name, Sound.findByDesc("ringtone_mirimba_chord").getPath());
                        this.notificationManager.createNotificationChannel(channel);
                        mBuilder.setChannelId(code);
                    } else {
                        mBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_mirimba_chord").getPath()));
                    }
                }
        }
        notificationManager.notify(PICK_ORDER_NOTIFICATION_ID, mBuilder.build());
    }

    // Shows a plain broadcast message without an open action
    private void showBulkNotification(String title, String body) {
        if (this.notificationManager == null) this.notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        // Below O the long body is shown through BigTextStyle and the notification is not
        // auto-cancelled; from O on it gets the accent color and auto-cancels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this);

            mBuilder.setContentTitle(title).setSmallIcon(R.drawable.push).setPriority(Notification.PRIORITY_MAX).setBadgeIconType(Notification.BADGE_ICON_SMALL).setContentText(body).setAutoCancel(true).setColor(this.notificationColor);
        } else mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.push)
                .setContentTitle(title)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body);

        // Every bulk message shares the newCode channel with the bundled mirimba_chord sound. Each
        // posts under id 3, replacing the previous bulk message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createChannel(AppConstants.newCode, AppConstants.bulkType, "android.resource://" + this.getPackageName() + "/" + R.raw.mirimba_chord);
            this.notificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId(AppConstants.newCode);
        } else mBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.mirimba_chord));

        this.notificationManager.notify(3, mBuilder.build());
    }

    /**
     * Shows a free-order or pre-order list update under id 4. The first switch picks the channel
     * id, the channel name and a shift-based tap action; an open work day then replaces that
     * action. The title is always the localized update_order_title, with the payload body as text.
     * intent_sound chooses between the ringtone and, on O and later, a silent channel.
     */
    private void showUpdateNotification(String command, String body, boolean intent_sound){
        Intent notificationIntent;
        PendingIntent pendingIntent = null;
        String code = "";
        String name = "";

        switch (command) {
            case "update_free_orders":
                code = AppConstants.codeArrived;
                name = resources.getString(R.string.notification_name_upd_free);
                if(prefs.getString("in_shift").equals("1")) {
                    notificationIntent = new Intent(this, WorkShiftActivity.class);
                    notificationIntent.putExtra("intent_type", "update_free_orders");
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                } else {
                    notificationIntent = new Intent(this, WorkActivity.class);
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                break;

            case "update_pre_orders":
                code = AppConstants.codeStarted;
                name = resources.getString(R.string.notification_name_upd_pre);
                if(prefs.getString("in_shift").equals("1")) {
                    notificationIntent = new Intent(this, WorkShiftActivity.class);
                    notificationIntent.putExtra("intent_type", "update_pre_orders");
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                } else {
                    notificationIntent = new Intent(this, WorkActivity.class);
                    notificationIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                break;
        }

        // The driver is loaded once from driver_id and kept in the field for later messages; a
        // non-numeric driver_id throws here, and both callers catch it.
        if(this.driver == null)
            this.driver = Driver.findById(Long.valueOf(this.prefs.getString("driver_id")));
        // If no current work day is found, the shift-based tap action from the first switch stays.
        WorkDay workDay = WorkDay.findCurrentByDriver(driver);

        // An open work day sends the tap straight to the shift screen
        if(workDay != null) {
            // This intent carries the ids the shift screen needs (service_id, workday_id), plus
            // stageOrder 0 and the push command, and sets no activity flags. With PendingIntent
            // flags 0, a matching existing PendingIntent is reused unchanged.
            notificationIntent = new Intent(this, WorkShiftActivity.class);
            notificationIntent.putExtra("showDialogGps", true);
            notificationIntent.putExtra("showDialog", "push");
            notificationIntent.putExtra("service_id", workDay.getService().getId());
            notificationIntent.putExtra("workday_id", workDay.getId());
            notificationIntent.putExtra("stageOrder", 0);
            notificationIntent.putExtra("push", command);

            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0 );
        }

        if (notificationManager == null) this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        // Both branches auto-cancel and open the chosen tap action; below O the body expands
        // through BigTextStyle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this);

            mBuilder.setContentTitle(resources.getString(R.string.update_order_title)).setTicker(body).setSmallIcon(R.drawable.push).setContentText(body).setPriority(Notification.PRIORITY_MAX).setBadgeIconType(Notification.BADGE_ICON_SMALL).setColor(this.notificationColor).setAutoCancel(true).setContentIntent(pendingIntent);
        } else mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.push)
                .setContentTitle(resources.getString(R.string.update_order_title))
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body)
                .setContentIntent(pendingIntent);

        // Sound follows the same default-or-chosen Sound row rule as showCommandNotification,
        // using ringtone_free_order or ringtone_preorder. Any other command gets the bundled
        // update_orders sound on the builder only.
        switch (command) {
            case "update_free_orders":
                if(intent_sound) {
                    if (Sound.findByDesc("ringtone_free_order").isDefault()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "free_order", Locale.getDefault().getLanguage()));
                            this.notificationManager.createNotificationChannel(channel);
                            mBuilder.setChannelId(code);
                        } else {
                            mBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "free_order", Locale.getDefault().getLanguage())));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = this.createChannel(code, name, Sound.findByDesc("ringtone_free_order").getPath());
                            this.notificationManager.createNotificationChannel(channel);
                            mBuilder.setChannelId(code);
                        } else {
                            mBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_free_order").getPath()));
                        }
                    }
                }
                break;

            case "update_pre_orders":
                if(intent_sound) {
                    if (Sound.findByDesc("ringtone_preorder").isDefault()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = createChannel(code, name, "android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "pre_order", Locale.getDefault().getLanguage()));
                            this.notificationManager.createNotificationChannel(channel);
                            mBuilder.setChannelId(code);
                        } else {
                            mBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "pre_order", Locale.getDefault().getLanguage())));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = this.createChannel(code, name, Sound.findByDesc("ringtone_preorder").getPath());
                            this.notificationManager.createNotificationChannel(channel);
                            mBuilder.setChannelId(code);
                        } else {
                            mBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_preorder").getPath()));
                        }
                    }
                }
                break;

            default:
                mBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.update_orders));
        }
        // Without its sound the update still needs a channel on O and later: one with no sound.
        if (!intent_sound && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "_silent" suffix keeps this channel apart from the sounding channel under code,
            // whose sound cannot change after creation. For a code X, channel X plays the ringtone
            // and X_silent stays quiet.
            NotificationChannel channel = new NotificationChannel(code + "_silent", name, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            this.notificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId(channel.getId());
        }
        // Posting under id 4 replaces the previous list update, whether it was for free or
        // pre-orders.
        this.notificationManager.notify(updateFreeOrdersNotificationID, mBuilder.build());
    }

    /**
     * Shows an SOS under id 5; a tap opens HelpMapActivity at the sender's position. The only
     * caller in this class passes intent_sound as true.
     */
    private void showSosNotification(String title, String body, boolean intent_sound, JSONObject params){
        if (notificationManager == null) this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, HelpMapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP );
        PendingIntent pIntent = null;
        // lat, lon and car_data are passed on as the original strings; if one is missing, the
        // JSONException leaves the notification without a tap action.
        try {
            intent.putExtra("lat", params.getString("lat"));
            intent.putExtra("lon", params.getString("lon"));
            intent.putExtra("car_data", params.getString("car_data"));
            pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this);

            // From O on, auto-cancel is off, so the SOS stays after a tap until it is dismissed or
            // replaced by the next SOS.
            mBuilder.setContentTitle(title).setSmallIcon(R.drawable.push).setContentText(body).setColor(this.notificationColor).setPriority(Notification.PRIORITY_MAX).setBadgeIconType(Notification.BADGE_ICON_SMALL).setAutoCancel(false).setContentIntent(pIntent);
        } else {
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.push)
                    .setContentTitle(title)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setContentText(body);

            mBuilder.setContentIntent(pIntent);
        }

        // SOS uses its own channel, codeFinished with the sosType name, with the bundled sos sound
        // or the chosen ringtone_sos path.
        if(intent_sound) {
            if (Sound.findByDesc("ringtone_sos").isDefault()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = createChannel(AppConstants.codeFinished, AppConstants.sosType, "android.resource://" + getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "sos", Locale.getDefault().getLanguage()));
                    this.notificationManager.createNotificationChannel(channel);
                    mBuilder.setChannelId(AppConstants.codeFinished);
                } else {
                    mBuilder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + TaxiUtils.getRawResourceId(getApplicationContext(), "sos", Locale.getDefault().getLanguage())));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = this.createChannel(AppConstants.codeFinished, AppConstants.sosType, Sound.findByDesc("ringtone_sos").getPath());
                    this.notificationManager.createNotificationChannel(channel);
                    mBuilder.setChannelId(AppConstants.codeFinished);
                } else {
                    mBuilder.setSound(Uri.parse(Sound.findByDesc("ringtone_sos").getPath()));
                }
            }
        }

        this.notificationManager.notify(sosNotificationID, mBuilder.build());
    }

    public NotificationChannel createChannel(String id, String name, String path) {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Every channel built here plays its sound with notification usage and the speech content
        // type.
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        channel.setSound(Uri.parse(path), audioAttributes);
        return channel;
    }
}
