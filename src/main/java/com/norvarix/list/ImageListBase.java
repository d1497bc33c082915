/*
 * Base list screen whose rows each show a title, an image and a summary, with the data and row
 * layout supplied by abstract methods a subclass implements. onCreate fetches the inflater and
 * then installs an inner BaseAdapter. The adapter forwards count and item lookups to those methods
 * and fills each row on demand. refresh only tells the adapter to re-query, so the subclass must
 * update its data before calling it.
 */
package com.norvarix.list;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvarix.gba.R;

public abstract class ImageListBase extends ListActivity {
    private static final String LOG_TAG = "ImageListBase";

    private LayoutInflater inflater;
    private ListAdapter adapter;

    private static final boolean DBG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the layout inflater service, re-used by the adapter for every row.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Created after the inflater is fetched because getView uses it; calling refresh before
        // onCreate would find a null adapter.
        adapter = new ListAdapter();
        setListAdapter(adapter);
    }
    
    protected void refresh() {
        adapter.notifyDataSetChanged();
    }
    
    private class ListAdapter extends BaseAdapter {
         public ListAdapter() {
	}
         public int getCount() {
	    return getItemCount();
	}

	public Object getItem(int position) {
		return getItemObject(position);
	}

	/**
	 * The id is just the position, so it does not follow an item when the data is reordered.
	 */
	public long getItemId(int position) {
	    return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only rows the list cannot recycle are inflated. The layout from getLayerout must contain
		// title, image_shot and summary views, or findViewById returns null and the setText calls
		// below throw.
		if (convertView == null) {
			convertView = inflater.inflate(getLayerout(), null); 
		}
                TextView title = (TextView)convertView.findViewById(R.id.title);
                title.setText(getItemTitle(position));
                ImageView imageShot = (ImageView)convertView.findViewById(R.id.image_shot);
                imageShot.setImageBitmap(getItemImage(position));
                TextView summary= (TextView)convertView.findViewById(R.id.summary);
                summary.setText(getItemSummary(position));
                return convertView;
	}

    }

    protected abstract int getLayerout();
    protected abstract int getItemCount();
    protected abstract Bitmap getItemImage(int index);
    protected abstract String getItemTitle(int index);
    protected abstract String getItemSummary(int index);
    protected abstract Object getItemObject(int index);
}
