/*
 * Asks the user whether a picture should come from the camera or from stored documents, then
 * starts the matching activity for a result on the dashboard. Each source has its own request
 * code, so the dashboard's result callback can tell a camera capture from a library pick. The
 * dashboard's image-helper flag is set while the dialog is being built, before the user chooses.
 * Once the dialog is shown, both buttons are re-aligned to the start edge.
 */
package com.evberen.cruze.utility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evberen.cruze.activity.ActivityDashboard;

@SuppressLint("InlinedApi")
public class ImageCustomizationHelper {
	/**
	 * Request codes passed to startActivityForResult, returned to the dashboard's onActivityResult
	 * to identify which source produced the result.
	 */
	public static final int CAMERA_REQUEST = 1888; 
	public static final int CRUZ_ACTIVITY_VALUE = 1701;

	public static void showPhotoSourceChoiceDialog(final ActivityDashboard activityInstance) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activityInstance);
		alertDialogBuilder
				.setMessage("Please select source for the picture...");
		// Set regardless of which button is pressed, or whether either is pressed at all.
		activityInstance.setImageHelperActive(true);
		alertDialogBuilder.setPositiveButton("Camera",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						clickPicture(activityInstance);
					}
				});
		alertDialogBuilder.setNegativeButton("Photo Lib",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getPhotoFromLib(activityInstance);
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
		Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE); 
	     // The cast assumes the dialog's button bar lays buttons out in a LinearLayout.
	     LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)btnPositive.getLayoutParams();
	     layoutParams.gravity=Gravity.START;
	     btnPositive.setLayoutParams(layoutParams);
	     Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE); 
	     LinearLayout.LayoutParams layoutParams1=(LinearLayout.LayoutParams)btnNegative.getLayoutParams();
	     layoutParams1.gravity=Gravity.START;
	     btnNegative.setLayoutParams(layoutParams1);
  
		}

	private static void getPhotoFromLib(ActivityDashboard activityInstance) {
		Intent intent;
		String[] mimetypes = {"image/*"};
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    intent = new Intent();
		    intent.setAction(Intent.ACTION_GET_CONTENT);
		    intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
		} else { //19
		     // From API 19 the document picker is used, and CATEGORY_OPENABLE limits results to
		     // content that can be opened as a stream.
		     intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		    intent.addCategory(Intent.CATEGORY_OPENABLE);
		    intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
		}
	    activityInstance.startActivityForResult(intent, CRUZ_ACTIVITY_VALUE);
	}

	private static void clickPicture(ActivityDashboard activityInstance) {
		// With no EXTRA_OUTPUT set, the camera app returns only a small bitmap in the result's
		// extras instead of writing a file.
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);  
		activityInstance.startActivityForResult(cameraIntent, CAMERA_REQUEST);
	}

	

}
