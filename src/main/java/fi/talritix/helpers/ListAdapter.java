/*
 * Adapts a list of Item entries to list rows: addItem appends only new, non-empty entries and
 * refreshes the view, clearList swaps in a fresh empty list, and getCount and getItem read from
 * that list, which getView renders into each row's title and info text views.
 */
package fi.talritix.helpers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import fi.talritix.networkdiscovery.R;

import java.util.ArrayList;
import java.util.List;

/*
* List adapter for the content item
 */
public class ListAdapter extends ArrayAdapter<Item> {

    private List<Item> mItems;
    private static final String TAG = "List Adapter";

    /**
     * Passes no items to the parent, so the rows come only from mItems through the overridden
     * getCount and getItem.
     */
    public ListAdapter(Context context, int resource, List<Item> items) {
        super(context, resource);
        this.mItems = items;
    }

    public ListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ListAdapter(Context context, int resource, int textViewResourceId, List<Item> items, List<Item> items2) {
        super(context, resource, textViewResourceId, items);
        this.mItems = items2;
    }

    //Adds the item from parameter list
    public void addItem(Item item) {

        // An item whose info is empty is dropped, and since getInfo maps null to an empty string,
        // an item with a null info is dropped too.
        if (item == null || item.getInfo().equals("")) {
            Log.d(TAG, "EMPTY");
            return;
        }
        for (Item itemInner : mItems) {
            if (itemInner != null && itemInner.getInfo().equals(item.getInfo())) {
                return;
            }
        }
        mItems.add(item);
        this.notifyDataSetChanged();
    }

    // Clears the list
    public void clearList() {
        // A new list is assigned rather than the old one emptied, so the list handed to the
        // constructor keeps its entries.
        mItems = new ArrayList<>();
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return (mItems.size());
    }

    @Override
    public Item getItem(int position) {
        return (mItems.get(position));
    }

    @Override
    public int getPosition(Item item) {
        return super.getPosition(item);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row view is reused as is; a new one is inflated only when none is offered,
        // and its text views are then overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            convertView = inflater.inflate(R.layout.list_row_item, parent, false);
        }
        Item item = getItem(position);

        if (item != null) {
            TextView titleTextView = convertView.findViewById(R.id.textViewTitle);
            TextView infoTextView = convertView.findViewById(R.id.textViewInfo);

            if (titleTextView != null) {
                titleTextView.setText(item.getTitle());

            }
            if(infoTextView != null) {
                infoTextView.setText(item.getInfo());
            }

        }
        return convertView;
    }

}
