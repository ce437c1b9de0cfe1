/*
 * Robolectric tests that launch LoginActivity and check where each of its entry paths leads,
 * mostly by reading the intent it starts for ConnectionActivity or FileExplorerActivity and that
 * intent's extras. Shared state lives in the NovoVueApp preferences, the ConnectionDB history and
 * the CommTask singleton; setUp seeds the preferences and wires ConnectionService's binder, and
 * closeDiscovery rescans CommTask after each test. Tests that need a peer start StandIns with
 * --only to run just one part, and idleUntil runs the main looper while waiting for that peer's
 * reply.
 */
package com.obnebex.novovueapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnebex.novovueapp.miracast.ConnectionService;
import com.obnebex.novovueapp.network.CommTask;
import com.obnebex.novovueapp.network.LookupServerXmlParser;
import com.obnebex.novovueapp.network.ScanIp;
import com.obnebex.novovueapp.util.ConnectionDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import standin.StandIns;

/**
 * The login screen's jobs, each run through LoginActivity. Those that need a peer (discovery, lookup
 * server, update server) run against the stand-ins (standin.StandIns) on 127.0.0.1; DNS-SD and Wi-Fi
 * are Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // The application is kept so the helpers can reach its preferences and its shadow.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // never_remind_new_version is set so no new-version dialog turns up in the other tests;
        // the update test clears it for itself.
        prefs().edit().putBoolean("never_remind_new_version", true).commit();
        // bindService hands over the binder that the service returns, as Android does.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
                Robolectric.buildService(ConnectionService.class).create().get().onBind(null));
    }

    /** Closes the discovery socket that the launch opened, so no later test finds port 20124 taken. */
    @After
    public void closeDiscovery() {
        CommTask.getInstance().rescan();
    }

    /**
     * Every preference the tests read or seed lives in the NovoVueApp file, opened in private
     * mode.
     */
    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("NovoVueApp", Context.MODE_PRIVATE);
    }

    private LoginActivity launchNamed() {
        // A stored name with is_input_device_name true makes the launch skip the device-name
        // dialog that a fresh launch shows.
        prefs().edit().putString("username", "Tablet1").putBoolean("is_input_device_name", true).commit();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Dialog shownDialogWith(int id) {
        // Returns the first dialog that is showing and contains the view id, or null when none
        // does; the device-directory test relies on null to assert that the wait dialog is gone.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        return null;
    }

    /** The intent that started cls, among those the activity started (the permission request is one). */
    private Intent started(LoginActivity activity, Class<?> cls) {
        // Each getNextStartedActivity call consumes one intent, so intents before the match are
        // dropped and a later call only sees intents started after it; null once the queue is
        // empty.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, 100 ms of its clock at a time, until done or about 20 s have passed. */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms real sleep plus 100 ms of looper time; the sleep gives peer
        // threads time to answer, and the final assert fails the test if done never turned true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private static int count(ListView list) {
        // A list not yet shown, or one without an adapter, counts as 0, so idleUntil can poll
        // before the list exists.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** A touch on a tab of the login screen (the tabs act on ACTION_UP). */
    private void tap(View tab) {
        // Both events are at (0, 0) with time 0; only the down-up pair matters.
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** A receiver that DNS-SD finds and resolves, as NsdManager reports it to the app. */
    private void foundByDnsSd(LoginActivity activity, String name, String ip) throws Exception {
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Novo_" + name + " W:" + ip);
        found.setServiceType("_novoservice_ext._tcp");
        nsd.getDiscoveryListeners("_novoservice_ext._tcp").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setHost(InetAddress.getByName(ip));
        // Resolution goes to the resolve listener the app registered for that found service, with
        // ip as the host.
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        idle();
    }

    @Test
    public void firstLaunchAsksForADeviceNameAndRefusesAnEmptyOne() {
        // No name is stored, so this launch shows the device-name dialog.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog dialog = shownDialogWith(R.id.edit_device_name);
        EditText name = dialog.findViewById(R.id.edit_device_name);

        // An empty name is refused: the dialog stays open and no username is saved.
        name.setText("");
        dialog.findViewById(R.id.text_ok).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("", prefs().getString("username", ""));

        name.setText("Tablet1");
        dialog.findViewById(R.id.text_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Tablet1", prefs().getString("username", ""));
        // A valid name is saved along with is_input_device_name, the pair launchNamed seeds to
        // skip this dialog.
        assertTrue(prefs().getBoolean("is_input_device_name", false));
    }

    @Test
    public void validMeetingIdOpensConnectionActivity() {
        LoginActivity activity = launchNamed();
        ((EditText) activity.findViewById(R.id.edit_roomname)).setText("123-455");
        // 123-455 is accepted, so ConnectionActivity starts with the meeting ID and the stored
        // device name.
        activity.findViewById(R.id.btn_connect_roomname_ip).performClick();

        Intent started = started(activity, ConnectionActivity.class);
        assertEquals("123-455", started.getStringExtra("meeting_id"));
        assertEquals("Tablet1", started.getStringExtra("username"));
    }

    @Test
    public void invalidMeetingIdIsRefused() {
        LoginActivity activity = launchNamed();
        ((EditText) activity.findViewById(R.id.edit_roomname)).setText("123-450");
        // Differing from the valid ID only in its last digit, 123-450 starts nothing and shows
        // failed_to_join_session.
        activity.findViewById(R.id.btn_connect_roomname_ip).performClick();

        assertNull(started(activity, ConnectionActivity.class));
        assertEquals(activity.getString(R.string.failed_to_join_session), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrPayloadOpensConnectionActivityWithIpRoomAndPin() {
        LoginActivity activity = launchNamed();
        // The decoded text's WiFi_IP, ROOM_NAME and PIN parameters become the ip, room_name and
        // pin extras.
        activity.handleDecodeData("http://127.0.0.1/Projection.htm?SSID=Lab&WiFi_IP=127.0.0.1&PIN=1234&VER=2&ROOM_NAME=Board");

        Intent started = started(activity, ConnectionActivity.class);
        assertEquals("127.0.0.1", started.getStringExtra("ip"));
        assertEquals("Board", started.getStringExtra("room_name"));
        assertEquals("1234", started.getStringExtra("pin"));
    }

    @Test
    public void historyListsTheConnectionDbAndDeletesAll() {
        ConnectionDB db = new ConnectionDB(app);
        // Two history rows, so the history list holds two entries and the delete-all icon shows.
        db.insert("127.0.0.2", "Room A", 1000L);
        db.insert("127.0.0.3", "Room B", 2000L);
        LoginActivity activity = launchNamed();

        tap(activity.findViewById(R.id.linearlayout_history));
        ListView list = activity.findViewById(R.id.nearby_list);
        assertEquals(2, list.getAdapter().getCount());
        View deleteAll = activity.findViewById(R.id.img_delete_hostory);
        assertEquals(View.VISIBLE, deleteAll.getVisibility());

        deleteAll.performClick();
        // Delete all asks first; its yes_clear_all button empties both the list and the table and
        // hides the icon.
        shownDialogWith(R.id.yes_clear_all).findViewById(R.id.yes_clear_all).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, db.select().getCount());
        assertEquals(View.GONE, deleteAll.getVisibility());
    }

    @Test
    public void skipOpensFileExplorerActivity() {
        LoginActivity activity = launchNamed();
        // Skip goes straight to FileExplorerActivity, marked isFromSkip and carrying the device
        // name.
        activity.findViewById(R.id.text_skip).performClick();

        Intent started = started(activity, FileExplorerActivity.class);
        assertTrue(started.getBooleanExtra("isFromSkip", false));
        assertEquals("Tablet1", started.getStringExtra("username"));
    }

    @Test
    public void stopBroadcastFinishesTheActivity() {
        LoginActivity activity = launchNamed();
        // The stop broadcast is delivered on the main looper, so idle() runs before isFinishing is
        // checked.
        app.sendBroadcast(new Intent(LoginActivity.BROADCAST_STOP_NOVOCONNECT_APP));
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void roomNameOrIpConnectsByANearbyRoomNameOrATypedAddress() throws Exception {
        LoginActivity activity = launchNamed();
        // Lab2 becomes known only through DNS-SD, so typing its room name must resolve to
        // 127.0.0.2.
        foundByDnsSd(activity, "Lab2", "127.0.0.2");
        ((EditText) activity.findViewById(R.id.edit_roomname)).setText("Lab2");
        activity.findViewById(R.id.btn_connect_roomname_ip).performClick();
        Intent started = started(activity, ConnectionActivity.class);
        assertEquals("127.0.0.2", started.getStringExtra("ip"));
        assertEquals("Lab2", started.getStringExtra("room_name"));

        AutoCompleteTextView search = activity.findViewById(R.id.editIp);
        search.setText("127.0.0.5");
        // An address typed into the search field and confirmed with IME_ACTION_DONE connects
        // directly; started() sees only this new intent, since it consumed the first one.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("127.0.0.5", started(activity, ConnectionActivity.class).getStringExtra("ip"));
    }

    @Test
    public void nearbyListsTheDiscoveryReplyAndDnsSdAndATapConnects() throws Exception {
        try (StandIns peers = StandIns.start("--only", "receiver", "--room", "Lab1", "--quiet")) {
            LoginActivity activity = launchNamed();
            foundByDnsSd(activity, "Lab2", "127.0.0.2");
            tap(activity.findViewById(R.id.linearlayout_nearby));
            // The nearby list fills from two sources, the discovery reply and DNS-SD, so it is
            // polled until both are in.
            idleUntil(() -> count(activity.findViewById(R.id.nearby_list)) == 2);
            ListView list = activity.findViewById(R.id.nearby_list);
            int udp = ((ScanIp) list.getAdapter().getItem(0)).ip.equals("127.0.0.1") ? 0 : 1;
            assertEquals("Lab1", ((ScanIp) list.getAdapter().getItem(udp)).room);
            ScanIp dnsSd = (ScanIp) list.getAdapter().getItem(1 - udp);
            assertEquals("127.0.0.2", dnsSd.ip);
            assertEquals("Lab2", dnsSd.room);

            // Tapping the discovery entry connects with its address and room name.
            list.performItemClick(list.getAdapter().getView(udp, null, list), udp, udp);
            Intent started = started(activity, ConnectionActivity.class);
            assertEquals("127.0.0.1", started.getStringExtra("ip"));
            assertEquals("Lab1", started.getStringExtra("room_name"));
        }
    }

    @Test
    public void deviceDirectoryListsTheLookupServersDevicesByGroupAndATapConnects() throws Exception {
        // Stored before launch so the activity has a lookup server to query; the test then expects
        // the directory tab to be visible.
        prefs().edit().putString("novo_lookup_server_ip", "127.0.0.1").commit();
        // Devices given as name@ip, the first with a group after a second @; the second has none
        // and lands under unassigned.
        try (StandIns peers = StandIns.start("--only", "lookup", "--lookup-device", "Lab3@127.0.0.3@Science",
                "--lookup-device", "Lab4@127.0.0.4", "--quiet")) {
            LoginActivity activity = launchNamed();
            View tab = activity.findViewById(R.id.linearlayout_device_directory);
            assertEquals(View.VISIBLE, tab.getVisibility());
            tap(tab);
            // Polled until the groups arrive; the wait dialog must be gone by then.
            idleUntil(() -> count(activity.findViewById(R.id.nearby_list)) > 0);
            assertNull(shownDialogWith(R.id.img_wait_progress));

            ListView groups = activity.findViewById(R.id.nearby_list);
            assertEquals(3, groups.getAdapter().getCount()); // all, unassigned, Science
            View all = groups.getAdapter().getView(0, null, groups);
            // Clicking the all group's row expands it into an inner list holding both devices.
            all.performClick();
            ListView devices = all.findViewById(R.id.listview);
            assertEquals(2, devices.getAdapter().getCount());

            // The device is read from the adapter, so the expected ip and name do not depend on
            // the order the server returned.
            LookupServerXmlParser.Device device = (LookupServerXmlParser.Device) devices.getAdapter().getItem(1);
            devices.performItemClick(devices.getAdapter().getView(1, null, devices), 1, 1);
            Intent started = started(activity, ConnectionActivity.class);
            assertEquals(device.ip, started.getStringExtra("ip"));
            assertEquals(device.deviceName, started.getStringExtra("room_name"));
        }
    }

    @Test
    public void updateCheckShowsTheNewVersionDialogThatOpensTheStore() throws Exception {
        prefs().edit().putBoolean("never_remind_new_version", false).commit();
        // The default TLS context and HTTPS socket factory are saved here and restored in finally,
        // so what trustUpdateServer sets does not carry into other tests.
        SSLContext tls = SSLContext.getDefault();
        SSLSocketFactory https = HttpsURLConnection.getDefaultSSLSocketFactory();
        StandIns.trustUpdateServer();
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "20190");
        }
        try (StandIns peers = StandIns.start("--only", "update", "--update-version", "2.5.123", "--quiet")) {
            LoginActivity activity = launchNamed();
            // The dialog appears only after the peer has replied, so the looper is run until a
            // dialog with goto_store shows.
            idleUntil(() -> shownDialogWith(R.id.goto_store) != null);
            Dialog dialog = shownDialogWith(R.id.goto_store);
            assertEquals(activity.getString(R.string.new_version_available, "2.5.123"),
                    ((TextView) dialog.findViewById(R.id.new_version_available_text)).getText().toString());

            ((CheckBox) dialog.findViewById(R.id.checkBox_remind)).setChecked(true);
            // Ticking the box saves never_remind_new_version at once, before any button is
            // pressed.
            assertTrue(prefs().getBoolean("never_remind_new_version", false));
            // goto_store closes the dialog and starts a view intent for the app's store page.
            dialog.findViewById(R.id.goto_store).performClick();
            assertFalse(dialog.isShowing());
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.obnebex.novovueapp", store.getDataString());
        } finally {
            // Cleared even when an assertion fails, so later tests connect without the proxy.
            for (String scheme : new String[] {"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
            SSLContext.setDefault(tls);
            HttpsURLConnection.setDefaultSSLSocketFactory(https);
        }
    }

    @Test
    public void searchFieldSuggestsHistoryAndAPickedSuggestionConnects() {
        ConnectionDB db = new ConnectionDB(app);
        // Three history rows: two whose names start with Room and one, Hall, that a search for
        // room must not suggest.
        db.insert("127.0.0.2", "Room A", 1000L);
        db.insert("127.0.0.3", "Room B", 2000L);
        db.insert("127.0.0.4", "Hall", 3000L);
        LoginActivity activity = launchNamed();

        AutoCompleteTextView search = activity.findViewById(R.id.editIp);
        search.setText("room");
        // Matching ignores case, so room finds Room A and Room B.
        search.showDropDown();
        idle();
        // The suggestions are read from the latest list popup window the app showed.
        ListView suggestions = shadowOf(app).getLatestListPopupWindow().getListView();
        assertEquals(2, suggestions.getAdapter().getCount());
        ScanIp second = (ScanIp) suggestions.getAdapter().getItem(1);
        assertTrue(second.room.startsWith("Room"));

        // Picking a suggestion connects with its address and room.
        suggestions.performItemClick(suggestions.getAdapter().getView(1, null, suggestions), 1, 1);
        Intent started = started(activity, ConnectionActivity.class);
        assertEquals(second.ip, started.getStringExtra("ip"));
        assertEquals(second.room, started.getStringExtra("room_name"));
    }

    @Test
    public void reconnectPopupOffersTheLastSessionAndConnects() {
        // The last-connection preferences describe the session the popup offers to reconnect.
        prefs().edit().putString("last_connection_ip", "127.0.0.6").putString("last_connection_name", "Board")
                .putString("last_connection_time", "2026-12-17 10:00").commit();
        LoginActivity activity = launchNamed();
        // One second of looper time lets the delayed popup show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.reconnect_session),
                ((AutoCompleteTextView) activity.findViewById(R.id.editIp)).getHint().toString());
        ListView list = popup.getContentView().findViewById(R.id.last_connection_list);
        assertEquals(1, list.getAdapter().getCount());

        // Picking the one entry closes the popup and connects to the stored address.
        list.performItemClick(null, 0, 0);
        assertFalse(popup.isShowing());
        Intent started = started(activity, ConnectionActivity.class);
        assertEquals("127.0.0.6", started.getStringExtra("ip"));
        assertEquals("Board", started.getStringExtra("room_name"));
    }

    @Test
    public void wifiStatusLineShowsTheSsidAndOffWhenWifiIsOff() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A shadow WifiInfo reporting SSID LabNet and a completed supplicant state, set as the
        // manager's connection info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("LabNet");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        LoginActivity activity = launchNamed();
        TextView ssid = activity.findViewById(R.id.ssid);
        View offDescription = activity.findViewById(R.id.text_wifi_off_desc);
        // The status line must contain the SSID rather than equal it, so text around the name is
        // allowed.
        assertTrue(ssid.getText().toString(), ssid.getText().toString().contains("LabNet"));
        assertEquals(View.GONE, offDescription.getVisibility());

        wifi.setWifiEnabled(false);
        // Disabling Wi-Fi alone changes nothing on screen; the network-state broadcast is what the
        // activity reacts to.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
        assertEquals(activity.getString(R.string.off), ssid.getText().toString());
        assertEquals(View.VISIBLE, offDescription.getVisibility());
    }
}
