package fi.talritix.networkdiscovery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fi.talritix.communication.Discoverer;
import fi.talritix.helpers.Item;
import fi.talritix.helpers.ListAdapter;
import fi.talritix.helpers.Result;
import fi.talritix.helpers.WhoisResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
* The main view for the network discovery application.
* Application will discover devices in the network and show the basic information of them to user from the given list view
 */

public class MainActivity extends AppCompatActivity {

    private ListAdapter mAdapter;
    private Discoverer mDiscoverer;
    /**
     * Goes up by one with each discovery request and is sent as the JSON-RPC id, so the first
     * request uses 1.
     */
    private int mTransactionId = 1;
    private static final String TAG = "Network discovery main";
    private static final String SUPPLIER_NAME = "Magnum";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Creates the New item (refresh button)
        FloatingActionButton fab = findViewById(R.id.refresh_button);
        fab.setOnClickListener(view -> sendMessage());

        ListView deviceListView = findViewById(R.id.deviceListView);
        ArrayList<Item> mainList = new ArrayList<>();
        mAdapter = new ListAdapter(getBaseContext(), R.layout.list_row_item, mainList);
        deviceListView.setAdapter(mAdapter);

        //Listener for the list view to open browser from the given UI. if uri is not having http, it will add it
        deviceListView.setOnItemClickListener((parent, view, position, id) -> {
            Item item = mAdapter.getItem(position);
            if (item != null) {
                String itemString =  item.getInfo();
                if (!itemString.startsWith("http")) {
                    itemString = "http://" + item.getInfo();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(itemString));
                startActivity(intent);
            }
        });
        //Starts the discoverer service for 1324 port
        Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {

                // Runs on the main looper, so the dialog and adapter changes here happen on the UI
                // thread. MSG_DATA_READY carries a reply in msg.obj.
                switch (msg.what) {
                    // Network unreachable: Offline
                    case Discoverer.RESULT_WIFI_NO_CONNECTION:
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this,
                                R.style.myDialog));
                        builder.setMessage(R.string.dialog_no_wifi_desc)
                                .setTitle(R.string.dialog_no_wifi_title)
                                .setPositiveButton(R.string.dialog_no_wifi_button_positive, (dialog, id) -> {
                                    MainActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                })
                                .setNegativeButton(R.string.dialog_no_wifi_button_negative, (dialog, id) -> {
                                    dialog.dismiss();
                                });
                        builder.create().show();
                        break;
                    // Discovery info came from the server
                    case Discoverer.MSG_DATA_READY:
                        // Gson returns null for empty input, hence the null check before reading
                        // the result; a reply that is not JSON of this shape is dropped too.
                        WhoisResponse res = null;
                        try {
                            res = new Gson().fromJson(msg.obj.toString(), WhoisResponse.class);
                        } catch (JsonSyntaxException e) {
                            Log.e(TAG, "JSON exception " + e.getMessage());
                        }
                        if (res != null) {
                            Result result = res.getResult();
                            // Only replies whose supplier contains SUPPLIER_NAME, ignoring case,
                            // are listed; replies with no result or no supplier are dropped.
                            if (result != null && result.supplier != null
                                    && result.supplier.toLowerCase().contains(SUPPLIER_NAME.toLowerCase())) {
                                // The device name becomes the row title and the IP address the
                                // info, which the adapter also uses to drop repeated replies from
                                // the same device.
                                Item item = new Item(result.devicename, result.ipaddress);
                                mAdapter.addItem(item);
                            }
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // The main-thread handler above is passed in to receive messages; 1324 is the port, and
        // the receiver starts before any request goes out.
        mDiscoverer = new Discoverer(getBaseContext(), 1324, mainHandler);
        mDiscoverer.startMessageReceiver();

        // The variable is reused for a handler on the current (main) thread, and the first request
        // is sent 300 ms after creation.
        mainHandler = new Handler();
        mainHandler.postDelayed(this::sendMessage, 300);

    }

    @Override
    protected void onDestroy() {
        // The receiver ends on its next packet, which it no longer hands to this screen.
        mDiscoverer.stopMessageReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    //Sends discovery message
    private void sendMessage() {
        JSONObject json = new JSONObject();

        try {
            // Old messages and rows are cleared before each request, so the list shows only
            // devices that answer this round.
            mDiscoverer.clearMessages();
            mAdapter.clearList();
            json.put("jsonrpc", "2.0");
            json.put("id", mTransactionId++);
            json.put("method", "whois");
            json.put("params", "");
            mDiscoverer.sendMessage(json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception "+ e.getMessage());
        }
    }

    //Menu item listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_info) {
            InfoDialogFragment infoDialogFragment = new InfoDialogFragment();
            infoDialogFragment.show(getSupportFragmentManager(),"InfoDialog");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}   // End MainActivity
