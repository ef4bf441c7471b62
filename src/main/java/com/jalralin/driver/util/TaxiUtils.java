package com.jalralin.driver.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.models.Parking;
import com.jalralin.driver.models.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TaxiUtils: A utility class for handling various service-related tasks.
 * This includes location-based parking detection, price calculations,
 * text-to-speech integration, and currency formatting.
 *
 */
public class TaxiUtils {

    /**
     * Detects the parking zone (polygon) that contains the specified latitude and longitude.
     * It checks all parking areas for the given service to determine if the location is inside one.
     * The first matching parking that is not marked as "basePolygon" is returned.
     *
     * @param lat The latitude of the location.
     * @param lng The longitude of the location.
     * @param service The service associated with the location (used to find related parking areas).
     * @return The matching Parking object if found, null otherwise.
     */
    public static Parking findParking(double lat, double lng, Service service) {
        Parking result = null;
        LatLng point = new LatLng(lat, lng);
        // Candidates are tested in the order this list returns them, and that order decides which
        // of several overlapping zones wins.
        List<Parking> parkings = Parking.findCityParkings(service);  // Fetch all associated parkings
        for (Parking parking : parkings) {
            List<LatLng> polygon = new ArrayList<>();
            try {
                // Convert parking area polygon to LatLng array
                JSONArray parking_polygon = new JSONObject(parking.getParkingPolygon()).getJSONObject("parking_polygone").getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
                for (int i = 0; i < parking_polygon.length(); i++) {
                    JSONArray latlng = parking_polygon.getJSONArray(i);
                    // The stored points are longitude first and latitude second, so the indices
                    // are swapped to build LatLng.
                    polygon.add(new LatLng(latlng.getDouble(1), latlng.getDouble(0)));
                }
                // Check if the location is inside the parking polygon
                if (PolyUtil.containsLocation(point, polygon, false)) {
                    // Exclude base parking zones
                    if (!parking.getParkingType().equals("basePolygon")) {
                        // A base polygon that contains the point is passed over, and the search
                        // continues to the next zone. The first non-base match ends the search.
                        result = parking;
                        break;
                    }
                }
            } catch (JSONException e) {
                // A parking with malformed polygon JSON is skipped, and the remaining parkings are
                // still checked.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Applies additional charges (surcharges) based on whether the pickup point is within or outside a district.
     * The surcharge can either be a percentage-based or fixed amount increase of the suggested price.
     *
     * @param parking The parking object containing district and coefficient information.
     * @param suggestedPrice The base price suggested for the service.
     * @param type The type of price (0 for out-of-district, other values for in-district).
     * @return The adjusted price after applying the appropriate surcharge.
     */
    public static Double applySurcharge(Parking parking, double suggestedPrice, int type) {
        Double result = suggestedPrice;
        try {
            // Out-of-district price application logic
            if (type == 0 && !parking.getOutDistrCoefficientType().equals("null")) {
                switch (parking.getOutDistrCoefficientType()) {
                    case "PERCENT":
                        // For example, a price of 1000 with a coefficient of 10 gives 1000 + 100 =
                        // 1100.
                        result = result + (result * (parking.getOutDistrict() / 100.0));
                        break;
                    case "MONEY":
                        // For example, a price of 1000 with a coefficient of 50 gives 1050.
                        result = result + parking.getOutDistrict();
                        break;
                }
                // In-district price application logic
            } else if (type != 0 && !parking.getInDistrCoefficientType().equals("null")) {
                switch (parking.getInDistrCoefficientType()) {
                    case "PERCENT":
                        result = result + (result * (parking.getInDistrict() / 100.0));
                        break;
                    case "MONEY":
                        result = result + parking.getInDistrict();
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null parking, returns the suggested price unchanged. An
            // unknown coefficient type also leaves the price unchanged.
            e.printStackTrace();
        }
        return result;
    }

    // Static Text-to-Speech engine, used from its init listener.
    static TextToSpeech tts;

    /**
     * Speaks the given text using the device's Text-to-Speech engine.
     * Adjusts the language based on the device's locale settings.
     *
     * @param type The utterance type (1 or 2; other values speak nothing).
     * @param text The text to be spoken.
     * @param context The context used for initializing the Text-to-Speech engine.
     */
    public static void speak(final int type, final String text, Context context) {
        // Each call builds a new engine and overwrites the static field. The listener reads the
        // field rather than a local, so if another call arrives before init finishes, the listener
        // acts on the newer engine. The previous engine is shut down first.
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {

                    // Zero means the language is available. The locale carries only the language,
                    // and any other result, including missing data, falls back to US English.
                    if (tts.isLanguageAvailable(new Locale(Locale.getDefault().getLanguage())) == 0) {
                        tts.setLanguage(new Locale(Locale.getDefault().getLanguage()));
                    } else {
                        tts.setLanguage(Locale.US);
                    }
                    tts.setPitch(1.0f);

                    tts.setSpeechRate(1.0f);
                    String utteranceId = "1";
                    // Types 1 and 2 behave the same. Any other type initializes the engine but
                    // speaks nothing.
                    switch (type) {
                        case 1:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // QUEUE_FLUSH drops whatever is still queued, so only the latest
                                // text is heard.
                                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                            } else {
                                // Before Lollipop, the utterance id can only be passed through the
                                // params map.
                                HashMap<String, String> map = new HashMap<>();
                                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                                tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
                            }
                            break;
                        case 2:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                            } else {
                                HashMap<String, String> map = new HashMap<>();
                                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                                tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
                            }
                            break;
                    }
                } else if (status == TextToSpeech.ERROR) {
                    Log.e("TextToSpeech", "ERROR");
                }
            }
        });
    }

    /**
     * Determines the correct currency name (in Russian or other languages) based on the amount and type of currency.
     * It adjusts for plural forms depending on the given amount.
     *
     * @param amount The amount in the currency.
     * @param type The type of currency (1 for main unit, 2 for fractional unit).
     * @param currency The currency code (e.g., "TJS" for Tajik Somoni).
     * @return The appropriate currency name as a string (e.g., "рубль" or "рублей").
     */
    public static String getCurrencyWord(String amount, int type, String currency) {
        // An empty amount, an unknown type, or a last character that is not a digit all yield "".
        // A null amount or currency throws.
        String result = "";
        switch (currency) {
            case "TJS":
                if (type == 1 && amount.length() > 0) {
                    result = " сомонИ";
                } else if (type == 2 && amount.length() > 0) {
                    // Only the last character decides the form, e.g. "21" gives " дирАм" and "23"
                    // gives " дирАма". Every result starts with a space so it can be appended
                    // straight after the number.
                    switch (amount.substring(amount.length() - 1)) {
                        case "1":
                            result = " дирАм";
                            break;
                        case "2":
                            result = " дирАма";
                            break;
                        case "3":
                            result = " дирАма";
                            break;
                        case "4":
                            result = " дирАма";
                            break;
                        case "5":
                            result = " дирАм";
                            break;
                        case "6":
                            result = " дирАм";
                            break;
                        case "7":
                            result = " дирАм";
                            break;
                        case "8":
                            result = " дирАм";
                            break;
                        case "9":
                            result = " дирАм";
                            break;
                        case "0":
                            result = " дирАм";
                            break;
                    }
                }
                break;
            default:
                if (type == 1 && amount.length() > 0) {
                    // For example, "31" gives " рубль", "42" gives " рубля" and "100" gives "
                    // рублей".
                    switch (amount.substring(amount.length() - 1)) {
                        case "1":
                            result = " рубль";
                            break;
                        case "2":
                            result = " рубля";
                            break;
                        case "3":
                            result = " рубля";
                            break;
                        case "4":
                            result = " рубля";
                            break;
                        case "5":
                            result = " рублей";
                            break;
                        case "6":
                            result = " рублей";
                            break;
                        case "7":
                            result = " рублей";
                            break;
                        case "8":
                            result = " рублей";
                            break;
                        case "9":
                            result = " рублей";
                            break;
                        case "0":
                            result = " рублей";
                            break;
                    }
                }
                if (type == 2 && amount.length() > 0) {
                    switch (amount.substring(amount.length() - 1)) {
                        case "1":
                            result = " копейка";
                            break;
                        case "2":
                            result = " копейки";
                            break;
                        case "3":
                            result = " копейки";
                            break;
                        case "4":
                            result = " копейки";
                            break;
                        case "5":
                            result = " копеек";
                            break;
                        case "6":
                            result = " копеек";
                            break;
                        case "7":
                            result = " копеек";
                            break;
                        case "8":
                            result = " копеек";
                            break;
                        case "9":
                            result = " копеек";
                            break;
                        case "0":
                            result = " копеек";
                            break;
                    }
                }
                break;
        }
        return result;
    }

    /** Returns the raw resource id, using the language-suffixed variant for supported languages. */
    public static int getRawResourceId(Context context, String rawName, String lang) {
        List<String> defLanguages = Arrays.asList(AppConstants.defaultLanguages);
        if(defLanguages.contains(lang)){
            // For example, rawName "notify" and lang "ru" give "notify_ru". getIdentifier returns
            // 0 when no such resource exists.
            String name = rawName + "_" + lang;
            return context.getResources().getIdentifier(name, "raw", context.getPackageName());
        } else {
            return context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
        }

    }
    /**
     * Thirty copies of the same byte. Its length is fixed, so every printed separator has the same
     * width.
     */
    public final static byte[] SEPARATOR = {35, 35, 35, 35, 35, 35, 35, 35, 35,
            35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35, 35,
            35,  35, 35,  35, 35};


    /** Printer Function */
    public static byte[] decodeBitmap(Bitmap bmp){
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        List<String> list = new ArrayList<String>(); //binaryString list
        StringBuffer sb;

        // Each row is padded to whole bytes. For example, a width of 50 gives 7 bytes, zeroCount
        // 2, and 6 padding zeros, for 56 bits per row.
        int bitLen = bmpWidth / 8;
        int zeroCount = bmpWidth % 8;

        String zeroStr = "";
        if (zeroCount > 0) {
            bitLen = bmpWidth / 8 + 1;
            for (int i = 0; i < (8 - zeroCount); i++) {
                zeroStr = zeroStr + "0";
            }
        }

        for (int i = 0; i < bmpHeight; i++) {
            sb = new StringBuffer();
            for (int j = 0; j < bmpWidth; j++) {
                int color = bmp.getPixel(j, i);

                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;

                 // A pixel stays blank only if all three channels exceed 160. Alpha is ignored, so
                 // a transparent pixel whose colour bits are zero prints.
                 if (r > 160 && g > 160 && b > 160)
                    sb.append("0");
                else
                    sb.append("1");

            }
            if (zeroCount > 0) {
                sb.append(zeroStr);
            }
            list.add(sb.toString());
        }

        List<String> bmpHexList = binaryRowsToHex(list);
        String printImgCommand = "1D763000";
        // The width in bytes and the height are each sent as a low byte followed by 00, so each
        // must fit in one byte (≤255). Otherwise the method returns null. For example, a width of
        // 50 gives "07"+"00", and a height of 200 gives "c8"+"00".
        String widthHexStr = Integer
                .toHexString(bmpWidth % 8 == 0 ? bmpWidth / 8
                        : (bmpWidth / 8 + 1));//get hex string
        if (widthHexStr.length() > 2) {
            Log.e("decodeBitmap error", " width is too large");
            return null;
        } else if (widthHexStr.length() == 1) {
            widthHexStr = '0' + widthHexStr;
        }
        widthHexStr += "00";

        String heightHexStr = Integer.toHexString(bmpHeight);
        if (heightHexStr.length() > 2) {
            Log.e("decodeBitmap error", " height is too large");
            return null;
        } else if (heightHexStr.length() == 1) {
            heightHexStr = '0' + heightHexStr;
        }
        heightHexStr += "00";

        List<String> commandList = new ArrayList<String>();
        commandList.add(printImgCommand+widthHexStr+heightHexStr);

        commandList.addAll(bmpHexList);
        // toHexString produces lowercase digits like "c8". hexToBytes upper-cases them before
        // lookup.
        return TaxiUtils.hexRowsToBytes(commandList);
    }

    private static String HEX_DIGITS = "0123456789ABCDEF";
    /**
     * Index n here corresponds to character n of HEX_DIGITS.
     */
    private static String[] BINARY_NIBBLES = { "0000", "0001", "0010",
            "0011", "0100", "0101", "0110", "0111", "1000", "1001",
            "1010", "1011", "1100", "1101", "1110", "1111" };
    public static List<String> binaryRowsToHex( List<String> list){
        List<String> hexList = new ArrayList<String>();
        String binaryStr;
        for(int i=0;i<list.size();i++){
            binaryStr = list.get(i);
            StringBuffer sb = new StringBuffer();
            // Every row length must be a multiple of 8, or substring throws. Each group of 8 bits
            // becomes two hex characters, e.g. "10100000" becomes "A0".
            for (int j = 0; j < binaryStr.length(); j += 8) {
                String str = binaryStr.substring(j, j + 8);
                String hexString = binaryByteToHex(str);
                sb.append(hexString);
            }
            hexList.add(sb.toString());
        }

        return hexList;
    }

    /**
     * Expects exactly 8 characters of 0 and 1. A nibble containing anything else adds no digit, so
     * the result gets shorter.
     */
    public static String binaryByteToHex(String s) {
        String result = "";
        String hex = "";
        hex = s.substring(0, 4);
        for(int n=0;n < BINARY_NIBBLES.length;++n) {
            if (hex.equals(BINARY_NIBBLES[n])) {
                result += HEX_DIGITS.substring(n, n + 1);
                break;
            }
        }
        hex = s.substring(4, 8);
        for(int n=0;n < BINARY_NIBBLES.length;++n) {
            if (hex.equals(BINARY_NIBBLES[n])) {
                result += HEX_DIGITS.substring(n, n + 1);
                break;
            }
        }
        return result;
    }
    /**
     * Every row must be non-empty: hexToBytes returns null for "", and concatBytes would then
     * throw.
     */
    public static byte[] hexRowsToBytes(List<String> list) {
        String resultHexString = "";
        List<byte[]> rows = new ArrayList<>();
        for(int i=0;i<list.size();i++){
            resultHexString = list.get(i);
            rows.add(hexToBytes(resultHexString));
        }
        return concatBytes(rows);

    }

    public static byte[] hexToBytes(String s)  {
        byte[] array;

        if (s == null || s.equals("")) {
            return null;
        }
        s = s.toUpperCase();
        // An odd length drops the last character. Characters outside 0-9 and A-F map to -1 through
        // indexOf.
        int length2 = s.length() / 2;
        char[] hexChars = s.toCharArray();
        array = new byte[length2];
        for (int n = 0; n < length2; ++n) {
            array[n] = (byte)(hexCharToNibble(hexChars[n * 2]) << 4 | hexCharToNibble(hexChars[n * 2 + 1]));
        }
        return array;
    }

    /**
     * 合并字数组
     */
    public static byte[] concatBytes(List<byte[]> list) {
        // The total length is summed first so the result is allocated once. An empty list gives an
        // empty array, and a null element throws.
        int len=0;
        for(byte[] bytes:list){
            len+=bytes.length;
        }

        byte[] data=new byte[len];
        int index=0;
        for(byte[] bytes:list){
            System.arraycopy(bytes, 0, data, index, bytes.length);
            index+=bytes.length;
        }
        return data;
    }

    private static byte hexCharToNibble(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

}
