/*
 * Holds app-wide lookup data: getters that turn a settings index into a localized name, parallel
 * arrays of language, map-provider and navigation-app codes, and status and event codes used with
 * the server and with broadcasts. It also holds preference keys and a few color and device-id
 * helpers. Every field is a mutable public static, so an assignment anywhere changes it for all
 * readers. Fields initialized from another field copy its value once, at class load. The index
 * getters build a new array on each call and throw ArrayIndexOutOfBoundsException for an index
 * past their list.
 */
package com.jalralin.driver.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.jalralin.driver.R;

import java.util.UUID;

public class AppConstants {
    /**
     * The resource names follow the same order as languageCodes, so one index gives both the
     * display name and the code; for example, index 1 pairs language_en with "en".
     */
    public static String getLanguageName(Context context, int index) {
        String[] languages = new String[]{
                context.getString(R.string.language_ru),
                context.getString(R.string.language_en),
                context.getString(R.string.language_de),
                context.getString(R.string.language_fi),
                context.getString(R.string.language_az),
                context.getString(R.string.language_ro),
                context.getString(R.string.language_sr),
                context.getString(R.string.language_ka),
                context.getString(R.string.language_ko),
                context.getString(R.string.language_uz),
                context.getString(R.string.language_uga),
                context.getString(R.string.language_ar),
                context.getString(R.string.language_fa),
                context.getString(R.string.language_tk),
                context.getString(R.string.language_tr),
                context.getString(R.string.language_sr_me),
                context.getString(R.string.language_cs)};
        return languages[index];
    }

    public static String getMapProviderName(Context context, int index) {
        // Same order as mapProviderNames: index 0 is the Yandex narod label and index 3 the Google
        // label, so one stored map index works with both.
        String[] mapProviders = new String[]{context.getString(R.string.labelmap_yandex_nrd),
                context.getString(R.string.labelmap_yandex),
                context.getString(R.string.dialog_nav_osm),
                context.getString(R.string.dialog_nav_google)};
        return mapProviders[index];
    }

    public static String getNaviAppName(Context context, int index) {
        // Order follows naviAppPackages; for example, index 4 pairs navi_two_gis with "2gis".
        String[] naviApps = new String[]{context.getString(R.string.navi_waze),
                context.getString(R.string.navi_yandex),
                context.getString(R.string.navi_yandex_maps),
                context.getString(R.string.navi_mapsme),
                context.getString(R.string.navi_two_gis)};
        return naviApps[index];
    }

    public static int[] themeIds = new int[]{
            R.style.AppThemeLight,
            R.style.AppThemeDark
    };

    /**
     * codeAccepted, codeRequested and codeThree all hold "3", so a comparison against any of them
     * matches the same value.
     */
    public static String codeAccepted = "3";
    public static String codeOffline = "0";
    public static String codeOnline = "1";
    public static String codeArrived = "40";
    public static String codeStarted = "41";
    public static String codeCompleted = "42";
    public static String codeCancelled = "43";
    public static String codeWaiting = "44";
    public static String codeSurcharge = "52";
    public static String codePaid = "45";
    public static String codeRated = "46";
    public static String codeDisputed = "47";
    public static String codeNoShow = "48";
    public static String codeTimeout = "49";
    public static String codeExpired = "50";
    public static String codeRefund = "51";
    public static String codeRequested = "3";
    public static String codeFinished = "5";
    public static String sosType = "SOS";
    public static String bulkType = "Bulk";
    public static String actionOrder = "com.jalralin.driver.order";
    public static String actionPing = "com.jalralin.driver.ping";
    public static String actionPush = "com.jalralin.driver.push";
    public static String actionPushFree = "com.jalralin.driver.pushfree";
    public static String actionPushPre = "com.jalralin.driver.pushpre";
    public static String actionPushOrder = "com.jalralin.driver.pushorder";
    public static String actionPushSos = "com.jalralin.driver.pushsos";
    public static String actionDialog = "com.jalralin.driver.dialog";
    public static String actionSummary = "com.jalralin.driver.summary";
    public static String actionStatusOrder = "com.jalralin.driver.statusorder";
    public static String actionLang = "com.jalralin.driver.lang";
    public static String actionStartService = "com.jalralin.driver.start.service";
    public static String actionStopService = "com.jalralin.driver.stop.service";
    public static String keyGpsLat = "coords_gps_lat";
    public static String keyGpsLon = "coords_gps_lon";
    public static String keySpeedGps = "speed_gps";
    public static String keyBearingGps = "bearing_gps";
    public static String keyStatusDriver = "status_driver";
    public static String keyPolygonGps = "polygon_gps";
    public static String keyAccuracyGps = "accuracy_gps";
    public static int retryLimit = 5;
    public static int pageSize = 10;

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The ANDROID_ID hash fills the high 64 bits, and the OR of the OS release and model
        // hashes fills the low 64, so the id stays the same until the release string changes. Each
        // int hash is sign-extended to long, so a negative hash sets all 32 upper bits of its
        // half. A null ANDROID_ID throws NullPointerException.
        UUID deviceUuid = new UUID(androidId.hashCode(), Build.VERSION.RELEASE.hashCode() | Build.MODEL.hashCode());
        return deviceUuid.toString();
    }

    public static String codeThree = "3";
    /**
     * Order status ids sent as status_new_id and stamped on route points. 17 takes the order (the
     * taximeter's first reason) and 36 puts it back into the trip (FinishOrderFragment's Next).
     */
    public static String STATUS_CANCEL = "120";
    public static String STATUS_ASSIGNED = "17";
    public static String STATUS_COMPLETED_PAID = "37";
    public static String codeNotPaid = "38";
    public static String STATUS_AT_PLACE = "26";
    public static String STATUS_EXECUTING = "36";
    public static String STATUS_COMPLETED_NO_CASH = "106";
    public static String STATUS_COMPLETED = "110";
    public static String STATUS_PRE_ORDER_CONFIRMED = "7";
    public static String STATUS_FREE_ORDER_TAKEN = "55";
    public static String STATUS_TAKEN_AFTER_CURRENT = "113";
    public static String STATUS_PRE_ORDER_REFUSED = "10";
    /**
     * Holds the same value as STATUS_TAKEN_AFTER_CURRENT. This and the cancel codes below are the
     * statuses that the offer screen sends when the driver declines ("code_cancel") or takes the
     * order after the current one ("code_next", as FreeOrdersFragment does for a busy driver).
     */
    public static String OFFER_NEXT_CODE = "113";
    public static String STATUS_ASSIGNED_REFUSED = "115";
    public static String FREE_ORDER_CANCEL_CODE = "119";
    public static String OFFER_CANCEL_CODE = "118";
    public static String getGreyColorHex(Context context) {
        // toHexString of the ARGB int gives eight digits for an opaque color, so 0xFF336699
        // becomes "ff336699", and substring(2, 8) drops the alpha pair to give "#336699". A color
        // with alpha below 0x10 yields fewer than eight digits, and substring then throws
        // StringIndexOutOfBoundsException.
        return "#" + Integer.toHexString(context.getResources().getColor(R.color.grey_text)).substring(2, 8);
    }

    public static String getBlackColorHex(Context context) {
        return "#" + Integer.toHexString(context.getResources().getColor(R.color.black)).substring(2, 8);
    }

    public static String getGreenColorHex(Context context) {
        return "#" + Integer.toHexString(context.getResources().getColor(R.color.green)).substring(2, 8);
    }

    public static String getRedColorHex(Context context) {
        return "#" + Integer.toHexString(context.getResources().getColor(R.color.red)).substring(2, 8);
    }

    public static String getOrangeColorHex(Context context) {
        return "#" + Integer.toHexString(context.getResources().getColor(R.color.orange_main)).substring(2, 8);
    }

    /** Starting the trip sends 36 too. */
    public static String STATUS_START = STATUS_EXECUTING;
    /**
     * Like STATUS_START, these copy the value at class load, so reassigning STATUS_AT_PLACE or
     * STATUS_EXECUTING later does not update them.
     */
    public static String STAGE_CAR_AT_PLACE = STATUS_AT_PLACE;
    public static String STAGE_EXECUTING = STATUS_EXECUTING;
    /** Notification channel ids with no code of their own. */
    public static String newCode = "bulk_notify";
    public static String removedPreOrderCode = "remove_from_reserved_pre_order";
    public static String ACTION_UPDATE_TITLE = "com.jalralin.driver.updatetitle";
    /** Location accuracy limits in metres for the GPS level icon. */
    public static float ACCURACY_HIGH = 20;
    public static float ACCURACY_MEDIUM = 50;
    public static String typeReserve = "reserve";
    public static String typeNew = "new";
    public static String typeBase = "base";
    public static String typeTrack = "track";
    /**
     * AddressGeocoder matches these by exact string, so renaming an entry changes which provider
     * branch runs there. The index order matches getMapProviderName.
     */
    public static String[] mapProviderNames = new String[]{"Yandex narod", "Yandex", "Open Street Map", "Google"};
    /**
     * Seventeen codes in the same order as getLanguageName; "sr_ME" is the only one with a region
     * part.
     */
    public static String[] languageCodes = new String[]{
            "ru",
            "en",
            "de",
            "fi",
            "az",
            "ro",
            "sr",
            "ka",
            "ko",
            "uz",
            "ga",
            "ar",
            "fa",
            "tk",
            "tr",
            "sr_ME",
            "cs"
    };
    public static String[] naviAppPackages = new String[]{
            "waze",
            "yandex",
            "yandexmaps",
            "mapsme",
            "2gis"
    };
    /**
     * Both entries also appear in languageCodes, at indices 0 and 2.
     */
    public static String[] defaultLanguages = {"ru", "de"};
}
