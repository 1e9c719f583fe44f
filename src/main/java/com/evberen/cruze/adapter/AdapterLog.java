/*
 * Binds each LogRecord in the list to a row view showing its formatted time, subject, detail and a
 * severity icon, reusing recycled rows through a ViewHolder kept in the view's tag. The context
 * must be an Activity, because the inflater is taken from it.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.model.LogRecord;

import java.util.List;

public class AdapterLog extends ArrayAdapter<LogRecord> {
	
	private Context context;
	private int layoutResID;
	private List<LogRecord> records;

	public AdapterLog(Context context, int resource, List<LogRecord> objects) {
		super(context, resource, objects);
		this.context = context;
		this.layoutResID = resource;
		this.records = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder viewHolder;
		LogRecord dItem;
		
		dItem = records.get(position);
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			viewHolder = new ViewHolder();
			view = inflater.inflate(layoutResID, parent, false);
			viewHolder.dateString = (TextView) view.findViewById(R.id.log_time);
			viewHolder.subject = (TextView) view.findViewById(R.id.log_title);
			viewHolder.detail = (TextView) view.findViewById(R.id.log_detail);
			viewHolder.severity = (ImageView) view.findViewById(R.id.severity_image);
			// Storing the holder in the tag lets recycled rows skip the findViewById lookups, and
			// the else branch depends on it being set here.
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// The pattern uses hh with a, a 12-hour clock plus AM/PM marker, so 15:07 shows as 03:07
		// PM.
		viewHolder.dateString.setText(DateFormat.format("dd MMM yyyy hh:mm a", dItem.getTime()));
		viewHolder.subject.setText(dItem.getSubject());
		viewHolder.detail.setText(dItem.getDetail());
		
		// Severity: -1 debug, 0 info, 1 warning, 2 error
		switch(dItem.getSeverity()) {
		case -1:  
			viewHolder.severity.setBackgroundResource(R.drawable.debug);
			break;
		case 0: 
			viewHolder.severity.setBackgroundResource(R.drawable.info);
			break;
		case 1: 
			viewHolder.severity.setBackgroundResource(R.drawable.warning);
			break;
		case 2: 
			viewHolder.severity.setBackgroundResource(R.drawable.error);
			break;
			// Any severity outside -1 to 2 falls back to the info icon, the same as 0.
			default:
				viewHolder.severity.setBackgroundResource(R.drawable.info);
				break;
		}
		
		return view;
	}
	
	/**
	 * Being a static nested class, it holds no reference to the adapter.
	 */
	public static class ViewHolder {
		TextView dateString;
		TextView subject;
		TextView detail;
		ImageView severity;
	}

}
