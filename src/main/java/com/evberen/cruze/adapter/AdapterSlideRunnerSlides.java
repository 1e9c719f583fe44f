/*
 * Shows each file as a row with a thumbnail and a checkbox, and records which files the user has
 * ticked. getView reuses row views through a holder kept in the view tag. On each bind it shows
 * the placeholder image and the spinner, starts a background decode, and restores the checkbox
 * from the selection list. When the decode finishes, the task checks that the holder still shows
 * the same file before setting the bitmap, because a recycled row may have been bound to another
 * file in the meantime. getSelection returns the selection list itself.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evberen.cruze.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdapterSlideRunnerSlides extends ArrayAdapter<File> {

	private Context context;
	private int layoutResID;
	List<File> files;
	/**
	 * Files the user has ticked. The click listener adds each file at most once. The list keeps
	 * the selection when rows are recycled, which the checkbox views alone cannot do.
	 */
	List<File> selectedFiles;

	public AdapterSlideRunnerSlides(Context context, int layoutResourceID,
			List<File> files) {
		super(context, layoutResourceID, files);
		this.context = context;
		this.layoutResID = layoutResourceID;
		this.files = files;
		selectedFiles = new ArrayList<File>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final File dItem = files.get(position);
		DrawerItemHolder drawerHolder;
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			drawerHolder = new DrawerItemHolder();

			view = inflater.inflate(layoutResID, parent, false);

			drawerHolder.img = (ImageView) view.findViewById(R.id.image);
			drawerHolder.spinner = (ProgressBar) view
					.findViewById(R.id.progress_circle);

			drawerHolder.shouldDelete = (CheckBox) view
					.findViewById(R.id.check_delete);

			// The listener is made only once per inflated view. It reads the file from the holder
			// at click time, so it follows whatever file the row is bound to now.
			drawerHolder.shouldDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					File file = ((DrawerItemHolder) view.getTag()).file;
					boolean checked = ((CheckBox) view).isChecked();
					if (checked) {
						if (!selectedFiles.contains(file))
							selectedFiles.add(file);
					} else {
						if (selectedFiles.contains(file))
							selectedFiles.remove(file);
					}
				}
			});
			// The checkbox tag points at the holder so that onClick can reach the row's current
			// file.
			drawerHolder.shouldDelete.setTag(drawerHolder);
			view.setTag(drawerHolder);

		} else {
			drawerHolder = (DrawerItemHolder) view.getTag();
		}

		drawerHolder.file = dItem;
		drawerHolder.spinner.setVisibility(View.VISIBLE);

		// A new decode task starts on every bind, including rebinds of a recycled row.
		new Loadlocalimage(drawerHolder).execute();
		drawerHolder.img
				.setImageResource(com.evberen.cruze.R.drawable.evberen_logo);

		// Reset to unchecked first, because a recycled checkbox keeps the previous row's state.
		// Paths are compared without regard to case.
		drawerHolder.shouldDelete.setChecked(false);
		for (File f : selectedFiles)
			if (f.getAbsolutePath().equalsIgnoreCase(dItem.getAbsolutePath())) {
				drawerHolder.shouldDelete.setChecked(true);
				break;
			}

		return view;
	}

	public List<File> getSelection() {
		return selectedFiles;
	}

	private class DrawerItemHolder {
		File file;
		ImageView img;
		CheckBox shouldDelete;
		ProgressBar spinner;
	}

	class Loadlocalimage extends AsyncTask<Object, Void, Bitmap> {

		private DrawerItemHolder drawerHolder;
		private String path;

		public Loadlocalimage(DrawerItemHolder drawerHolder) {
			this.drawerHolder = drawerHolder;
			// The path is captured now so that onPostExecute can tell whether the holder has since
			// been rebound.
			path = drawerHolder.file.getAbsolutePath();
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bmp = BitmapFactory.decodeFile(path);
			// Files that cannot be decoded keep the placeholder image
			if (bmp == null)
				return null;
			// Scaled to a fixed 50x50 without filtering, so the aspect ratio is not kept.
			bmp = Bitmap.createScaledBitmap(bmp, 50, 50, false);
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Skips the update if the row now shows a different file. If decoding failed, the
			// spinner stays visible.
			if (path.equalsIgnoreCase(drawerHolder.file.getAbsolutePath())
					&& result != null && drawerHolder.img != null) {
				this.drawerHolder.img.setImageBitmap(result);
				drawerHolder.spinner.setVisibility(View.GONE);
			}
		}

	}

}
