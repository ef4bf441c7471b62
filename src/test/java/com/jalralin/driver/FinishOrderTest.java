/*
 * Runs the end of an order through the shift screen, with MainService connected to the Replacement
 * server's dispatch. Setup puts driver 101 on a FREE shift at the server and stores a matching
 * Driver, Service and WorkDay, both on App and in preferences. tripRunning takes order 501 through
 * OrderOfferActivity and writes the taximeter's running state into CurOrder and Order; tripEnded
 * adds the finished totals and stage 3. shiftScreen starts the service, waits for its dispatch
 * client and opens WorkShiftActivity on the order. The tests pay the order and print its receipt,
 * check a confirmation code, go back to the trip, and choose a printer.
 */
package com.jalralin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralin.driver.activity.DeviceListActivity;
import com.jalralin.driver.fragments.TaximeterFragment;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.CurOrder;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Order;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.WorkDay;
import com.jalralin.driver.service.MainService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import replacement.AppHost;
import replacement.Replacement;
import replacement.State;

/**
 * Finishing an order on the shift screen: the bill of an order whose trip has ended, as the app
 * stores it then, paid against the replacement server, with the receipt on the paired printer.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderTest {

    /**
     * Address of the paired printer device the tests create; the same value is stored as
     * device_printer.
     */
    static final String PRINTER = "00:11:22:33:44:55";
    /**
     * The service record UUID that printed looks up the receipt socket with.
     */
    static final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Rule
    public final Replacement server = new Replacement();

    private AppHost host;
    private Driver driver;
    private Service service;
    private WorkDay workDay;
    private PrefsStore prefs;

    @Before
    public void onShift() throws Exception {
        // The secret matches the Driver's secret code set below, and the shift carries shift id 1
        // and tariff id 1.
        server.state.driver("jalralin", "101").put("worker_secret_key", "secret101")
                .put("shift", new JSONObject().put("worker_shift_id", 1).put("worker_tariff_id", 1)).put("status", "FREE");
        host = new AppHost();
        driver = new Driver();
        driver.setCallsign("101");
        driver.setSecretCode("secret101");
        driver.setName("Petrov Ivan Sergeevich");
        driver.setExp("3");
        driver.setCityId("1");
        driver.save();
        service = new Service();
        service.setDriver(driver);
        service.setUri("jalralin");
        service.setServiceName("Jalralin Taxi");
        service.setCurrency("RUB");
        service.save();
        workDay = new WorkDay();
        workDay.setDriver(driver);
        workDay.setService(service);
        workDay.setStartWorkDay(new Date().getTime());
        workDay.save();
        ((App) host.app).setDriver(driver);
        ((App) host.app).setService(service);
        ((App) host.app).setWorkDay(workDay);
        prefs = new PrefsStore(host.app);
        prefs.putString("driver_id", String.valueOf(driver.getId()));
        prefs.putString("service_id", String.valueOf(service.getId()));
        prefs.putString("workday_id", String.valueOf(workDay.getId()));
        prefs.putString("in_shift", "1");
        prefs.putString("theme", String.valueOf(R.style.AppThemeLight));
        // At 1 here; the confirmation-code test sets 0 and expects button_finishorder_2 hidden,
        // while the paid-order test expects it shown.
        prefs.putString("show_did_not_pay_button", "1");
        prefs.putString("favorite_lang", "1");
    }

    private JSONObject serverOrder(String id) {
        // Finds the order in the tenant's orders array by order_id. Tests change the returned
        // object to move the server order's status.
        return State.find(server.state.tenant("jalralin").optJSONArray("orders"), "order_id", id);
    }

    @After
    public void closeApp() {
        host.close();
    }

    /** Takes order 501 on the offer screen, then stores its trip as the taximeter runs it: 6.2 km in town. */
    private void tripRunning() throws Exception {
        Intent offer = new Intent(host.app, OrderOfferActivity.class).putExtra("order_id", "501")
                .putExtra("service_id", service.getId()).putExtra("workday_id", workDay.getId()).putExtra("free_order", 2)
                .putExtra("type_order", "free").putExtra("source", "activity").putExtra("time", new Date().getTime())
                .putExtra("delete", false).putExtra("code_cancel", AppConstants.FREE_ORDER_CANCEL_CODE).putExtra("music", false)
                .putExtra("code_next", AppConstants.STATUS_FREE_ORDER_TAKEN);
        Activity screen = host.launch(offer);
        assertTrue(host.runUntil(() -> screen.findViewById(R.id.button_orderoffer_take).isEnabled(), 20000));
        screen.findViewById(R.id.button_orderoffer_take).performClick();
        // The order counts as taken once a CurOrder exists for the driver; only then are the trip
        // values written.
        assertTrue(host.runUntil(() -> CurOrder.findByDriver(driver) != null, 20000));
        // The server's status_group is set to executing to match stage 2, the stage that
        // goingBackReturnsTheOrderToItsTrip expects for a running trip.
        serverOrder("501").put("status_group", "executing");
        CurOrder curOrder = CurOrder.findByDriver(driver);
        curOrder.setStage(2);
        curOrder.save();
        Order order = Order.findByOrderId("501");
        // Empty interval lists, with 6.2 km at 124, make up the town part of the trip; the paid
        // test's bill shows these 6.2 km in its third row.
        order.setIntervalCityJson("[]");
        order.setIntervalTrackJson("[]");
        order.setDisCityInOrder(6.2);
        order.setPriceCityInOrder(124);
        order.save();
    }

    /** Takes order 501, then stores its trip's end as the taximeter does. */
    private void tripEnded() throws Exception {
        tripRunning();
        // Ending the trip sets the server's status_group to completed and CurOrder to stage 3;
        // going back must restore executing and stage 2.
        serverOrder("501").put("status_group", "completed");
        CurOrder curOrder = CurOrder.findByDriver(driver);
        curOrder.setStage(3);
        curOrder.save();
        Order order = Order.findByOrderId("501");
        order.setTypeCostBase("DISTANCE");
        order.setTypeCostTrack("DISTANCE");
        // 8.2 km, 900000 ms (15 minutes) and a cost of 224.4 are the totals the finish screen
        // bills.
        order.setSumDistance(8.2);
        order.setSumTime(900000);
        order.setCostOrder(224.4);
        order.save();
    }

    /** The shift screen as the launcher opens it on a shift, with MainService on the dispatch socket. */
    private Activity shiftScreen() {
        return shiftScreen(R.id.button_finishorder_1);
    }

    /** The same, shown once the button given is. */
    private Activity shiftScreen(int button) {
        // MainService is started with the driver's id and must register a dispatch client before
        // WorkShiftActivity is opened.
        host.app.startService(new Intent(host.app, MainService.class).putExtra("driver_id", driver.getId()));
        assertTrue(host.runUntil(() -> server.dispatch.client("jalralin", "101") != null, 20000));
        Intent intent = new Intent(host.app, WorkShiftActivity.class).putExtra("service_id", service.getId())
                .putExtra("workday_id", workDay.getId()).putExtra("time", "0").putExtra("showDialogGps", false)
                .putExtra("order_id", "501").putExtra("showDialog", "empty").putExtra("stageOrder", 1);
        Activity shift = host.launch(intent);
        // Both null and isShown are checked, because the button may not exist yet when the screen
        // first appears.
        assertTrue(host.runUntil(() -> shift.findViewById(button) != null && shift.findViewById(button).isShown(), 20000));
        return shift;
    }

    /** What the app sent to the printer, read until the text given has come. */
    private static String printed(BluetoothDevice printer, String last) throws Exception {
        // The receipt is read from the output sink of the RFCOMM socket for PRINTER_UUID, which
        // holds the bytes the app wrote to the printer.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(PRINTER_UUID)).getOutputStreamSink();
        StringBuilder text = new StringBuilder();
        long end = System.currentTimeMillis() + 10000;
        byte[] buffer = new byte[4096];
        // Reads whatever is available, sleeping 20 ms when nothing came, until the text contains
        // last or 10 seconds pass. The text is returned either way, and the caller's assertions
        // judge it.
        while (!text.toString().contains(last) && System.currentTimeMillis() < end) {
            int read = sink.available() > 0 ? sink.read(buffer) : 0;
            // Decoded as cp866 so the Cyrillic receipt lines compare as text. read may be 0 or -1,
            // and Math.max keeps the length non-negative.
            text.append(new String(buffer, 0, Math.max(read, 0), Charset.forName("cp866")));
            if (read <= 0) Thread.sleep(20);
        }
        return text.toString();
    }

    @Test
    public void aPaidOrderIsCompletedItsReceiptPrintedAndItsBillKeptInTheShiftsReport() throws Exception {
        prefs.putString("print_check", "1");
        prefs.putString("device_printer", PRINTER);
        // As the profile leaves it when the tenant asks for the cost to be spoken after the trip.
        prefs.putString("speak_text_after_the_trip", "С вас #PRICE#");
        // Bluetooth is enabled, the connect permission is granted and the printer is the only
        // bonded device, so the app can find device_printer among the paired devices.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(host.app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(printer));
        // the town's boarding at night too, so that the bill is the same at any hour
        State.find(server.state.tenant("jalralin").getJSONArray("client_tariffs"), "tariffId", 1).getJSONObject("city").put("planting_price_night", 100);
        tripRunning();

        // The trip ends on the taximeter: the bill charges its 6.2 km (124) and the boarding (100).
        Activity shift = shiftScreen(R.id.button_taximeter_tab1);
        shift.findViewById(R.id.button_taximeter_tab1).performClick();
        assertTrue(host.runUntil(() -> shift.findViewById(R.id.button_finishorder_1) != null
                && shift.findViewById(R.id.button_finishorder_1).isShown(), 20000));
        assertEquals("224", text(shift, R.id.textview_reportorder_cost));
        // The phone's speech engine (the host's) is ready: the bill's cost is spoken.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // onInit is called by hand with SUCCESS; the spoken text then has #PRICE# replaced by 224
        // and the currency word.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("С вас 224 рубля", speech.getLastSpokenText());
        assertTrue(shift.findViewById(R.id.button_finishorder_2).isShown());
        // The bill's rows: boarding, the included distance, the distance driven, rounding, minimum.
        ViewGroup rows = shift.findViewById(R.id.container_finish);
        assertEquals(5, rows.getChildCount());
        assertTrue(text(rows.getChildAt(2), R.id.textview_reportorder_info).startsWith("6.2 km "));
        shift.findViewById(R.id.button_finishorder_1).performClick();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000));

        JSONObject order = serverOrder("501");
        assertEquals("completed", order.getString("status"));
        assertEquals(224, order.getDouble("final_cost"), 0.001);
        assertEquals("CASH", order.getString("payment_type"));
        // 1500 less 22.4, a tenth of the 224 bill, taken from the driver's balance on the server.
        assertEquals(1500 - 22.4, server.state.driver("jalralin", "101").getDouble("worker_balance"), 0.001);
        assertNull(CurOrder.findByDriver(driver));
        // Reads until the receipt's closing line appears, then checks it for the order number and
        // the sum with its currency.
        String receipt = printed(printer, "Спасибо за заказ!");
        assertTrue(receipt, receipt.contains("Заказ: 501\n"));
        assertTrue(receipt, receipt.contains("Сумма: 224 RUB\n"));

        // No order waits for the driver: the dialog closes on the shift screen, whose cost of the
        // day leads to the day's orders and to this one's bill.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the closed dialog and the presence of the day's cost view are needed before that
        // view is read.
        assertTrue(host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && shift.findViewById(R.id.textview_workday_cost) != null, 20000));
        assertTrue(text(shift, R.id.textview_workday_cost).contains("224"));
        shift.findViewById(R.id.textview_workday_cost).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof ReportOrderListActivity, 10000));
        ListView orders = host.current().findViewById(R.id.listview_report_orderlist);
        // The result is not asserted; the next line fails if the row never appears.
        host.runUntil(() -> orders.getChildCount() == 1, 5000);
        // The row shows the order number after №. Tapping it opens the stored bill, which must
        // match the shift screen's: 224 and five rows.
        assertEquals("№501", ((TextView) orders.getChildAt(0).findViewById(R.id.textview_detail_list_alltime)).getText().toString());
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        assertTrue(host.runUntil(() -> host.current() instanceof ReportOrderDetailActivity, 10000));
        assertEquals("224", text(host.current(), R.id.textview_reportorder_cost));
        ViewGroup bill = host.current().findViewById(R.id.container_finish);
        assertEquals(5, bill.getChildCount());
        assertTrue(text(bill.getChildAt(2), R.id.textview_reportorder_info).startsWith("6.2 km "));
    }

    @Test
    public void aWrongConfirmationCodeIsRefusedAndTheRightOneLetsTheOrderBePaid() throws Exception {
        // The code 4521 is set on the server under key B; 4512 swaps its last two digits, so the
        // first try must be refused.
        serverOrder("501").put("confirmation_codes", new JSONObject().put("B", "4521"));
        // The driver has taken order 502 for after this one.
        serverOrder("502").put("status", "assigned").put("worker_login", "101");
        prefs.putString("show_did_not_pay_button", "0");
        tripEnded();
        Activity shift = shiftScreen();
        assertFalse(shift.findViewById(R.id.button_finishorder_2).isShown());
        shift.findViewById(R.id.button_finishorder_1).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof ConfirmationCodeActivity, 10000));
        Activity codes = host.current();
        EditText code = codes.findViewById(R.id.et_code);
        code.setText("4512");
        codes.findViewById(R.id.btn_confirm).performClick();
        // Runs until the code screen finishes or one second passes. The screen must stay, with
        // incorrect_code on the field and order 501 still active.
        host.runUntil(codes::isFinishing, 1000);
        assertEquals(host.app.getString(R.string.incorrect_code), code.getError().toString());
        assertEquals("active", serverOrder("501").getString("status"));

        code.setText("4521");
        codes.findViewById(R.id.btn_confirm).performClick();
        // The right code returns to the shift screen, where a second press of finish completes the
        // order.
        assertTrue(host.runUntil(() -> host.current() == shift, 10000));
        shift.findViewById(R.id.button_finishorder_1).performClick();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000));
        assertEquals("completed", serverOrder("501").getString("status"));

        // The next order is offered from the completion dialog.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof OrderOfferActivity, 20000));
        assertEquals("502", host.current().getIntent().getStringExtra("order_id"));
    }

    @Test
    public void goingBackReturnsTheOrderToItsTrip() throws Exception {
        tripEnded();
        Activity shift = shiftScreen();
        // This button goes back: TaximeterFragment returns, the server's status_group is executing
        // again and CurOrder is back at stage 2.
        shift.findViewById(R.id.button_finishorder_next).performClick();
        assertTrue(host.runUntil(() -> ((WorkShiftActivity) shift).getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof TaximeterFragment, 20000));
        assertEquals("executing", serverOrder("501").getString("status_group"));
        assertEquals(2, CurOrder.findByDriver(driver).getStage());
    }

    @Test
    public void thePrinterIsChosenInTheProfileAmongThePairedDevices() throws Exception {
        shadowOf(host.app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(printer).setName("Receipt printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // Opened without an order, only to reach the profile from the navigation drawer.
        Activity shift = host.launch(new Intent(host.app, WorkShiftActivity.class).putExtra("service_id", service.getId())
                .putExtra("workday_id", workDay.getId()).putExtra("showDialogGps", false).putExtra("showDialog", "empty"));
        ListView menu = (ListView) ((WorkShiftActivity) shift).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Position 2 of the drawer list opens the profile, whose printer row is then awaited.
        menu.performItemClick(null, 2, 0);
        assertTrue(host.runUntil(() -> shift.findViewById(R.id.textview_profile_printer) != null, 10000));
        shift.findViewById(R.id.textview_profile_printer).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof DeviceListActivity, 10000));
        ListView devices = host.current().findViewById(R.id.listview_device_list);
        host.runUntil(() -> devices.getChildCount() == 1, 5000);
        // A device row shows the name and the address on two lines.
        assertEquals("Receipt printer\n" + PRINTER, ((TextView) devices.getChildAt(0)).getText().toString());
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        assertTrue(host.runUntil(() -> host.current() == shift, 10000));
        // Choosing the row stores its address as device_printer and shows it on the profile.
        assertEquals(PRINTER, prefs.getString("device_printer"));
        assertTrue(text(shift, R.id.textview_profile_printer).contains(PRINTER));
    }

    /**
     * Both helpers read a TextView's text by id, one from an activity and one from a row view; a
     * missing or non-text view fails the test with an exception.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
