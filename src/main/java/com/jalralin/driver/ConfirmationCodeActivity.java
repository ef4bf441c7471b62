/*
 * Lets the driver enter a confirmation code for each address point of the current order except A,
 * and stores the correct ones. onCreate reads the order's address JSON and inflates one row for
 * each point from B to Z that the JSON contains. Each row's input field keeps that point's
 * expected code and letter as tags. The confirm button compares each filled field with its
 * expected code, saves matches to preferences under the order id, and closes only when there is no
 * mismatch. Reopening for the same order refills the saved codes.
 */
package com.jalralin.driver;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmationCodeActivity extends BaseActivity {

    private PrefsStore preferences;

    private LinearLayout codesContainer;
    private Button confirmButton;

    private TypedValue textMainValue;
    private TypedValue textSubscribeValue;

    private CurOrder curOrder;
    private Driver driver;

    /**
     * Point letters, tried in order; a letter missing from the address JSON yields no row.
     */
    private String[] letters = {
            "A",
            "B",
            "C",
            "D",
            "E",
            "F",
            "G",
            "H",
            "I",
            "J",
            "K",
            "L",
            "M",
            "N",
            "O",
            "P",
            "Q",
            "R",
            "S",
            "T",
            "U",
            "V",
            "W",
            "X",
            "Y",
            "Z"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = new PrefsStore(getApplicationContext());
        setTheme(Integer.valueOf(preferences.getString("theme")));

        setContentView(R.layout.activity_confirmation_code);

        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();

        getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + getString(R.string.enter_code));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        driver = ((App)getApplication()).getDriver();
        curOrder = CurOrder.findByDriver(driver);


        codesContainer = findViewById(R.id.ll_container);
        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved codes are cleared first so that only codes that match now are kept; if
                // nothing matches, the stored list stays empty.
                preferences.putString("confirm_codes", "");
                int count = 0;
                JSONArray codes = new JSONArray();
                for (int i = 0; i < codesContainer.getChildCount(); i++){
                    View box = codesContainer.getChildAt(i);
                    EditText field = box.findViewById(R.id.et_code);
                    // Empty fields are skipped without error. A filled field must equal the
                    // expected code exactly, untrimmed, or it is flagged and counted. Example: B
                    // "1234" expected "1234", C empty, D "99" expected "55" gives count 1, so the
                    // screen stays open and only B is saved.
                    if (field.getText().toString().trim().length() > 0) {
                        if (!field.getText().toString().equals(field.getTag(R.id.tag_type).toString())){
                            count++;
                            field.setError(getString(R.string.incorrect_code));
                        }else{
                            JSONObject confirm = new JSONObject();
                            try {
                                confirm.put("point", field.getTag(R.id.tag_label).toString());
                                confirm.put("code", field.getTag(R.id.tag_type).toString());
                                codes.put(confirm);
                                // On each match the whole array so far is rewritten, tied to the
                                // current order id.
                                preferences.putString("confirmation_order_id", curOrder.getOrderId());
                                preferences.putString("confirm_codes", codes.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Closes only when no filled field was wrong.
                if (count == 0) finish();
            }
        });


        LayoutInflater inflater = getLayoutInflater();

        try {
            JSONObject address = new JSONObject(curOrder.getAddress());
            Log.d("OPS_PAID_CONFIRM", address.toString());

            Map<String, String> codes = new HashMap<>();

            // Saved codes are restored only when they were stored for this same order; a stored
            // value that cannot be parsed leaves the array empty.
            if (curOrder.getOrderId().equals(preferences.getString("confirmation_order_id"))){
                JSONArray arr = new JSONArray();

                try {
                    arr = new JSONArray(preferences.getString("confirm_codes"));
                }catch (Exception e){
                    e.printStackTrace();
                }

                for (int i=0; i < arr.length(); i++){
                    JSONObject o = (JSONObject) arr.get(i);
                    codes.put(o.getString("point"), o.getString("code"));
                }

            }

            for (String letter : letters){
                // Point A gets no row.
                if (!letter.equals("A")){
                    try{
                        View view = inflater.inflate(R.layout.item_code, null, false);

                        EditText code = view.findViewById(R.id.et_code);

                        TextView addressName = view.findViewById(R.id.tv_address);

                        // getJSONObject throws for a letter absent from the address, and the
                        // per-letter catch skips it, so rows exist only for points present in the
                        // JSON.
                        addressName.setText(formatAddress(address.getJSONObject(letter)));

                        // tag_type holds the expected code and tag_label the point letter; the
                        // confirm handler reads both.
                        code.setTag(R.id.tag_type, address.getJSONObject(letter).getString("confirmation_code"));
                        code.setTag(R.id.tag_label, letter);
                        if (codes.containsKey(letter)) code.setText(codes.get(letter));
                        codesContainer.addView(view);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a display line: "city, street" when the city is non-null and non-empty, otherwise
     * just the street. Then house, housing, porch and apt are each added with their localized
     * label when non-empty. Example: city "X", street "Main", house "5", others empty gives "X,
     * Main, <house label> 5". A missing street, house, housing or porch key ends the build early
     * with the text so far; a missing apt is caught on its own.
     */
    private String formatAddress(JSONObject addr) {
        StringBuilder address = new StringBuilder();
        try {
            if (!addr.isNull("city") && addr.getString("city").length() > 0) {
                address.append(addr.getString("city"));
                address.append(", " + addr.getString("street"));
            } else address.append(addr.getString("street"));

            if (addr.getString("house").length() > 0 && !addr.isNull("house"))
                address.append(", " + getString(R.string.text_house) + " " + addr.getString("house"));

            if (addr.getString("housing").length() > 0 && !addr.isNull("housing"))
                address.append(", " + getString(R.string.text_housing) + " " + addr.getString("housing"));

            if (addr.getString("porch").length() > 0 && !addr.isNull("porch"))
                address.append(", " + getString(R.string.text_porch) + " " + addr.getString("porch"));

            try {
                if (addr.getString("apt").length() > 0 && !addr.isNull("apt")) {
                    address.append(", " + getString(R.string.text_apt) + " " + addr.getString("apt"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return address.toString();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back closes without saving; codes are stored only through the confirm button.
        finish();
    }
}
