/*
 * Fills each row of a user list with the user's name, id in hex and picture, and optionally a
 * checkbox showing whether the user is in a list of user ids with access. Rows are recycled
 * through a holder kept in the view's tag. The checkbox's own tag carries the current user's id,
 * so the click listener, attached once per inflated row, reports the right user to the fragment's
 * checkBoxClicked. The checked state is recomputed from the id list each time a row is bound.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.fragment.FragmentUserListDeviceSetting;
import com.evberen.cruze.model.User;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AdapterUserList extends ArrayAdapter<User> {
	private Context context;
	private int layoutResID;
	List<User> objects;
	/**
	 * Stored by reference and only read here, so checked states follow whatever the list holds
	 * when getView runs.
	 */
	List<Integer> selected_objects; // User id list with access
	boolean doesContainChcekbox = false;
	FragmentUserListDeviceSetting fragment;
	public AdapterUserList(Context context, int resource,
                           List<User> objects) {
		super(context, resource, objects);
		this.context = context;
		layoutResID = resource;
		this.objects = objects;
		// Checkbox mode is off, so selected_objects and fragment stay null; every use of them in
		// getView is guarded by doesContainChcekbox.
		selected_objects = null;
		doesContainChcekbox = false;
	}

	/**
	 * accessList must be non-null because getView calls contains on it for every row, and f must
	 * be non-null because each checkbox click calls it.
	 */
	public AdapterUserList(Context context, FragmentUserListDeviceSetting f, int resource,
                           List<User> objects, List<Integer> accessList) {
		super(context, resource, objects);
		this.context = context;
		layoutResID = resource;
		this.objects = objects;
		doesContainChcekbox = true;
		selected_objects = accessList;
		fragment = f;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		DrawerItemHolder drawerHolder;
		User dItem = objects.get(position);

		if (view == null) {
			// The context given to a constructor must be an Activity, or this cast throws
			// ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			drawerHolder = new DrawerItemHolder();

			view = inflater.inflate(layoutResID, parent, false);
			drawerHolder.itemId = (TextView) view.findViewById(R.id.user_id);
			drawerHolder.ItemName = (TextView) view.findViewById(R.id.user_name);
			drawerHolder.icon = (ImageView) view.findViewById(R.id.user_image);
			if(doesContainChcekbox){
				drawerHolder.checkbox = (CheckBox) view.findViewById(R.id.check_user_access);
				// The listener reads this tag at click time, so retagging a reused row in the else
				// branch keeps clicks tied to the user now shown.
				drawerHolder.checkbox.setTag(dItem.getiLyfUserID());
				// On click listener
				drawerHolder.checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fragment.checkBoxClicked(((CheckBox)v).getTag(), ((CheckBox)v).isChecked());
					}
				});
			}
			view.setTag(drawerHolder);

		} else {
			drawerHolder = (DrawerItemHolder) view.getTag();
			if(doesContainChcekbox){
				drawerHolder.checkbox.setTag(dItem.getiLyfUserID());}

		}

		// Reset to the default first so a recycled row never keeps the previous user's picture
		// when this user has no image or loading fails.
		drawerHolder.icon.setImageResource(R.drawable.new_user);
		
		drawerHolder.ItemName.setText(dItem.getUserName());
		// Formats the id as hex, then upper-cases it; for example, 255 becomes ff and is shown as
		// FF.
		drawerHolder.itemId.setText(String.format("%x", dItem.getiLyfUserID()).toUpperCase(Locale.getDefault()));

		if (drawerHolder.icon != null) {
			String strImagePath = dItem.getImagePath();
			if(strImagePath != null && !strImagePath.isEmpty()) {
				Uri imageUri = Uri.parse(strImagePath);
				Bitmap bitmapThumbnail = null;
				try {
					// The image is loaded at full size, then scaled to 40 by 40 pixels with
					// filtering; any of the caught errors leaves the default icon in place.
					bitmapThumbnail = Bitmap.createScaledBitmap(
							MediaStore.Images.Media.getBitmap(((Activity) context).getContentResolver(), imageUri),
							40,
							40,
							true);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
				if (bitmapThumbnail != null) {
					drawerHolder.icon.setImageBitmap(bitmapThumbnail);
				}
			}
		}
		if(doesContainChcekbox){
			drawerHolder.checkbox.setVisibility(View.VISIBLE);
			// Set on every bind, because a recycled checkbox would otherwise keep the previous
			// user's state; setChecked does not fire the click listener, so binding never calls
			// the fragment.
			drawerHolder.checkbox.setChecked(selected_objects.contains(dItem.getiLyfUserID()));}
		return view;
	}

	/**
	 * Caches a row's child views so a reused row skips the findViewById lookups.
	 */
	private class DrawerItemHolder {
		TextView itemId;
		TextView ItemName;
		ImageView icon;
		CheckBox checkbox;
	}
}
