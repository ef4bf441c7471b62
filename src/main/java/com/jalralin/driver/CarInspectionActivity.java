package com.jalralin.driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.jalralin.driver.models.Photo;

import java.util.ArrayList;

/**
 * Shown when the server sets the driver's status to REQUIRED_INSPECTION_CAR: tells the driver that
 * the car needs an inspection and leads to CameraActivity with the photo types to take, one per
 * entry of R.array.pc_photo_types (the type id is its position from 1).
 */
public class CarInspectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_inspection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.status_required_inspection));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        Button startButton = findViewById(R.id.btn_inspection_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CarInspectionActivity.this, CameraActivity.class);
                intent.putExtra("types_array", photoTypes());
                startActivity(intent);
                finish();
            }
        });
    }

    private ArrayList<Photo> photoTypes() {
        ArrayList<Photo> photos = new ArrayList<>();
        String[] types = getResources().getStringArray(R.array.pc_photo_types);
        for (int i = 0; i < types.length; i++) {
            photos.add(new Photo(String.valueOf(i + 1), types[i], null, null, "1"));
        }
        return photos;
    }
}
