/*
 * Runs the app's Cordova plugins the way JavaScript's cordova.exec would, and checks every
 * PluginResult each job sends back. Each call goes through exec, which gives it a unique callback
 * id. Results are then read back from the mocked WebView by that id. Location jobs get a mocked
 * FusedLocationProviderClient whose Task calls its listeners as soon as they are added. Scan jobs
 * run on Robolectric's shadowed Bluetooth adapter, and each test drives the registered
 * ScanCallback by hand with results built by hit.
 */
package com.t2;

import static android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.location.Location;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.t2.beaconfinder.BLEManager;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.xmlpull.v1.XmlPullParser;

/**
 * Runs each job as JavaScript's cordova.exec does: through Cordova's PluginManager, built from the
 * plugins that src/main/res/xml/config.xml registers. The WebView (JavaScript's side) is a mock that
 * records each PluginResult; the app's activity is a mock that delegates to Robolectric's Application.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {

    /**
     * These advertisement bytes feed ScanRecord.parseFromBytes in hit. The BleBeaconScannerHuawei
     * startScan test shows the difference: results carrying WITH_SERVICES are reported, and the
     * one carrying WITHOUT_SERVICES sends nothing.
     */
    private static final byte[] WITH_SERVICES = {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE};
    private static final byte[] WITHOUT_SERVICES = {2, 1, 6};

    /**
     * Each result a plugin sends lands here as a sendPluginResult call, and results reads those
     * calls back.
     */
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Tests switch this adapter on or off before scanning, and scanner and hit both build on it.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private PluginManager pluginManager;
    /**
     * Raised before each exec so every callback id is distinct, which keeps one call's results
     * apart from another's in the same test.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        // The mocked activity forwards unstubbed calls, such as getSystemService, to Robolectric's
        // Application, so plugins that reach Android through the activity get shadowed services.
        AppCompatActivity activity = mock(AppCompatActivity.class, delegatesTo(application));
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
        // init runs once here, before any test calls exec on the manager.
        pluginManager.init();
    }

    @Test
    public void coolMethodEchoesOnEveryPluginAndUnknownActionsAreInvalid() {
        for (String feature : new String[] {"MockLocation", "BleBeaconScanner", "BleBeaconScannerHuawei"}) {
            // getStatus returns an int, so statuses are compared by ordinal.
            PluginResult echo = only(exec(feature, "coolMethod", "[\"hello\"]"));
            assertEquals(PluginResult.Status.OK.ordinal(), echo.getStatus());
            assertEquals("hello", echo.getStrMessage());
            PluginResult empty = only(exec(feature, "coolMethod", "[\"\"]"));
            assertEquals(PluginResult.Status.ERROR.ordinal(), empty.getStatus());
            assertEquals("Expected one non-empty string argument.", empty.getStrMessage());
            assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), only(exec(feature, "nothing", "[]")).getStatus());
        }
    }

    @Test
    public void isMockLocationEnabledTellsWhetherTheLastFixIsMocked() {
        Location mocked = new Location("gps");
        mocked.setMock(true);
        // A last fix with setMock(true) gives "true", a plain fix gives "false", and no fix (null)
        // also gives "false". Only a failed lookup answers with an error carrying the exception's
        // message.
        assertEquals("true", mockLocationAnswer(mocked, null).getStrMessage());
        assertEquals("false", mockLocationAnswer(new Location("gps"), null).getStrMessage());
        assertEquals("false", mockLocationAnswer(null, null).getStrMessage());
        PluginResult failed = mockLocationAnswer(null, new SecurityException("no location permission"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
        assertEquals("no location permission", failed.getStrMessage());
    }

    @Test
    public void bleBeaconScannerReportsEveryPeripheralSeenUntilStopped() {
        adapter.enable();
        String scan = exec("BleBeaconScanner", "startScan", "[]");
        // startScan registers exactly one callback with the scanner, and the test feeds results
        // through it.
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, hit("00:11:22:33:44:01", "One", -60, WITH_SERVICES));
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, hit("00:11:22:33:44:02", null, -70, WITH_SERVICES));
        String first = "{\"id\":\"00:11:22:33:44:01\",\"rssi\":-60}";
        // After each hit the listener is given every peripheral seen so far, so the first hit
        // sends [01] and the second sends [01, 02]: three messages in all. Only id and rssi are
        // sent, so the null name of the second device leaves no trace.
        assertEquals(List.of(first, first, "{\"id\":\"00:11:22:33:44:02\",\"rssi\":-70}"), keptStrings(scan));

        assertEquals("Stop Scan", only(exec("BleBeaconScanner", "stopScan", "[]")).getStrMessage());
        // stopScan must unregister the same callback that startScan registered, or it would stay
        // in the list.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void huaweiStartScanReportsAdvertisementsThatListServices() {
        adapter.enable();
        String scan = exec("BleBeaconScannerHuawei", "startScan", "[]");
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, hit("00:11:22:33:44:01", "Beacon", -50, WITH_SERVICES));
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, hit("00:11:22:33:44:02", null, -60, WITH_SERVICES));
        callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES, hit("00:11:22:33:44:03", "Silent", -70, WITHOUT_SERVICES));
        // A null name is sent as "No Name" and battery is always empty here, while the
        // advertisement without services sends nothing.
        assertEquals(List.of(
                "{\"id\":\"00:11:22:33:44:01\",\"name\":\"Beacon\",\"rssi\":-50,\"battery\":\"\"}",
                "{\"id\":\"00:11:22:33:44:02\",\"name\":\"No Name\",\"rssi\":-60,\"battery\":\"\"}"), keptStrings(scan));

        assertEquals("Stop Scan", only(exec("BleBeaconScannerHuawei", "stopScan", "[]")).getStrMessage());
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void huaweiScanByFilterFiltersOnTheAddressAndSendsObjects() {
        adapter.enable();
        String scan = exec("BleBeaconScannerHuawei", "scanByFilter", "[\"00:11:22:33:44:01\"]");
        // scanByFilter starts one scan whose first filter holds the requested address.
        ShadowBluetoothLeScanner.ScanParams filtered = scanner().getActiveScans().get(0);
        assertEquals("00:11:22:33:44:01", filtered.scanFilters().get(0).getDeviceAddress());
        filtered.scanCallback().onScanResult(CALLBACK_TYPE_ALL_MATCHES, hit("00:11:22:33:44:01", "Beacon", -50, WITH_SERVICES));
        PluginResult found = only(scan);
        assertTrue(found.getKeepCallback());
        // These results are JSON objects, unlike startScan's, which are strings.
        assertEquals(PluginResult.MESSAGE_TYPE_JSON, found.getMessageType());
        assertEquals("{\"id\":\"00:11:22:33:44:01\",\"name\":\"Beacon\",\"rssi\":-50,\"battery\":\"\"}", found.getMessage());
        assertEquals("Stop Scan", only(exec("BleBeaconScannerHuawei", "stopScan", "[]")).getStrMessage());
        assertTrue(scanner().getActiveScans().isEmpty());

        // An empty address starts an unfiltered scan rather than failing.
        exec("BleBeaconScannerHuawei", "scanByFilter", "[\"\"]");
        assertTrue(scanner().getActiveScans().get(0).scanFilters().isEmpty());
    }

    @Test
    public void huaweiScansAnswerScanFailedWhileBluetoothIsOff() {
        adapter.disable();
        // With both Bluetooth and always-available BLE scanning off, neither scan job can start,
        // and each answers one error. stopScan still answers "Stop Scan".
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        for (String[] call : new String[][] {{"startScan", "[]"}, {"scanByFilter", "[\"00:11:22:33:44:01\"]"}}) {
            PluginResult failed = only(exec("BleBeaconScannerHuawei", call[0], call[1]));
            assertEquals(PluginResult.Status.ERROR.ordinal(), failed.getStatus());
            assertEquals("Scan Failed", failed.getStrMessage());
        }
        assertEquals("Stop Scan", only(exec("BleBeaconScannerHuawei", "stopScan", "[]")).getStrMessage());
    }

    @Test
    public void checkBLAvailableIsTrueOnlyWhileBluetoothIsOff() {
        adapter.disable();
        // This pins the current behaviour: true while the adapter is off, false once it is on.
        assertTrue(new BLEManager(application).checkBLAvailable());
        adapter.enable();
        assertFalse(new BLEManager(application).checkBLAvailable());
    }

    @SuppressWarnings("unchecked")
    private PluginResult mockLocationAnswer(Location location, Exception failure) {
        FusedLocationProviderClient client = mock(FusedLocationProviderClient.class);
        Task<Location> task = mock(Task.class);
        when(client.getLastLocation()).thenReturn(task);
        when(task.addOnSuccessListener(any(Activity.class), any())).thenAnswer(call -> {
            if (failure == null) {
                call.<OnSuccessListener<Location>>getArgument(1).onSuccess(location);
            }
            return task;
        });
        when(task.addOnFailureListener(any(Activity.class), any())).thenAnswer(call -> {
            if (failure != null) {
                call.<OnFailureListener>getArgument(1).onFailure(failure);
            }
            return task;
        });
        // The static mock exists only inside this block, so the plugin must fetch its client
        // during exec. Closing it afterwards restores LocationServices for later tests.
        try (MockedStatic<LocationServices> services = mockStatic(LocationServices.class)) {
            services.when(() -> LocationServices.getFusedLocationProviderClient(any(Activity.class))).thenReturn(client);
            return only(exec("MockLocation", "isMockLocationEnabled", "[]"));
        }
    }

    private ShadowBluetoothLeScanner scanner() {
        // The scanner is fetched afresh on each call rather than cached.
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private ScanResult hit(String mac, String name, int rssi, byte[] advertisement) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Builds the result with timestamp 0. A null name is stored as null on the shadowed
        // device.
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, 0);
    }

    /** Runs one call as cordova.exec does, and returns its callback id. */
    private String exec(String feature, String action, String args) {
        // Pre-increment makes the first id, for example, "MockLocation1".
        String callbackId = feature + ++calls;
        pluginManager.exec(feature, action, callbackId, args);
        return callbackId;
    }

    private List<PluginResult> results(String callbackId) {
        ArgumentCaptor<PluginResult> sent = ArgumentCaptor.forClass(PluginResult.class);
        // atLeast(0) lets verify pass even when nothing was sent, giving an empty list. Otherwise
        // the captor holds every result sent for this id, in order.
        verify(webView, atLeast(0)).sendPluginResult(sent.capture(), eq(callbackId));
        return sent.getAllValues();
    }

    private PluginResult only(String callbackId) {
        List<PluginResult> sent = results(callbackId);
        // Exactly one result is expected, so a missing or repeated answer fails here.
        assertEquals(1, sent.size());
        return sent.get(0);
    }

    /** The string messages sent on a kept callback, each checked to keep it. */
    private List<String> keptStrings(String callbackId) {
        List<String> messages = new ArrayList<>();
        for (PluginResult result : results(callbackId)) {
            // Every scan result must keep the callback open, or JavaScript would stop receiving
            // later hits.
            assertTrue(result.getKeepCallback());
            assertEquals(PluginResult.MESSAGE_TYPE_STRING, result.getMessageType());
            messages.add(result.getStrMessage());
        }
        return messages;
    }
}
