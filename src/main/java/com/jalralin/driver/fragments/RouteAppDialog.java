package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mapswithme.maps.api.MWMPoint;
import com.mapswithme.maps.api.MapsWithMeApi;
import com.jalralin.driver.R;
import com.jalralin.driver.WorkShiftActivity;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Address;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteAppDialog extends android.support.v4.app.DialogFragment {

    PrefsStore prefs;
    View contentView;
    RadioGroup radioGroup;
    private TypedValue mainTextColor, subscribeTextColor;

    /**
     * These are the 25 optional point keys after "A", so at most 26 addresses are listed, always
     * in this letter order.
     */
    private String[] letters = {"B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        contentView = inflater.inflate(R.layout.fragment_theme, null);
        prefs = new PrefsStore(getActivity().getApplicationContext());
        radioGroup = contentView.findViewById(R.id.radiogroup_theme);
        mainTextColor = new TypedValue();
        subscribeTextColor = new TypedValue();

        getActivity().getTheme().resolveAttribute(R.attr.text_main, mainTextColor, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, subscribeTextColor, true);


        // address "A" comes first, then the optional points "B".."Z"
        List<Address> addressesList = new ArrayList<>();
        // A missing "address" argument or unparsable JSON reaches the outer catch, and the dialog
        // then shows no buttons.
        try {
            JSONObject json = new JSONObject(getArguments().getString("address"));
            try {
                Address address = new Address();
                address.setCity(json.getJSONObject("A").getString("city"));
                address.setStreet(json.getJSONObject("A").getString("street"));
                // lat and lon are read as strings and parsed. A non-numeric value throws
                // NumberFormatException, which the inner JSONException catch does not handle, so
                // it reaches the outer catch and the list stays empty.
                address.setLat(Double.valueOf(json.getJSONObject("A").getString("lat")));
                address.setLon(Double.valueOf(json.getJSONObject("A").getString("lon")));

                // The house number is optional: a missing one is only logged, and the address is
                // still added.
                try {
                    address.setHouse(json.getJSONObject("A").getString("house"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                addressesList.add(address);
                for (String letter : letters) {
                    // Each letter has its own catch, so an absent or malformed point is skipped
                    // and the loop goes on. With A, B and D present, the list holds three entries,
                    // and D gets index 2.
                    try {
                        address = new Address();
                        address.setCity(json.getJSONObject(letter).getString("city"));
                        address.setStreet(json.getJSONObject(letter).getString("street"));
                        address.setLat(Double.valueOf(json.getJSONObject(letter).getString("lat")));
                        address.setLon(Double.valueOf(json.getJSONObject(letter).getString("lon")));

                        try {
                            address.setHouse(json.getJSONObject(letter).getString("house"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Reached only when city, street, lat and lon all parsed for this letter.
                        addressesList.add(address);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                // without the first address no addresses are listed
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // i is the position in addressesList, not the letter, because skipped letters leave no
        // gap.
        int i = 0;
        for (Address address : addressesList) {
            RadioButton rb = new RadioButton(getActivity().getApplicationContext());
            StringBuilder name = new StringBuilder();
            // Parts that are empty or equal the text "null" (what getString gives for a JSON null)
            // are left out. City "Town", a null street and house "5" give "Town, 5".
            if (!address.getCity().equals("null") && address.getCity().length() > 0) {
                name.append(address.getCity() + ", ");
            }
            if (!address.getStreet().equals("null") && address.getStreet().length() > 0) {
                name.append(address.getStreet() + ", ");
            }
            if (!address.getHouse().equals("null") && address.getHouse().length() > 0) {
                name.append(address.getHouse());
            }

            rb.setText(name.toString());
            rb.setTextColor(mainTextColor.data);
            // Keyed tags keep the index and both coordinates on one button; the coordinates go in
            // as Double and are read back through toString and Double.valueOf.
            rb.setTag(R.id.tag_label, i);
            rb.setTag(R.id.tag_lat, address.getLat());
            rb.setTag(R.id.tag_lon, address.getLon());
            radioGroup.addView(rb);
            i++;

        }

        // Checking the first stop lets OK route to it without a tap, and an empty list leaves
        // nothing checked.
        if (addressesList.size() > 0) {
            ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
        }

        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_navi))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 means nothing is checked, which happens when no address was parsed,
                        // so the dialog just closes.
                        if (radioGroup.getCheckedRadioButtonId() == -1) {
                            dialog.dismiss();
                            return;
                        }
                        // "0" opens openWaze, "1" openYandexNavi, "2" openYandexMaps, "3"
                        // openMapsWithMe and "4" openDgis, matching the numbers FarNaviDialog
                        // stores.
                        switch (prefs.getString("far_navi")) {
                            case "0":
                                openWaze(
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lat).toString()),
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lon).toString())
                                );
                                break;
                            case "1":
                                openYandexNavi(
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lat).toString()),
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lon).toString())
                                );
                                break;
                            case "2":
                                openYandexMaps(
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lat).toString()),
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lon).toString())
                                );
                                break;
                            case "3":
                                openMapsWithMe(
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lat).toString()),
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lon).toString())
                                );
                                break;
                            case "4":
                                openDgis(
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lat).toString()),
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lon).toString())
                                );
                                break;
                            // An unset or unknown choice falls back to the same app as "0".
                            default:
                                openWaze(
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lat).toString()),
                                        Double.valueOf(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag(R.id.tag_lon).toString())
                                );
                        }
                        // The chosen app is started before dismissing, while getActivity is still
                        // attached.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(contentView).create();
    }

    /**
     * Builds a route link that puts longitude before latitude, so lat 55.75 and lon 37.62 end in
     * "/to/37.62,55.75".
     */
    private void openDgis(double lat, double lon) {
        Uri gmmIntentUri = Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/to/" + lon + "," + lat);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Asking the package manager first means startActivity runs only when some activity can
        // take the link; otherwise the store page is opened.
        boolean isIntentSafe = getActivity().getPackageManager().queryIntentActivities(mapIntent, 0).size() > 0;
        if (isIntentSafe) {
            startActivity(mapIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dublgis.dgismobile"));
            startActivity(intent);
        }
    }

    /**
     * Shows the point through the MapsWithMeApi library when its app is installed, or otherwise
     * opens the store page.
     */
    private void openMapsWithMe(double lat, double lon) {
        final boolean isMapsWithMeInstalled = MapsWithMeApi.isMapsWithMeInstalled(getActivity().getApplicationContext());
        if (isMapsWithMeInstalled) {
            final Intent mapsActivity = new Intent(getActivity(), WorkShiftActivity.class).putExtra("from-maps-with-me", true);
            prefs = new PrefsStore(getActivity());

            // The title and point name are empty strings, so only the coordinates are passed on.
            MapsWithMeApi.showPointsOnMap(getActivity(), "", new MWMPoint(lat, lon, ""));
        } else {
            startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mapswithme.maps.pro"))
            );
        }
    }

    /**
     * Targets the navigator by an explicit action and package, so the query below finds only that
     * app.
     */
    private void openYandexNavi(double lat, double lon) {
        Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        intent.setPackage("ru.yandex.yandexnavi");

        prefs = new PrefsStore(getActivity());

        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        // With no match, the intent is replaced by a store link and the route extras are never
        // added.
        if (list == null || list.size() == 0) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
        } else {
            try {
                // The start point comes from the "lat" and "lon" strings in PrefsStore. If lat
                // fails to parse, no extras are added; if only lon fails, lat_from is already set
                // but both destination extras are missing.
                intent.putExtra("lat_from", Double.valueOf(prefs.getString("lat")));
                intent.putExtra("lon_from", Double.valueOf(prefs.getString("lon")));
                intent.putExtra("lat_to", lat);
                intent.putExtra("lon_to", lon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        startActivity(intent);
    }

    private void openYandexMaps(double lat, double lon) {
        // With no stored position yet, "from" is left empty and the route starts where the phone is.
        String from = "";
        try {
            // A stored value that is not a number throws NumberFormatException and leaves from as
            // "".
            Double latFrom = Double.valueOf(prefs.getString("lat"));
            Double lonFrom = Double.valueOf(prefs.getString("lon"));
            // A stored 55.7 and 37.6 give "55.7,37.6".
            from = String.valueOf(latFrom + "," + lonFrom);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String to = lat + "," + lon;

        // rtext joins start and end with "~" and rtt=auto asks for a car route, so an empty start
        // gives "rtext=~55.8,37.5&rtt=auto".
        Uri gmmIntentUri = Uri.parse("yandexmaps://maps.yandex.ru/?rtext=" + from + "~" + to + "&rtt=auto");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // A handler is checked before launching, and the store page is opened when none is found.
        boolean isIntentSafe = getActivity().getPackageManager().queryIntentActivities(mapIntent, 0).size() > 0;
        if (isIntentSafe) {
            startActivity(mapIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.yandex.yandexmaps"));
            startActivity(intent);
        }
    }

    /**
     * Launches the link directly and relies on ActivityNotFoundException, instead of a package
     * query, to fall back to the store page.
     */
    private void openWaze(double lat, double lon) {
        try {
            prefs = new PrefsStore(getActivity());

            String url = null;

            try {
                url = "waze://?ll=" + lat + "," + lon + "&navigate=yes";
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (url == null) {
                url = "waze://?ll=" + prefs.getString("lat") + "," + prefs.getString("lon") + "&navigate=yes";
            }

            // startActivity throws ActivityNotFoundException when no app handles the waze scheme,
            // which the catch below turns into a store link.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.waze")));
        }
    }
}
