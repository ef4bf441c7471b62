/*
 * Fills a list with the phone's paired Bluetooth devices and returns the address of the tapped
 * one. onCreate builds two lists in step, one of display rows and one of addresses. If there is no
 * Bluetooth adapter or it is turned off, both lists stay empty and the list shows a text
 * explaining why. onItemClick maps the tapped position back to its address, puts it in the
 * "address" extra of the result and finishes.
 */
package com.jalralin.driver.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralin.driver.BaseActivity;
import com.jalralin.driver.R;
import com.jalralin.driver.helper.PrefsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth devices paired with the phone. A tap on one returns RESULT_OK with its
 * address in the "address" extra (request code 1234 of ProfileFragment: the receipt printer).
 */
public class DeviceListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Holds addresses in the same order as the displayed rows: both are filled in one loop, so
     * index i refers to the same device in each list, and onItemClick relies on that.
     */
    private final List<String> addresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Integer.valueOf(new PrefsStore(this).getString("theme")));
        setContentView(R.layout.activity_device_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + getString(R.string.title_toolbar_devices));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<String> rows = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        TextView empty = findViewById(R.id.textview_device_list_empty);
        // There are three cases: no adapter on the device, an adapter that is switched off, or an
        // adapter that is on. Only the last case reads the paired devices.
        if (adapter == null) {
            empty.setText(R.string.profile_bluetooth_empty);
        } else if (!adapter.isEnabled()) {
            empty.setText(R.string.profile_bluetooth_off);
        } else {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addresses.add(device.getAddress());
                // A row is the name, a line break and the address, for example
                // "Printer\n00:11:22:33:44:55". If the name is null, the row is the address alone.
                rows.add((device.getName() == null ? "" : device.getName() + "\n") + device.getAddress());
            }
        }
        ListView list = findViewById(R.id.listview_device_list);
        // The empty view also appears when Bluetooth is on but no devices are paired, because rows
        // is then empty.
        list.setEmptyView(empty);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the addresses list directly, which is valid only because it parallels
        // rows.
        setResult(RESULT_OK, new Intent().putExtra("address", addresses.get(position)));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
