/*
 * Supplies list rows for a set of bridge names held as strings, each row showing its name beside
 * the same fixed icon. The adapter keeps the list passed to it, so getView reads whatever that
 * list holds when a row is bound.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberen.cruze.R;

import java.util.List;

public class AdapterRemoteNetworkBridges extends ArrayAdapter<String> {

	private Context context;
	ImageView bleIcon;
	TextView bridgeName;
	
	List<String> bridges;
	private int layoutResID;

	public AdapterRemoteNetworkBridges(Context context, int textViewResourceId,
			List<String> bridges) {
		super(context, textViewResourceId, bridges);
		this.context = context;
		this.bridges = bridges;
		layoutResID = textViewResourceId;
		
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		String dItem = bridges.get(pos);

		if (view == null) {
			 // A new row is inflated only when no recycled view is offered, and the cast requires
			 // the adapter's context to be an Activity, otherwise it throws ClassCastException.
			 LayoutInflater inflater = ((Activity) context).getLayoutInflater();

			view = inflater.inflate(layoutResID, parent, false);
		}

		// Look up the row's own views, also for recycled rows
		bleIcon = (ImageView) view.findViewById(R.id.ble_icon);
		bridgeName = (TextView) view.findViewById(R.id.txt_name);
	
		bleIcon.setImageResource(R.drawable.connected_mode_local);
		bridgeName.setText(dItem);
		
		return view;
	}

	

}
