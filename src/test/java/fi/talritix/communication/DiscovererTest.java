/*
 * Checks Discoverer under Robolectric. Its constructor takes a context and a port from 1025 to
 * 49151. A receiver started on it passes each group message to the handler as MSG_DATA_READY and
 * keeps the text in receivedMessages. While running, the receiver holds one Wi-Fi multicast lock;
 * once stopped, it quits on the next packet, releases the lock and can be started again.
 */
package fi.talritix.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fi.talritix.networkdiscovery.MainActivityTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class DiscovererTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Test
    public void onlyPortsFrom1025To49151AndAContextAreTaken() {
        // Each bound is tried on both sides: 1024 and 49152 are refused, while 1025 and 49151 are
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> new Discoverer(context, 1024, handler));
        assertThrows(IllegalArgumentException.class, () -> new Discoverer(context, 49152, handler));
        assertThrows(IllegalArgumentException.class, () -> new Discoverer(null, 1324, handler));
        new Discoverer(context, 1025, handler);
        new Discoverer(context, 49151, handler);
    }

    @Test
    public void aMessageSentToTheGroupReachesTheHandlerAndIsKept() throws Exception {
        MainActivityTest.connectWifi();
        ShadowWifiManager wifiLocks = shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        List<String> handled = new ArrayList<>();
        // Records what and obj together, so one list compare checks both the message type and the
        // text.
        Discoverer discoverer = new Discoverer(context, 4000, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handled.add(msg.what + ":" + msg.obj);
            }
        });
        discoverer.startMessageReceiver();
        // The pause lets the receiver thread open its socket and take the lock before anything is
        // sent.
        Thread.sleep(500);
        assertEquals(1, wifiLocks.getActiveLockCount());
        // An empty message is refused with an exception rather than sent.
        assertThrows(IllegalArgumentException.class, () -> discoverer.sendMessage(""));
        assertTrue(discoverer.sendMessage("hello"));
        MainActivityTest.idleUntil(() -> !handled.isEmpty());
        discoverer.stopMessageReceiver();
        assertEquals(Arrays.asList(Discoverer.MSG_DATA_READY + ":hello"), handled);
        assertEquals(Arrays.asList("hello"), discoverer.receivedMessages);
        discoverer.clearMessages();
        assertTrue(discoverer.receivedMessages.isEmpty());

        // The stopped receiver ends on the next packet and lets go of the multicast lock; it can
        // be started again.
        discoverer.sendMessage("ignored");
        // Waits until the receiver has seen the extra packet and let the lock go.
        MainActivityTest.idleUntil(() -> wifiLocks.getActiveLockCount() == 0);
        assertEquals(0, wifiLocks.getActiveLockCount());
        discoverer.startMessageReceiver();
        Thread.sleep(500);
        discoverer.sendMessage("again");
        MainActivityTest.idleUntil(() -> handled.size() == 2);
        assertEquals(Arrays.asList(Discoverer.MSG_DATA_READY + ":hello", Discoverer.MSG_DATA_READY + ":again"),
                handled);
    }
}
