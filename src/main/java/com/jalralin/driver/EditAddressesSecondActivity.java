/*
 * Hosts a route-editing fragment: it applies the stored theme, sets up the toolbar, loads the work
 * day, driver and service from the App object and the current order from storage, then places a
 * new EditAddressFragment in its container. The public getters expose those loaded models. Both
 * the toolbar's up arrow and the back button close the screen.
 */
package com.jalralin.driver;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;

import com.jalralin.driver.fragments.EditAddressFragment;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;

/**
 * Класс экрана: редактирование адреса заказ.
 */
public class EditAddressesSecondActivity extends BaseActivity {

    /** Модель сервиса */
    Service service;
    /** Текущий водитель */
    Driver driver;
    /** Текущий заказ */
    CurOrder curOrder;
    /** Рабочая смена водителя */
    WorkDay workDay;
    /** Текущий заказ */
    Order order;
    /** Хранилище настроек приложения */
    private PrefsStore settings;
    /** Цвет основного текста темы */
    private TypedValue textMainValue;
    /** Цвет дополнительного текста темы */
    private TypedValue textSubscribeValue;
    /** Фрагмент с содержимым экрана */
    Fragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new PrefsStore(this);
        // The stored theme id is applied before setContentView so the layout inflates with it.
        setTheme(Integer.valueOf(settings.getString("theme")));

        setContentView(R.layout.activity_edit_second_addresses);
        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + this.getString(R.string.change_addresses));
        toolbar.setTitleTextColor(this.getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        workDay = ((App) getApplication()).getWorkDay();
        driver = ((App) getApplication()).getDriver();
        service = ((App) getApplication()).getService();
        curOrder = CurOrder.findByDriver(driver);
        // The order is found through curOrder's id, so a driver without a current order cannot be
        // shown here.
        order = Order.findByOrderId(curOrder.getOrderId());

        FragmentManager fragmentManager = getSupportFragmentManager();
        contentFragment = new EditAddressFragment();
        // replace swaps out any fragment already in the container.
        fragmentManager.beginTransaction().replace(R.id.fl_container, contentFragment).commit();
    }

    /**
     * Возвращает модель текущего сервиса.
     * @return service - модель сервиса.
     */
    public Service getService() {
        return service;
    }

    /**
     * Возвращает модель текущего водителя.
     * @return driver - текущий водитель.
     */
    public Driver getDriver() {
        return driver;
    }

    /**
     * Возвращает рабочую смену водителя.
     * @return workDay - рабочая смена.
     */
    public WorkDay getWorkDay() {
        return workDay;
    }

    /**
     * Возвращает текущий заказ.
     * @return order - текущий заказ.
     */
    public Order getOrder() {
        return order;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so both exits behave alike.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Calls finish directly instead of the default back handling.
        finish();
    }
}
