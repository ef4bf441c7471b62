/*
 * Edits the current order's route: point A is shown read-only, and later points sit in a
 * drag-and-sort list that can be reordered, swiped away or extended through an address dialog. Two
 * index-aligned lists carry those points: addresses holds the labels bound to the adapter, and
 * addressEntries holds the matching AddressEntry data; the remove, drop and add handlers change
 * both at the same index. Confirm sends the labels as a JSON array, a RequestResultEvent with the
 * same requestId rebuilds the lettered route from addressEntries and saves it, and failures reload
 * the saved CurOrder address.
 */
package com.jalralin.driver;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.jalralin.driver.events.AddressSelectedEvent;
import com.jalralin.driver.events.UpdateOrderResultEvent;
import com.jalralin.driver.events.RequestResultEvent;
import com.jalralin.driver.events.CounterEvent;
import com.jalralin.driver.events.JsonEvent;
import com.jalralin.driver.events.OrderRouteChangedEvent;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.network.callbacks.UpdateOrderCostListener;
import com.jalralin.driver.network.callbacks.UpdateOrderListener;
import com.jalralin.driver.network.request.UpdateOrderCostRequest;
import com.jalralin.driver.network.request.UpdateOrderRequest;
import com.jalralin.driver.util.ToastUtils;
import com.jalralin.driver.fragments.AddressDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Экран редактирования маршрута заказа.
 */
public class EditAddressesActivity extends BaseActivity implements View.OnClickListener {
    /** Модель сервиса. */
    Service service;
    /** Текущий заказ. */
    CurOrder curOrder;
    /** Модель водителя. */
    Driver driver;
    /** Рабочая смена. */
    WorkDay workDay;
    /** Модель текущего заказа. */
    Order order;
    /** Конструктор адреса. */
    StringBuilder addressBuilder;
    /** Прогресс бар. */
    ProgressBar progressBar;
    /** json (json) содержащий список точек заказа. */
    JSONObject addressJson;
    /** Флоатинг кнопка для добавления точек в маршрут. */
    private Button fabButton;
    /** Кнопка подтверждения изменения маршрута заказа. */
    private Button confirmButton;
    /** Лэйаут содержащий другие точки маршрута, если они существуют. */
    private LinearLayout secondSourceLayout;
    /** Диалоговое окно. */
    private AlertDialog.Builder dialogBuilder;
    /** Хранилище настроек приложения. */
    private PrefsStore settings;
    /** Список точек маршрута с их данными. */
    private List<AddressEntry> addressEntries;
    /** Цвет основного текста темы. */
    private TypedValue textMainValue;
    /** Цвет дополнительного текста темы. */
    private TypedValue textSubscribeValue;
    /** Буквы точек маршрута, идущих после точки A. */
    private String[] letters = {"B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /** Список адресов в заказе. */
    private List<String> addresses;
    /** Адаптер адресов. */
    private ArrayAdapter<String> addressAdapter;
    /** Список точек маршрута с перетаскиванием. */
    private DragSortListView listView;
    /** UUId Запроса на изменение маршрута. */
    private String requestId = "";
    /** Слушатель на перенос адреса. Переносит элемент адаптера с позиции from на позицию to. */
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Removes the item by value and reinserts it at the target index, so on [B, C,
                    // D] a drop from 0 to 2 gives [C, D, B].
                    String item = addressAdapter.getItem(from);
                    addressAdapter.notifyDataSetChanged();

                    addressAdapter.remove(item);
                    addressAdapter.insert(item, to);
                }
            };
    /** Слушатель на удаление адреса из списка.*/
    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // ArrayAdapter.remove drops the first item equal to the one at this index, so
                    // with two identical labels the earlier row is the one removed.
                    addressAdapter.remove(addressAdapter.getItem(which));
                }
            };
    /** Скорость прокрутки списка при перетаскивании элемента. */
    private DragSortListView.DragScrollProfile scrollProfile =
            new DragSortListView.DragScrollProfile() {
                @Override
                public float getSpeed(float w, long t) {
                    // w is the drag position's relative depth into the scroll zone; past 0.8 the
                    // speed is item count / 0.001 (5 items give 5000), otherwise it grows
                    // linearly, for example w = 0.5 gives 5.
                    if (w > 0.8f) {
                        return ((float) addressAdapter.getCount()) / 0.001f;
                    } else {
                        return 10.0f * w;
                    }
                }
            };

    /**
     * Устанавливает высоту списка равной суммарной высоте его элементов
     * с разделителями и небольшим запасом.
     * @param myListView - Листвью для устновки размера.
     */
    private void adjustListHeight(DragSortListView myListView) {
        // Sums every row's measured height so the list can be sized to show all rows at once.
        ListAdapter myListAdapter = myListView.getAdapter();
        // пре-расчитывание высоты контента
        int totalHeight = 0;
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            // Each row is built fresh with no recycled view and measured with UNSPECIFIED specs,
            // so its natural height is taken regardless of the list's current size.
            View listItem = myListAdapter.getView(size, null, myListView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // Adds the dividers between rows and 50 px of slack: 3 rows of 48 px with 2 px dividers
        // give 144 + 50 + 4 = 198; with no rows the result is 50 minus one divider height.
        params.height = totalHeight + 50 + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
        myListView.requestLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any other setup so events posted while the screen is open reach the
        // @Subscribe handlers below; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        settings = new PrefsStore(this);
        // The stored preference holds a theme resource id as a string; it is applied before
        // setContentView so the inflated layout and the resolved attributes below use that theme.
        setTheme(Integer.valueOf(settings.getString("theme")));

        setContentView(R.layout.activity_edit_addresses);
        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("  " + this.getString(R.string.change_addresses));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        workDay = ((App) getApplication()).getWorkDay();
        driver = ((App) getApplication()).getDriver();
        service = ((App) getApplication()).getService();
        // curOrder is found through the driver and order through curOrder's id; both are later
        // written back when a route change succeeds.
        curOrder = CurOrder.findByDriver(driver);
        order = Order.findByOrderId(curOrder.getOrderId());
        addressBuilder = new StringBuilder();
        fabButton = findViewById(R.id.fab);
        fabButton.setOnClickListener(this);
        confirmButton = findViewById(R.id.btn_confirm_editaddress);
        confirmButton.setOnClickListener(this);
        progressBar = findViewById(R.id.pbHeaderProgress);
        secondSourceLayout = findViewById(R.id.linearlayout_taximeterorder_second_source);
        // One builder is shared by all row clicks; only its message changes per click, and its
        // single button just cancels the dialog.
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(getString(R.string.text_button_order_offer_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // пользователь закрывает диалоговое окно
                dialog.cancel();
            }
        });

        // инициализация листвью
        listView = findViewById(R.id.list);
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        listView.setDragScrollProfile(scrollProfile);
        // Swiping a row away deletes the same index from both lists, then binds a fresh adapter
        // over addresses and resizes the list because the row count fell.
        listView.setRemoveListener(
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    addresses.remove(which);
                    addressEntries.remove(which);
                    addressAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_item_handle_right, R.id.text, addresses);
                    listView.setAdapter(addressAdapter);
                    adjustListHeight(listView);
                }
            });
        // This replaces the drop listener set above. It moves the item in both lists the same way to
        // keep them index-aligned. A drag from 0 to 2 on [B, C, D] gives [C, D, B].
        listView.setDropListener(
                new DragSortListView.DropListener() {
                    @Override
                    public void drop(int from, int to) {
                        addresses.add(to, addresses.remove(from));
                        addressEntries.add(to, addressEntries.remove(from));
                        // The list is rebound after a move but not resized, since a move leaves
                        // the row count unchanged.
                        addressAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_item_handle_right, R.id.text, addresses);
                        listView.setAdapter(addressAdapter);
                    }
                });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shows the tapped row's text as the dialog message.
                dialogBuilder.setMessage(((TextView) view.findViewById(R.id.text)).getText());
                dialogBuilder.create().show();
            }
        });

        // Must exist before parseAddresses runs on the next line, because that method clears and
        // refills it.
        addressEntries = new ArrayList<>();
        // parseAddresses fills addressEntries and returns the labels in the same order, so both
        // lists start aligned.
        addresses = parseAddresses(curOrder.getAddress());
        addressAdapter = new ArrayAdapter<>(
                this.getApplicationContext(),
                R.layout.list_item_handle_right,
                R.id.text,
                addresses);

        listView.setAdapter(addressAdapter);
        adjustListHeight(listView);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

   /**
    * Определяет количество точек в json,
    * отображает точки маршрута и возвращает список
    * с их адресами.
    *
    * @param jsonString - json с точками маршрута
    * @return список адресов точек, идущих после точки A
    */
    private List<String> parseAddresses(String jsonString) {
        // Clearing the entries and the extra-point views first makes every call rebuild the screen
        // instead of appending to a previous route.
        addressEntries.clear();
        secondSourceLayout.removeAllViews();
        List<String> adresses = new ArrayList<>();
        LayoutInflater inflater = getLayoutInflater();

        // Парсинг заезда
        try {
            // The parsed route is kept in the addressJson field, which the letter loop below
            // reads.
            addressJson = new JSONObject(jsonString);
            addressBuilder.setLength(0);
            // Строит строку точек
            if (addressJson.getJSONObject("A").getString("city").length() > 0 && !addressJson.getJSONObject("A").isNull("city")) {
                addressBuilder.append(addressJson.getJSONObject("A").getString("city") + ", ");
            }
            addressBuilder.append(addressJson.getJSONObject("A").getString("street"));
            if (addressJson.getJSONObject("A").getString("house").length() > 0 && !addressJson.getJSONObject("A").isNull("house")) {
                addressBuilder.append(", " + getString(R.string.text_house) + " " + addressJson.getJSONObject("A").getString("house"));
            }
            if (addressJson.getJSONObject("A").getString("housing").length() > 0 && !addressJson.getJSONObject("A").isNull("housing")) {
                addressBuilder.append(", " + getString(R.string.text_housing) + " " + addressJson.getJSONObject("A").getString("housing"));
            }
            if (addressJson.getJSONObject("A").getString("porch").length() > 0 && !addressJson.getJSONObject("A").isNull("porch")) {
                addressBuilder.append(", " + getString(R.string.text_porch) + " " + addressJson.getJSONObject("A").getString("porch"));
            }

            // apt has its own try so a point A without that key still gets its label shown.
            try {
                if (addressJson.getJSONObject("A").getString("apt").length() > 0 && !addressJson.getJSONObject("A").isNull("apt")) {
                    addressBuilder.append(", " + getString(R.string.text_apt) + " " + addressJson.getJSONObject("A").getString("apt"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            ((TextView) findViewById(R.id.textview_taximeterorder_point_a)).setText(addressBuilder.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Walks B to Z in order and skips absent letters, so a route with A, B and D yields two
        // labels, B's then D's.
        for (String letter : letters) {
            // Перебор букв по json.
            try {
                // getJSONObject throws JSONException when the letter is absent, which jumps to the
                // catch and moves on to the next letter.
                addressJson.getJSONObject(letter);
                addressBuilder.setLength(0);
                AddressEntry addressEntry = new AddressEntry();

                // Использовать адрес города, если он не является пустым и не является нулевым.
                if (!addressJson.getJSONObject(letter).isNull("city") && addressJson.getJSONObject(letter).getString("city").length() > 0) {
                    addressBuilder.append(addressJson.getJSONObject(letter).getString("city"));
                    addressBuilder.append(", " + addressJson.getJSONObject(letter).getString("street"));
                } else {
                    addressBuilder.append(addressJson.getJSONObject(letter).getString("street"));
                }

                if (addressJson.getJSONObject(letter).getString("house").length() > 0 && !addressJson.getJSONObject(letter).isNull("house")) {
                    addressBuilder.append(", " + getString(R.string.text_house) + " " + addressJson.getJSONObject(letter).getString("house"));
                }
                if (addressJson.getJSONObject(letter).getString("housing").length() > 0 && !addressJson.getJSONObject(letter).isNull("housing")) {
                    addressBuilder.append(", " + getString(R.string.text_housing) + " " + addressJson.getJSONObject(letter).getString("housing"));
                }
                if (addressJson.getJSONObject(letter).getString("porch").length() > 0 && !addressJson.getJSONObject(letter).isNull("porch")) {
                    addressBuilder.append(", " + getString(R.string.text_porch) + " " + addressJson.getJSONObject(letter).getString("porch"));
                }

                try {
                    if (addressJson.getJSONObject(letter).getString("apt").length() > 0 && !addressJson.getJSONObject(letter).isNull("apt")) {
                        addressBuilder.append(", " + getString(R.string.text_apt) + " " + addressJson.getJSONObject(letter).getString("apt"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each later point also gets a row in the read-only block under point A, and the
                // "to" section is made visible once any later point is found.
                final View linearInflater = inflater.inflate(R.layout.detail_orderoffer_source, null, false);
                ((TextView) linearInflater.findViewById(R.id.textview_orderoffer_source)).setText(addressBuilder.toString());
                ((LinearLayout) findViewById(R.id.linearlayout_taximeterorder_second_source)).addView(linearInflater);
                findViewById(R.id.linearlayout_taximeterorder_to).setVisibility(View.VISIBLE);
                adresses.add(addressBuilder.toString());
                // The raw fields are kept so a confirmed route can be saved with full data; the
                // label equals the shown text, which buildAddressJson uses as its lookup key.
                addressEntry.setLat(addressJson.getJSONObject(letter).getString("lat"));
                addressEntry.setLon(addressJson.getJSONObject(letter).getString("lon"));
                addressEntry.setCity(addressJson.getJSONObject(letter).getString("city"));
                addressEntry.setCityId(addressJson.getJSONObject(letter).getString("city_id"));
                addressEntry.setStreet(addressJson.getJSONObject(letter).getString("street"));
                addressEntry.setHouse(addressJson.getJSONObject(letter).getString("house"));
                addressEntry.setHousing(addressJson.getJSONObject(letter).getString("housing"));
                addressEntry.setPorch(addressJson.getJSONObject(letter).getString("porch"));
                addressEntry.setApt(addressJson.getJSONObject(letter).getString("apt"));
                addressEntry.setLabel(addressBuilder.toString());
                addressEntries.add(addressEntry);
            } catch (JSONException e) {
                // Точки с этой буквой нет (или она неполная) — пропускаем.
            }
        }
        return adresses;
    }

    /**
     * Обработчик события клика
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's tag string; a view whose tag matches none of the cases
        // does nothing.
        switch (v.getTag().toString()) {
            case "fab":
                // Не больше 19 дополнительных точек маршрута.
                if (addresses.size() >= 19) {
                    ToastUtils.show(this, this.getString(R.string.toast_max_source));
                } else {
                    // Диалог выбора нового адреса
                    new AddressDialogFragment().show(getSupportFragmentManager(), "fragmentAddress");
                }
                break;

            case "button_confirm":
                Map<String, String> addressParams = new LinkedHashMap<>();

                try {
                    // URLEncoder uses form encoding, which turns spaces into "+"; a literal plus
                    // is already encoded as %2B, so the replace only converts spaces, for example
                    // "Main St" becomes "Main%20St".
                    addressParams.put("address", URLEncoder.encode(buildAddressJson(addresses).toString(), "UTF-8").replace("+", "%20"));
                    Log.d("UPDATE_ADDRESS", buildAddressJson(addresses).toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                addressParams.put("order_id", curOrder.getOrderId());
                addressParams.put("tenant_login", service.getUri());
                addressParams.put("worker_login", driver.getCallsign());
                // A fresh id per request lets the RequestResultEvent handler tell this request's
                // result from others.
                requestId = UUID.randomUUID().toString();
                getSpiceManager().execute(new UpdateOrderRequest(this, addressParams, driver.getSecretCode(), requestId), new UpdateOrderListener());
                // The confirm button stays hidden and the spinner shown until a result event
                // restores them.
                confirmButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;

            case "button_updatecost":
                // Builds a separate dialog asking for a new order price, sent through its own
                // request.
                final View fragmentView = getLayoutInflater().inflate(R.layout.fragment_dialog_edittext_ordercost, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getString(R.string.new_ordercost));
                builder.setView(fragmentView);
                builder.setNegativeButton(this.getString(R.string.activities_MainActivity_permission_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Обработчик задаётся ниже, чтобы диалог не закрывался при пустом поле
                builder.setPositiveButton(this.getString(R.string.activities_MainActivity_permission_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
                // The listener is replaced after show(), when the dialog's buttons exist; a
                // View.OnClickListener on the button does not dismiss the dialog by itself, so an
                // empty field keeps it open.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String cost = ((EditText) fragmentView.findViewById(R.id.et_ordercost)).getText().toString();
                        // Only an empty or whitespace-only value is rejected; any other text is
                        // sent as typed, untrimmed.
                        if (cost.trim().length() > 0) {
                            // Параметры запроса на изменение стоимости
                            Map<String, String> fd;
                            fd = new LinkedHashMap<>();
                            fd.put("order_id", curOrder.getOrderId());
                            fd.put("predv_price", cost);
                            fd.put("tenant_login", service.getUri());
                            fd.put("worker_login", driver.getCallsign());
                            UUID uuid = UUID.randomUUID();
                            // Overwrites the shared requestId, so a later result for an earlier
                            // route request no longer matches it.
                            requestId = uuid.toString();
                            getSpiceManager().execute(new UpdateOrderCostRequest(getApplicationContext(), fd, driver.getSecretCode(), requestId), new UpdateOrderCostListener());
                            dialog.dismiss();
                        } else {
                            ((EditText) fragmentView.findViewById(R.id.et_ordercost)).setError(getString(R.string.edittext_valid_required));
                        }
                    }
                });
                break;
        }
    }

    /**
     * Класс содержит данные об адресе заказа: название улицы, номер дома, корпус, подъезд, квартира, координаты точки
     */
    private class AddressEntry {
        //Надпись
        private String label;
        //Город
        private String city;
        //Идентификатор города
        private String cityId;
        // Улица
        private String street;
        // Широта
        private String lat;
        // Долгота
        private String lon;
        // Номер дома
        private String house;
        // Корпус
        private String housing;
        // Подъезд
        private String porch;
        // Квартира
        private String apt;

        /**
         * Возвращает объект json построенный на основе данных о заказе
         * @return json (json) содержащий данные по адресу заказа
         */
        public JSONObject toJson() {
            // Produces the per-point object stored under a letter key in the saved route; parking
            // fields are always written as empty strings.
            JSONObject addressJson = new JSONObject();
            try {
                addressJson.put("city_id", getCityId());
                addressJson.put("city", getCity());
                addressJson.put("parking", "");
                addressJson.put("apt", getApt());
                addressJson.put("parking_id", "");
                addressJson.put("lat", getLat());
                addressJson.put("lon", getLon());
                addressJson.put("street", getStreet());
                // An empty street is replaced by the label: points added from the address dialog
                // have street "" and so are stored with their full label as street.
                if (getStreet().length() == 0) {
                    addressJson.put("street", getLabel());
                } else {
                    addressJson.put("street", getStreet());
                }
                addressJson.put("house", getHouse());
                addressJson.put("housing", getHousing());
                addressJson.put("porch", getPorch());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return addressJson;
        }

        public AddressEntry() {
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCityId() {
            return cityId;
        }

        public void setCityId(String cityId) {
            this.cityId = cityId;
        }

        public String getStreet() {
            return street;
        }

        public void setStreet(String street) {
            this.street = street;
        }

        public String getLat() {
            return lat;
        }

        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getLon() {
            return lon;
        }

        public void setLon(String lon) {
            this.lon = lon;
        }

        public String getHouse() {
            return house;
        }

        public void setHouse(String house) {
            this.house = house;
        }

        public String getHousing() {
            return housing;
        }

        public void setHousing(String housing) {
            this.housing = housing;
        }

        public String getPorch() {
            return porch;
        }

        public void setPorch(String porch) {
            this.porch = porch;
        }

        public String getApt() {
            return apt;
        }

        public void setApt(String apt) {
            this.apt = apt;
        }
    }

    /**
     * Обработчик события json получения события
     * @param event - Объект, содержащий json ответ
     */
    @Subscribe
    public void onEvent(JsonEvent event) {
        try {
            // Reacts only when the payload carries this screen's order id; any missing key or
            // other failure is swallowed by the catch below and leaves the list as it was.
            if (order.getOrderId().equals(event.getData().getJSONObject("result").getJSONObject("order_data").getString("order_id"))) {
                // Rebuilds both lists from the server's route, replacing any unsent local edits.
                addresses = parseAddresses(event.getData().getJSONObject("result").getJSONObject("order_data").getString("address"));
                addressAdapter = new ArrayAdapter<>(
                        this,
                        R.layout.list_item_handle_right,
                        R.id.text,
                        addresses
                );
                listView.setAdapter(addressAdapter);
                adjustListHeight(listView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Обработчик события добавления нового адреса.
     * @param event - Объект, содержащий данные по event-запросу
     */
    @Subscribe
    public void onEvent(AddressSelectedEvent event) {
        // Appends the chosen address to both lists at the same position to keep them aligned.
        addresses.add(event.getAddress().get("label"));
        AddressEntry addressEntry = new AddressEntry();
        addressEntry.setLat(event.getAddress().get("lat"));
        addressEntry.setLon(event.getAddress().get("lon"));
        // Only coordinates, city id and label come from the event; the other parts stay empty, and
        // toJson stores the label as the street.
        addressEntry.setCity("");
        addressEntry.setCityId(event.getAddress().get("cityid"));
        addressEntry.setStreet("");
        addressEntry.setHouse("");
        addressEntry.setHousing("");
        addressEntry.setPorch("");
        addressEntry.setApt("");
        addressEntry.setLabel(event.getAddress().get("label"));
        addressEntries.add(addressEntry);
        addressAdapter = new ArrayAdapter<>(
                this,
                R.layout.list_item_handle_right,
                R.id.text,
                addresses
        );
        listView.setAdapter(addressAdapter);
        adjustListHeight(listView);
        // Shows the "to" section, which may have been hidden when the route had no later points.
        findViewById(R.id.linearlayout_taximeterorder_to).setVisibility(View.VISIBLE);
    }

    /**
     * Обработчик события FailedEvent: при ошибке восстанавливает маршрут и кнопку подтверждения.
     * @param event - Объект, содержистй данные по event-запросу
     */
    @Subscribe
    public void onEvent(final UpdateOrderResultEvent event) {
        // Runs on any failed update, without checking requestId, and restores the route last saved
        // in curOrder.
        if (!event.getStatus().equals("OK") || event.getCode() != 1) {
            addresses = parseAddresses(curOrder.getAddress());
            addressAdapter = new ArrayAdapter<>(this, R.layout.list_item_handle_right, R.id.text, addresses);
            listView.setAdapter(addressAdapter);
            adjustListHeight(listView);
            // The confirm button is shown again only when the allow_edit_order setting is "1".
            if (settings.getString("allow_edit_order").equals("1")) {
                confirmButton.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Показывает сообщение, если ответ не «OK» или код не равен 1.
     * @param event - Объект, содержащий данные по event-запросу
     */
    @Subscribe
    public void onEvent(CounterEvent event) {
        // Shows the label as a toast unless it is "OK" with a count of 1.
        if (!event.getLabel().equals("OK") || event.getCount() != 1) {
            ToastUtils.show(this, event.getLabel());
        }
    }

    /**
     * Обработчик результата обновления маршрута заказа.
     * @param event - Объект, содержащий данные по event-запросу
     */
    @Subscribe
    public void onEvent(RequestResultEvent event) {
        // Succeeds only when the status is OK, the id matches the latest request and a result body
        // is present.
        if (event.getStatus().equals("OK") && event.getRequestId().equals(requestId) && event.getResult() != null) {
            try {
                JSONObject response = event.getResult();

                // Распанковка старого заказа
                JSONObject oldAddressJson = new JSONObject(curOrder.getAddress());
                JSONObject newAddressJson = new JSONObject();
                newAddressJson.put("A", oldAddressJson.getJSONObject("A"));

                // Сборка точек маршрута B..Z
                int i = 0;
                // Entries are keyed B, C, ... in current list order: two entries X and Y give
                // {"A": old A, "B": X, "C": Y}.
                for (AddressEntry addressEntry : addressEntries) {
                    newAddressJson.put(letters[i], addressEntry.toJson());
                    i++;
                }

                // With both gps settings at "1" the fix flag is forced to 1; otherwise the
                // server's is_fix value is used.
                if (settings.getString("gps").equals("1") && settings.getString("gps_server").equals("1")) {
                    order.setFix(1);
                } else {
                    order.setFix(response.getInt("is_fix"));
                }

                order.setCostOrder(Double.valueOf(response.getString("summary_cost")));
                order.setDopCost(Double.valueOf(response.getString("additionals_cost")));
                // The new route is written to both models and saved, and OrderRouteChangedEvent
                // then notifies other subscribers.
                curOrder.setAddress(newAddressJson.toString());
                order.setAddress(newAddressJson.toString());
                curOrder.save();
                order.save();

                EventBus.getDefault().post(new OrderRouteChangedEvent());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (event.getRequestId().equals(requestId)) {
            // Subscribers without a thread mode run on the posting thread, so view changes are
            // moved to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addresses = parseAddresses(curOrder.getAddress());
                    addressAdapter = new ArrayAdapter<>(EditAddressesActivity.this, R.layout.list_item_handle_right, R.id.text, addresses);
                    listView.setAdapter(addressAdapter);
                    adjustListHeight(listView);
                }
            });
        }

        // Runs for every RequestResultEvent, matching or not, restoring the confirm button and
        // hiding the spinner.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (settings.getString("allow_edit_order").equals("1")) {
                        confirmButton.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Создает на основе маршрута заказа json
     * @param list - лист - массив содержащий маршрут заказа.
     * @return json (JSONObject) массив, содержащий данные по заказу
     */
    private JSONObject buildAddressJson(List<String> list) {
        // Builds {"address": [...]}, one object per label in list order, which is the shape sent
        // to the server; point A is not included.
        JSONObject addressJson = new JSONObject();
        JSONArray addressArray = new JSONArray();
        try {
            for (String label : list) {
                JSONObject entry = new JSONObject();
                for (AddressEntry addressEntry : addressEntries) {
                    // Each label takes the first entry with an equal label, so duplicate labels
                    // repeat that entry's data, and a label with no entry yields an empty object.
                    if (addressEntry.getLabel().equals(label)) {
                        try {
                            entry.put("city_id", addressEntry.getCityId());
                            entry.put("city", "");
                            // The label is sent as the street, and city, house, housing and porch
                            // as empty strings.
                            entry.put("street", addressEntry.getLabel());
                            entry.put("house", "");
                            entry.put("housing", "");
                            entry.put("porch", "");
                            entry.put("lat", addressEntry.getLat());
                            entry.put("lon", addressEntry.getLon());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                addressArray.put(entry);
            }
            addressJson.put("address", addressArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addressJson;
    }
}
