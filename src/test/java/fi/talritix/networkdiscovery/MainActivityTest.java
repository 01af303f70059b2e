package fi.talritix.networkdiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import magnum.MagnumDevices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app's jobs through MainActivity; the tests' JVM runs in a private network namespace. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Makes the shadow ConnectivityManager report a connected Wi-Fi network; without this call the
     * activity sees no network and shows the no-Wi-Fi dialog.
     */
    public static void connectWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs the main looper until done or 10 seconds have passed; its clock goes 20 ms a step while
     * 50 ms pass for the network threads.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 200 rounds, so callers assert after it; in that time the looper
        // moves 4 seconds while 10 seconds pass in real time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(50);
        }
    }

    private static MainActivity startOnWifi() {
        connectWifi();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.deviceListView);
    }

    /** The rows as the list shows them: name over IP address. */
    private static List<String> rows(MainActivity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // With no view to reuse, the adapter builds a fresh row, so the text read is what the
            // adapter gives for that position.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textViewTitle)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.textViewInfo)).getText());
        }
        return rows;
    }

    private static void send(String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sent from a throwaway socket to the group and port where the activity picks up
            // replies, as a device reply would arrive.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("224.0.0.1"), 1324));
        }
    }

    @Test
    public void startShowsToolbarEmptyListAndRefreshButton() {
        // There is no connectWifi here, so this only checks the layout, not what discovery fills
        // in.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Network discovery", toolbar.getTitle().toString());
        assertEquals(0, list(activity).getCount());
        assertNotNull(activity.findViewById(R.id.refresh_button));
        assertEquals("Info", toolbar.getMenu().findItem(R.id.action_info).getTitle().toString());
    }

    @Test
    public void discoveryListsTheMagnumDevicesThatAnswer() throws Exception {
        // The Router's supplier is not Magnum, so only two rows are expected, in the order the
        // devices are named.
        try (MagnumDevices devices = new MagnumDevices("Living room", "127.0.0.11", "Magnum Oy",
                "Router", "127.0.0.12", "Other Ltd", "Kitchen", "127.0.0.13", "Magnum Oy").start()) {
            MainActivity activity = startOnWifi();
            idleUntil(() -> list(activity).getCount() == 2);
            assertEquals(Arrays.asList("Living room/127.0.0.11", "Kitchen/127.0.0.13"), rows(activity));
        }
    }

    @Test
    public void refreshClearsTheListAndAsksAgainWithTheNextId() throws Exception {
        // The test joins the group itself to overhear every whois request the app sends during
        // both rounds.
        try (MulticastSocket group = new MulticastSocket(1324)) {
            group.joinGroup(InetAddress.getByName("224.0.0.1"));
            MainActivity activity;
            // This set of devices is closed before refresh, so only Hall can answer the second
            // request.
            try (MagnumDevices devices = new MagnumDevices("Kitchen", "127.0.0.13", "Magnum Oy").start()) {
                activity = startOnWifi();
                idleUntil(() -> list(activity).getCount() == 1);
            }
            try (MagnumDevices devices = new MagnumDevices("Hall", "127.0.0.14", "Magnum Oy").start()) {
                activity.findViewById(R.id.refresh_button).performClick();
                // The list is already empty right after the click, before any looper time passes.
                assertEquals(0, list(activity).getCount());
                idleUntil(() -> list(activity).getCount() == 1);
                assertEquals(Arrays.asList("Hall/127.0.0.14"), rows(activity));
            }

            List<Integer> requestIds = new ArrayList<>();
            // Reads queued packets until 200 ms pass with none. Device replies are queued too but
            // carry no method, so only requests are counted: id 1 at start and id 2 at refresh.
            group.setSoTimeout(200);
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                    group.receive(packet);
                    JSONObject message = new JSONObject(new String(packet.getData(), 0, packet.getLength(),
                            StandardCharsets.UTF_8));
                    if ("whois".equals(message.optString("method"))) {
                        requestIds.add(message.getInt("id"));
                    }
                }
            } catch (SocketTimeoutException e) {
                assertEquals(Arrays.asList(1, 2), requestIds);
            }
        }
    }

    @Test
    public void answersAreListedByTheirSupplierOncePerAddress() throws Exception {
        MainActivity activity = startOnWifi();
        // A is listed although its supplier is in capitals. The reply without a result, B without
        // a supplier, C repeating A's address, D with an empty address and the string result are
        // all left out. E, with a lower-case supplier, is listed.
        send("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"devicename\":\"A\",\"ipaddress\":\"127.0.0.21\",\"supplier\":\"MAGNUM LTD\"}}");
        send("{\"jsonrpc\":\"2.0\",\"id\":1}");
        send("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"devicename\":\"B\",\"ipaddress\":\"127.0.0.22\"}}");
        send("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"devicename\":\"C\",\"ipaddress\":\"127.0.0.21\",\"supplier\":\"Magnum\"}}");
        send("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"devicename\":\"D\",\"ipaddress\":\"\",\"supplier\":\"Magnum\"}}");
        send("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":\"busy\"}");
        send("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"devicename\":\"E\",\"ipaddress\":\"127.0.0.25\",\"supplier\":\"magnum\"}}");
        idleUntil(() -> rows(activity).contains("E/127.0.0.25"));
        assertEquals(Arrays.asList("A/127.0.0.21", "E/127.0.0.25"), rows(activity));
    }

    @Test
    public void aDestroyedScreenListsNoMoreAnswers() throws Exception {
        connectWifi();
        // The first activity is built and destroyed before the second starts, so both would hear
        // the reply if the destroyed one still listened.
        MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        MainActivity activity = startOnWifi();
        // Gives the new activity's receiver time to join the group before the reply is sent.
        Thread.sleep(500);
        send("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"devicename\":\"A\",\"ipaddress\":\"127.0.0.21\",\"supplier\":\"Magnum\"}}");
        idleUntil(() -> list(activity).getCount() == 1);
        assertEquals(1, list(activity).getCount());
        // The destroyed screen's adapter stays empty, so its receiver no longer adds rows.
        assertEquals(0, list(old).getAdapter().getCount());
    }

    @Test
    public void offlineShowsTheNoWifiDialog() throws Exception {
        // Without connectWifi, the activity starts offline and shows the no-Wi-Fi dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_no_wifi_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_no_wifi_desc),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button leads to the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A refresh while still offline builds a new dialog rather than showing the first one
        // again.
        activity.findViewById(R.id.refresh_button).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        // The negative button only dismisses the dialog; no activity is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappingARowOpensTheDeviceInTheBrowser() throws Exception {
        try (MagnumDevices devices = new MagnumDevices("Lamp", "127.0.0.31", "Magnum Oy",
                "Panel", "http://127.0.0.32", "Magnum Oy").start()) {
            MainActivity activity = startOnWifi();
            idleUntil(() -> list(activity).getCount() == 2);
            // performItemClick takes the row view, the position and the id; a null view is enough
            // to reach the click listener here.
            list(activity).performItemClick(null, 0, 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://127.0.0.31", intent.getDataString());
            list(activity).performItemClick(null, 1, 1);
            assertEquals("http://127.0.0.32", shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void infoItemShowsTheInfoDialog() throws Exception {
        MainActivity activity = startOnWifi();
        // The menu item is clicked through the shadow, and then the looper runs so the dialog gets
        // shown.
        shadowOf(activity).clickMenuItem(R.id.action_info);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog.getWindow().getDecorView()).innerText()
                .contains(activity.getString(R.string.dialog_info_text1)));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
