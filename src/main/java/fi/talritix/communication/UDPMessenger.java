package fi.talritix.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.talritix.helpers.AsyncTaskResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The UDPMessenger class is an abstract class that handles sending and receilving
 * messages to an UDP multicast group.
 * <p>
 * This class provides the <code>sendMessage()</code> and <code>startMessageReceiver()</code>
 * functions in order to communicate with the appropriate UDP multicast group.
 * These functions uses a <code>Handler</code> in order to give the message returned by
 * the other peers in the group. However, each of the class that extends this class needs
 * want to implement the <code>getIncomingMessageAnalyseRunnable()</code> in order to
 * analyse and process the incoming messages. If it's required, it is possible that
 * the class implements also other handler for the what we call <code>result code</code>
 * (parameter <code>resultCode</code>) of the method <code>getIncomingMessageAnalyseRunnable()</code>.
 * For example, the result code of that method looks at if the incoming message has
 * been transmitted correctly. If there's a problem, the class might analyse this
 * problem in the context of the program. Thus, this class comes with 3 different
 * attributes in order to keep track of these "problems" or "states"; <code>incomingMessage</code>
 * gives the message that has been analysed; <code>exceptionMessage</code> is the
 * message of the exception thrown whithin the process; and finally the <code>resultCode</code>
 * which is the parameter's name of <code>getIncomingMessageAnalyseRunnable()</code>,
 * tells if a problem has occured from the previous process; this parameter is taking
 * his value from the constant <code>RESULT_***</code>.
 *
 * <p>
 * This requires the following permissions:
 * {@link android.Manifest.permission#INTERNET INTERNET},
 * {@link android.Manifest.permission#ACCESS_NETWORK_STATE ACCESS_NETWORK_STATE},
 * {@link android.Manifest.permission#ACCESS_WIFI_STATE ACCESS_WIFI_STATE},
 * and {@link android.Manifest.permission#CHANGE_WIFI_MULTICAST_STATE CHANGE_WIFI_MULTICAST_STATE}.
 * </p>
 */
public abstract class UDPMessenger {
    protected static String DEBUG_TAG = "UDPMessenger";

    /** RESULT_OK is a constant helper in order to identify a commit result after an
     * incoming message has been processed (via the <code>resultCode</code> parameter of the
     * <code>getIncomingMessageAnalyseRunnable()</code>). If a new result code is created, it must
     * not overlap with this constantans. */
    public static final int RESULT_OK = 0;
    /**
     * Error codes are negative so they stay apart from RESULT_OK and from subclass codes such as
     * Discoverer.MSG_DATA_READY (1).
     */
    public static final int RESULT_WIFI_NO_CONNECTION = -1;
    public static final int RESULT_EXCEPTION = -2;

    protected String TAG;
    /** The Android applicaiton context. */
    protected Context context;
    /** The UDP multicast group port. */
    protected int MULTICAST_PORT;
    /** UDP multicast group address. */
    private final String MULTICAST_ADDRESS = "224.0.0.1";
    /** The buffer size of the message. */
    protected static final Integer BUFFER_SIZE = 4096;
    /** The socket that is used to send message packets. */
    private DatagramSocket socket;
    /** True if the receiver thread should keep receiver message. */
    private volatile boolean receiveMessages = false;

    /** The thread that receiver messages. */
    private Thread receiverThread;
    /** A handler used to keep track of the received messages. The handling is done by the abstract <code>getIncomingMessageAnalyseRunnable()</code> */
    private final Handler incomingMessageHandler;
    /** The last received incoming message is saved in this attribute. */
    protected String incomingMessage;
    /** The last exception handled by the UDPMessenger is saved in this String attribute; any subclass should use this attribute. */
    protected String exceptionMessage;

    /**
     * Create a new UDPMessenger object
     * @param context the current application context
     * @param tag the TAG string that will be used as a debug tag
     * @param port the UDP multicast port that will be used by this UDP Messenger
     * @throws IllegalArgumentException this exception is thrown when either context or tag is null, empty or when port is not between 1024 and 49151.
     */
    public UDPMessenger(Context context, String tag, int port) throws IllegalArgumentException {
        // Accepted ports run from 1025 to 49151 inclusive.
        if (context == null || tag == null || tag.isEmpty() ||
                port <= 1024 || port > 49151)
            throw new IllegalArgumentException();

        // The application context is kept so the messenger holds no reference to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.TAG = tag;
        this.MULTICAST_PORT = port;

        // Posted runnables run on the main thread, whichever thread posts them.
        this.incomingMessageHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Send a message to its UDP multicast group
     * @param messageStr The message that will be sent via UDP multicast
     * @return always true; the message is sent in the background
     * @throws IllegalArgumentException when <code>messageStr</code> is empty or null
     */
    public boolean sendMessage(String messageStr) throws IllegalArgumentException {
        if (messageStr == null || messageStr.isEmpty())
            throw new IllegalArgumentException();

        // The send happens later in the background, so true says nothing about whether it
        // succeeded.
        new SendMessageTask().execute(messageStr);
        return true;
    }

    /**
     * Start the UDPMessenger message receiver. The receiver runs until
     * <code>stopMessageReceiver()</code> is called; more precisely, the thread stops when a
     * message is received after <code>receiveMessages</code> was set to false.
     */
    public void startMessageReceiver() {
        Runnable receiver = new Runnable() {
            public void run() {

                // Wi-Fi drivers may filter multicast packets unless a multicast lock is held.
                WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.MulticastLock multicastLock = null;
                if (wifiManager != null) {
                    multicastLock = wifiManager.createMulticastLock(TAG);
                    multicastLock.acquire();
                }

                // The socket is closed when the loop ends or an IOException leaves this block.
                try (MulticastSocket socket = new MulticastSocket(MULTICAST_PORT)) {
                    socket.joinGroup(InetAddress.getByName(MULTICAST_ADDRESS));
                    socket.setBroadcast(true);
                    socket.setReuseAddress(true);
                    // receive() blocks, so the flag is only checked between packets. Stopping
                    // takes effect once another packet or receive error arrives.
                    while(receiveMessages) {
                        // A fresh zero-filled buffer is needed for each packet. The zero-byte scan
                        // below reads the whole buffer, not just the packet length, so bytes left
                        // over from a longer earlier packet would be appended.
                        byte[] buffer = new byte[BUFFER_SIZE];
                        DatagramPacket packet = new DatagramPacket(buffer, BUFFER_SIZE);

                        try {
                            socket.receive(packet);
                        } catch (IOException e) {
                            Log.d(DEBUG_TAG, "There was a problem receiving the incoming message.");
                            e.printStackTrace();
                            exceptionMessage = e.getMessage();
                            incomingMessageHandler.post(getIncomingMessageAnalyseRunnable(RESULT_EXCEPTION));
                            // A failed receive does not end the loop.
                            continue;
                        }

                        // Rechecked so a packet that arrives after stopMessageReceiver() is not
                        // delivered.
                        if (!receiveMessages)
                            break;

                        // The message ends at the first zero byte of the buffer.
                        int i;
                        byte[] datagram = packet.getData();
                        // For the payload "ABC", i is 3. A payload with a zero byte is cut at that
                        // byte, and a full 4096-byte payload with no zero gives 4096.
                        for(i = 0; i < datagram.length && datagram[i] != 0; i++);
                        try {
                            // Only the last message is kept. A runnable that reads incomingMessage
                            // later sees whatever arrived last.
                            incomingMessage = new String(datagram, 0, i, "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            Log.d(DEBUG_TAG, "UTF-8 encoding is not supported. Can't receive the incoming message.");
                            e.printStackTrace();

                            exceptionMessage = e.getMessage();
                            incomingMessageHandler.post(getIncomingMessageAnalyseRunnable(RESULT_EXCEPTION));
                            continue;
                        }

                        // getIncomingMessageAnalyseRunnable() itself runs on this receiver thread;
                        // only the runnable it returns runs on the main thread.
                        incomingMessageHandler.post(getIncomingMessageAnalyseRunnable(RESULT_OK));
                    }
                } catch (IOException e) {
                    Log.d(DEBUG_TAG, "Impossible to create a new MulticastSocket on port " + UDPMessenger.this.MULTICAST_PORT);
                    e.printStackTrace();
                    exceptionMessage = e.getMessage();
                    incomingMessageHandler.post(getIncomingMessageAnalyseRunnable(RESULT_EXCEPTION));
                } finally {
                    // The lock is let go once the receiver ends, however it ends.
                    if (multicastLock != null)
                        multicastLock.release();
                }
            }
        };

        // Set before the thread starts so the loop is entered.
        receiveMessages = true;

        // One receiver thread is kept. While it is alive, a new call only sets the flag again; an
        // ended thread is replaced.
        if (receiverThread == null || !receiverThread.isAlive()) {
            receiverThread = new Thread(receiver);
        }

        if (!receiverThread.isAlive()) {
            receiverThread.start();
        }
    }

    public void stopMessageReceiver() {
        // The receiver thread ends only after its next packet or receive error.
        receiveMessages = false;
    }

    /**
     * Get a runnable to analyse incoming messages and process it.
     * If the <code>incomingMessageHandler</code> is posted to a UI Thread, the
     * analyse method needs to consider this aspect, i.e. by updating the UI.
     *
     * Any extension of this class must implement its own analyse method.
     * @param resultCode the return code of the current analyse of an incoming message.
     * @return an runnable in order to process and analyse the incoming message.
     */
    protected abstract Runnable getIncomingMessageAnalyseRunnable(int resultCode);

    /**
     * This AsyncTask that is used to send a packet via UDP multicast
     */
    private class SendMessageTask extends AsyncTask<String, Integer, AsyncTaskResult<Integer>> {
        /**
         * Do send the packet in background
         * @param params String parameter that must inlude the String message that will be sent
         * @return the result code wrapped in an AsyncTaskResult, or null when sending failed
         */
        @Override protected AsyncTaskResult<Integer> doInBackground(String... params) {
            String buffer;
            // A missing argument becomes an empty string, which is then rejected.
            if (params.length > 0) {
                buffer = params[0];
            } else {
                buffer = "";
            }

            // sendMessage() rejects an empty or null message before the task starts, so only a
            // missing argument gets here, on the AsyncTask background thread.
            if (buffer == null || buffer.isEmpty())
                throw new IllegalArgumentException();

            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Messages are only sent when the active network is connected Wi-Fi.
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                // The address is only used in the log message below.
                int ipAddress = connectionInfo.getIpAddress();

                // The sending socket is created once and reused by later tasks.
                if (socket == null) {
                    try {
                        socket = new DatagramSocket();
                    } catch (SocketException e) {
                        Log.d(DEBUG_TAG, "There was a problem creating the sending socket. Aborting.");
                        e.printStackTrace();
                        exceptionMessage = e.getMessage();
                        incomingMessageHandler.post(getIncomingMessageAnalyseRunnable(RESULT_EXCEPTION));
                        return null;
                    }
                }

                // Android's default charset is UTF-8, which matches the receiver's decoding.
                byte[] data = buffer.getBytes();

                DatagramPacket datagramPacket;

                try {
                    datagramPacket = new DatagramPacket(data, data.length, InetAddress.getByName(MULTICAST_ADDRESS), MULTICAST_PORT);
                } catch (UnknownHostException e) {
                    Log.d(DEBUG_TAG, "It seems that " + ipToString(ipAddress, true) + " is not a valid ip! Aborting.");
                    e.printStackTrace();
                    exceptionMessage = e.getMessage();
                    incomingMessageHandler.post(getIncomingMessageAnalyseRunnable(RESULT_EXCEPTION));
                    return null;
                }
                try {
                    socket.send(datagramPacket);
                } catch (IOException e) {
                    Log.d(DEBUG_TAG, "There was an error sending the UDP packet. Aborted.");
                    e.printStackTrace();
                    exceptionMessage = e.getMessage();
                    incomingMessageHandler.post(getIncomingMessageAnalyseRunnable(RESULT_EXCEPTION));
                    return null;
                }
                return new AsyncTaskResult<Integer>(RESULT_OK);

            } else {
                Log.d(DEBUG_TAG, "Sorry! You need to be in a WiFi network in order to send UDP multicast packets. Aborting.");
                incomingMessageHandler.post(getIncomingMessageAnalyseRunnable(RESULT_WIFI_NO_CONNECTION));
                return new AsyncTaskResult<Integer>(RESULT_WIFI_NO_CONNECTION);
            }
        }

        /**
         * Progress updates are not shown.
         */
        @Override protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Does nothing; this overload is not called by AsyncTask.
         */
        protected void onPostExecute(Long result) {
        }
    }

    public static String ipToString(int ipAddress, boolean reverseAddress) {
        String ipStr = new String();
        int length = 4;
        Integer[] numArray = new Integer[length];
        for (int i = 0; i < length; i++) {
            // The mask keeps each byte in 0..255 even when the shift carries the sign bit.
            numArray[i] = (ipAddress >> i * 8) & 0xFF;
        }

        // The last byte is always written as 255.
        for (int i = 0; i < length; i++) {
            if (i != length - 1)
                ipStr = ipStr.concat(numArray[i] + ".");
            else
                ipStr = ipStr.concat("255.");
        }

        // Drops the trailing dot.
        return ipStr.substring(0, ipStr.length() - 1);
    }
}
