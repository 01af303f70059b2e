/*
 * Forwards each result from the multicast receiver and sender to the caller's Handler as a
 * Message, and keeps every text received with RESULT_OK in receivedMessages. The forwarding
 * happens on the thread that reports the result, not in the returned runnable.
 */
package fi.talritix.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class Discoverer extends UDPMessenger {
    public static final int MSG_DATA_READY = 1;

    public List<String> receivedMessages;

    private Handler mHandler;

    public Discoverer(Context context, int port, Handler handler) {
        super(context, "Discoverer", port);
        clearMessages();
        mHandler = handler;
    }

    /**
     * Replaces the list instead of emptying it, so a caller holding the old list keeps its
     * contents.
     */
    public void clearMessages() {
        receivedMessages = new ArrayList<String>();
    }

    @Override
    protected Runnable getIncomingMessageAnalyseRunnable(int resultCode) {
        Message msg = Message.obtain();
        switch (resultCode) {
            case RESULT_WIFI_NO_CONNECTION:
                msg.what = RESULT_WIFI_NO_CONNECTION;
                mHandler.sendMessage(msg);
                break;
            case RESULT_OK:
                // RESULT_OK is 0, so it is sent as MSG_DATA_READY (1); the negative codes pass
                // through unchanged and never clash with it.
                msg.what = MSG_DATA_READY;
                receivedMessages.add(incomingMessage);
                msg.obj  = incomingMessage;
                mHandler.sendMessage(msg);
                break;
            case RESULT_EXCEPTION:
                msg.what = resultCode;
                msg.obj  = exceptionMessage;
                mHandler.sendMessage(msg);
                break;
        }
        return null;
    }
}
