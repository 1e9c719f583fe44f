/*
 * Builds and runs the slide runner settings dialog for one gateway, chosen by uid: 0 means the
 * local device and any other value a remote gateway. The constructor inflates the layout, wires
 * every control and shows the dialog with its controls disabled. updateGatewayParamsInView later
 * supplies the parameter object, enables the controls and fills them. Seek bars and time pickers
 * then edit that shared object in place, and Save either stores it in local preferences or sends
 * it to the remote gateway. Images arriving through onActivityResult or onImageRecieved are
 * written to the local slide folder or sent as JPEG bytes in the same way.
 */
package com.evberen.cruze.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterSlideRunnerSlides;
import com.evberen.cruze.widget.NestedGridView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SlideRunnerSettingsUpdate {
	/**
	 * The main settings dialog; it is set to null once dismissed, so repeated dismiss calls do
	 * nothing.
	 */
	AlertDialog mainAlertDialog = null;
	/**
	 * Holds whichever secondary dialog (a time picker or slide deletion) was opened last; the
	 * close helper acts only on that one.
	 */
	AlertDialog subAlertDialog = null;
	
	/**
	 * Seek bar progress is an index into this table, and idleTimeSecondStrings holds the label at
	 * the same index, so both arrays must keep the same length and order (12 entries).
	 */
	private int[] idleTimeSeconds = {60, 120, 300, 600, 900, 1800, 3600, 7200, 14400, 21600, 43200, 86400};
	String[] idleTimeSecondStrings = {"1 min", "2 mins", "5 mins", "10 mins", "15 mins", "30 mins", "1 hour", "2 hours", "4 hours", "6 hours", "12 hours", "1 day"};
	
	/**
	 * Uses the same index scheme as the idle table: 17 entries from 5 seconds to one day, paired
	 * by position with changeImageTimeSecondStrings.
	 */
	int[] changeImageTimeSeconds = {5, 10, 15, 30, 45, 60, 120, 300, 600, 900, 1800, 3600, 7200, 14400, 21600, 43200, 86400};
	String[] changeImageTimeSecondStrings = {"5 secs", "10 secs", "15 secs", "30 secs", "45 secs", "1 min", "2 mins", "5 mins", "10 mins", "15 mins", "30 mins", "1 hour", "2 hours", "4 hours", "6 hours", "12 hours", "1 day"};

	ActivityDashboard activityInstance = null;
	/**
	 * 0 selects the local gateway; other values are passed to the dashboard as the remote gateway
	 * id.
	 */
	final int uid;
	
	/**
	 * All listeners share this object, and it is only assigned in updateGatewayParamsInView; it
	 * stays null until then, which is why the controls start disabled.
	 */
	Preferences.GatewaySlideRunnerParams gatewaySlideRunnerParams;
	
	SeekBar seekBarIdle, seekBarChange;
	TextView currIdle, currChange;
	Button startTimeButton, endTimeButton;
	Button cancel, save;
	ImageButton addSlide, removeSlide;
	AdapterSlideRunnerSlides slAdp;
	
	private void dismissMainAlertDialog () {
		if (mainAlertDialog != null) {
			mainAlertDialog.dismiss();
		}
		mainAlertDialog = null;

	}

	private void dismissSubAlertDialog () {
		if (subAlertDialog != null) {
			subAlertDialog.dismiss();
		}
		subAlertDialog = null;
	}
	
	/**
	 * Closes both dialogs so neither stays attached to the activity after it is destroyed.
	 */
	public void onDestroy () {
		dismissSubAlertDialog();
		dismissMainAlertDialog();
	}

	public SlideRunnerSettingsUpdate (final ActivityDashboard instance, final int gid) {
		activityInstance = instance;
		uid = gid;
		
		final View dialogView = View.inflate(activityInstance, R.layout.slide_runner_params, null);
		//Create the Main Dialog
		mainAlertDialog = new AlertDialog.Builder(activityInstance).create();
		mainAlertDialog.setTitle("Slide Runner Parameters ");

		
		//====================Obtain the pointers to the views in the Main Dialog=====================		
		seekBarIdle = (SeekBar) dialogView.findViewById(R.id.seek_idle);
		seekBarChange = (SeekBar) dialogView.findViewById(R.id.seek_change);
		currIdle = (TextView) dialogView.findViewById(R.id.text_idle_curr_val);
		currChange = (TextView) dialogView.findViewById(R.id.text_change_curr_val);
		startTimeButton = (Button) dialogView.findViewById(R.id.btn_start_time);
		endTimeButton = (Button) dialogView.findViewById(R.id.btn_end_time);
		cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
		save = (Button) dialogView.findViewById(R.id.btn_save);
		addSlide = (ImageButton) dialogView.findViewById(R.id.btn_add_slides);
		removeSlide = (ImageButton) dialogView.findViewById(R.id.btn_remove_slides);
		TextView addRemoveSlideText = (TextView)dialogView.findViewById(R.id.text_slide_mgmt);

		//performACL
		if (activityInstance.preferences.isGatewayModeStatic(activityInstance)) {
			removeSlide.setVisibility(View.VISIBLE);
		} else {
			removeSlide.setVisibility(View.GONE);
			addRemoveSlideText.setText("Add Slides");
		}

		// This check runs second and sets the remove button's visibility again, so its result is
		// the one that takes effect: only the local gateway shows the button.
		if (uid==0) {
			removeSlide.setVisibility(View.VISIBLE);
		} else {
			removeSlide.setVisibility(View.GONE);
		}

		// Controls stay disabled until updateGatewayParamsInView supplies parameters, because
		// every listener reads gatewaySlideRunnerParams.
		enableView(false);
		
		seekBarIdle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is a table index: for example, progress 2 stores 300 seconds and shows
				// "5 mins".
				gatewaySlideRunnerParams.startAfterIdleTimeInSecs = getIdlingTimeInSeconds(seekBarIdle.getProgress());
				currIdle.setText(getIdleTimeStringFromSeconds(gatewaySlideRunnerParams.startAfterIdleTimeInSecs));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});
		
		seekBarChange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				gatewaySlideRunnerParams.changeIntervalInSecs = getImageChangeTimeInSeconds(seekBarChange.getProgress());
				currChange.setText(getChangeImageTimeStringFromSeconds(gatewaySlideRunnerParams.changeIntervalInSecs));
			}
			
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
		
		startTimeButton.setOnClickListener(new View.OnClickListener() {
			
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onClick(View v) {
				final View dialogView = View.inflate(activityInstance, R.layout.item_time_picker, null);
				subAlertDialog = new AlertDialog.Builder(activityInstance).create();
				
				TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
				
				// The picker edits this Date object in place, so the parameter object's own Date
				// changes when Set is clicked.
				final Date startTime = gatewaySlideRunnerParams.startTimeOfDay;
				
				(dialogView.findViewById(R.id.time_set)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int min, hour;
						// getCurrentHour and getCurrentMinute are the only getters before API 23;
						// from API 23 on, getHour and getMinute replace them.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							min = timePicker.getCurrentMinute();
							hour = timePicker.getCurrentHour();
						} else {
							min = timePicker.getMinute();
							hour = timePicker.getHour();
						}
						
						// The time of day is kept as milliseconds since midnight: 13:05 gives 785
						// minutes, then 47,100,000 ms, and the label recovers 785 % 60 = 5 as the
						// minute.
						min += hour*60;
						min = min*60*1000;
						startTime.setTime(min);
						gatewaySlideRunnerParams.startTimeOfDay = startTime;
						startTimeButton.setText(getActivityTimeString(hour, min/(60*1000)%60));
						
						dismissSubAlertDialog();
					}
				});
				
				long startTimeInMS = startTime.getTime();
				// Reverses the encoding: 47,100,000 ms gives hour 13 and minute 5, which preset
				// the picker.
				int hour = (int) (startTimeInMS/(60*60*1000));
				int minute = (int) ((startTimeInMS/(60*1000))%60);
				timePicker.setCurrentHour(hour);
				timePicker.setCurrentMinute(minute);

				
				subAlertDialog.setView(dialogView);
				subAlertDialog.show();
			}
		});
		
		endTimeButton.setOnClickListener(new View.OnClickListener() {
			
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onClick(View v) {
				final View dialogView = View.inflate(activityInstance, R.layout.item_time_picker, null);
				subAlertDialog = new AlertDialog.Builder(activityInstance).create();
				
				TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
				
				final Date endTime = gatewaySlideRunnerParams.endTimeOfDay;
				
				(dialogView.findViewById(R.id.time_set)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int min, hour;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							min = timePicker.getCurrentMinute();
							hour = timePicker.getCurrentHour();
						} else {
							min = timePicker.getMinute();
							hour = timePicker.getHour();
						}
						// Uses the same encoding as the start time: minutes since midnight
						// converted to milliseconds.
						min += hour*60;
						min = min*60*1000;
						endTime.setTime(min);
						gatewaySlideRunnerParams.endTimeOfDay = endTime;
						endTimeButton.setText(getActivityTimeString(hour, min/(60*1000)%60));
						
						dismissSubAlertDialog();
					}
				});
				
				long endTimeInMS = endTime.getTime();
				int hour = (int) (endTimeInMS/(60*60*1000));
				int minute = (int) ((endTimeInMS/(60*1000))%60);
				timePicker.setCurrentHour(hour);
				timePicker.setCurrentMinute(minute);

				
				subAlertDialog.setView(dialogView);
				subAlertDialog.show();
			}
		});
		
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A zero in either interval counts as invalid; a warning log record is written and
				// the dialog stays open.
				if (gatewaySlideRunnerParams.changeIntervalInSecs == 0 || gatewaySlideRunnerParams.startAfterIdleTimeInSecs == 0) {
					LogInterface.createLogRecord(activityInstance, "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(), "Evberen Slide Runner Parameters", "Incorrect Parameters", true, false);
					return;
				}
				
				// Local settings are written to preferences and the dashboard's slideRunnerControl
				// is then called; a remote gateway is sent the parameters instead.
				if (uid == 0) {
					activityInstance.preferences.setGatewaySlideRunnerParams(gatewaySlideRunnerParams);
					activityInstance.slideRunnerControl();
				} else {
					activityInstance.sendSlideRunnerParameterToRemoteGateway(uid, gatewaySlideRunnerParams);
				}

				dismissMainAlertDialog();		
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissMainAlertDialog();
			}
		});
		
		
		addSlide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageCustomizationHelper.showPhotoSourceChoiceDialog(activityInstance);
			}
		});
		
		removeSlide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final View deleteDialogView = View.inflate(activityInstance, R.layout.slide_runner_remove_slides, null);
				subAlertDialog = new AlertDialog.Builder(activityInstance).create();
				subAlertDialog.setTitle("Delete Slides ");
				
				NestedGridView slidesGrid = (NestedGridView) deleteDialogView.findViewById(R.id.grid_slide_runner); 
				
				// The grid lists the files currently in the local EvberenSlideRunner folder. Checked
				// entries are deleted when Delete is clicked.
				File[] slideRunnerFiles = CommonUtils.getFilesFromFolder("EvberenSlideRunner");
				// Copies the array into a list for the adapter, which is kept in slAdp so the
				// Delete handler can read its selection.
				List<File> files = new ArrayList<File>();
				
				for (File slideRunnerFile: slideRunnerFiles) {
					files.add(slideRunnerFile);
				}
				
				slAdp = new AdapterSlideRunnerSlides(activityInstance, R.layout.item_image_with_checkbox, files);
				slidesGrid.setAdapter(slAdp);
				
				Button cancel = (Button) deleteDialogView.findViewById(R.id.btn_cancel);
				Button delete = (Button) deleteDialogView.findViewById(R.id.btn_delete);
				
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismissSubAlertDialog();
					}
				});
				
				delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Only the files checked in the grid are deleted, and then the dialog
						// closes.
						List<File> deleteList = slAdp.getSelection();
						
						for (File df: deleteList) {
							df.delete();
						}
						
						dismissSubAlertDialog();
					}
				});
				
				subAlertDialog.setView(deleteDialogView);
				subAlertDialog.show();
			}
		});
		
		mainAlertDialog.setView(dialogView);
		mainAlertDialog.show();
		
		
	}
	
	
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		Bitmap bmp=null;
		String name=null;
		// For a gallery result, the file name is the last segment of the URI path and the bitmap
		// is loaded through the content resolver; a load failure leaves bmp null, so nothing is
		// stored or sent.
		if (requestCode == ImageCustomizationHelper.CRUZ_ACTIVITY_VALUE && resultCode == Activity.RESULT_OK && data!=null && data.getData() != null){
			Uri uri = data.getData();
			name = new File(uri.getPath()).getName();								
			try {
				bmp = MediaStore.Images.Media.getBitmap(activityInstance.getContentResolver(), uri);
			} catch (IOException | SecurityException e) {
				e.printStackTrace();
				Toast.makeText(activityInstance, "Could not load the selected image", Toast.LENGTH_SHORT).show();
			}				
		} else if (requestCode == ImageCustomizationHelper.CAMERA_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
			// For a camera result, the bitmap comes from the "data" extra and the name is img_
			// followed by the current time in the pattern yyyyMMdd-HHmmss.
			bmp = (Bitmap) data.getExtras().get("data");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
			
			Date date = new Date();
			dateFormat.format(date);
			name = "img_"+dateFormat.format(date);
		}
		
		// The local gateway stores the bitmap in the EvberenSlideRunner folder; a remote gateway
		// receives it as JPEG bytes under the same name.
		if (bmp != null) {
			if (uid == 0) {
				CommonUtils.wtiteBitmapToFolder("EvberenSlideRunner", name, bmp);
			} else {
				//Send the image to the Gateway instead of storing it on the local folder.
				byte[] jpeg = CommonUtils.bmp2jpeg(bmp);
				activityInstance.sendSlideImageToRemoteGateway(uid, name, jpeg);
			}
		}
	}
	
	public void onImageRecieved (Bitmap bmp, Uri source) {
		String name = null;
		// The helper flag is cleared first, so it is reset even when no bitmap arrived.
		activityInstance.setImageHelperActive(false);
		if (bmp == null) {
			return;
		}
		
		if (source != null) {
			name = new File(source.getPath()).getName();
		}
		
		// Names always end in .jpg here: a source named photo becomes photo.jpg, and with no
		// source a timestamp name is built.
		if (name == null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
			Date date = new Date();
			dateFormat.format(date);
			name = "img_"+dateFormat.format(date)+".jpg";
		} else if (!name.endsWith(".jpg")) {
			name = name+".jpg";
		}
		
		if (uid == 0) {
			CommonUtils.wtiteBitmapToFolder("EvberenSlideRunner", name, bmp);
		} else {
			//Send the image to the Gateway instead of storing it on the local folder.
			final String name_f = name;
			// JPEG encoding runs on the calling thread; only the send is posted to the UI thread.
			final byte [] jpeg = CommonUtils.bmp2jpeg(bmp);
			activityInstance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activityInstance.sendSlideImageToRemoteGateway(uid, name_f, jpeg);
					System.gc();
				}
			});
		}
		
	}
	
	/*This function is called when we receive an update about the new gateway params 
	 * that are needed to be updated on the local display.
	 * */
	public void updateGatewayParamsInView (final int gid, final Preferences.GatewaySlideRunnerParams gsrp) {
		// Updates for other gateways are ignored. The labels are set before setProgress, which
		// also fires the seek bar listeners and writes the table value for that index back into
		// the parameters.
		if (uid == gid) {
			gatewaySlideRunnerParams = gsrp;
			enableView(true);
			currIdle.setText(getIdleTimeStringFromSeconds(gatewaySlideRunnerParams.startAfterIdleTimeInSecs));
			currChange.setText(getChangeImageTimeStringFromSeconds(gatewaySlideRunnerParams.changeIntervalInSecs));
			seekBarIdle.setProgress(getIdleTimeIndexFromSeconds(gatewaySlideRunnerParams.startAfterIdleTimeInSecs));
			seekBarChange.setProgress(getChangeImageTimeIndexFromSeconds(gatewaySlideRunnerParams.changeIntervalInSecs));
			// Uses the same milliseconds-since-midnight decoding as the time pickers, so
			// 47,100,000 ms shows as 01:05PM.
			long timeInMS = gatewaySlideRunnerParams.startTimeOfDay.getTime();
			int hour = (int) (timeInMS/(60*60*1000));
			int minute = (int) ((timeInMS/(60*1000))%60);
			startTimeButton.setText(getActivityTimeString(hour, minute));
			
			timeInMS = gatewaySlideRunnerParams.endTimeOfDay.getTime();
			hour = (int) (timeInMS/(60*60*1000));
			minute = (int) ((timeInMS/(60*1000))%60);
			endTimeButton.setText(getActivityTimeString(hour, minute));
		}
	}
	
	private void enableView (boolean en) {
		startTimeButton.setEnabled(en);
		endTimeButton.setEnabled(en);
		seekBarIdle.setEnabled(en);
		seekBarChange.setEnabled(en);
		save.setEnabled(en);
		addSlide.setEnabled(en);
		removeSlide.setEnabled(en);
	}
	
	/**
	 * The index must be a valid table position; seek bar progress supplies it.
	 */
	private int getIdlingTimeInSeconds (int index) {
		return idleTimeSeconds[index];
	}
	
	/**
	 * Seconds not found in the table give an empty label.
	 */
	private String getIdleTimeStringFromSeconds (int seconds) {
		int index = getIdleTimeIndexFromSeconds(seconds);
		return (index == -1)?"":idleTimeSecondStrings[index];
	}
	
	private int getImageChangeTimeInSeconds (int index) {
		return changeImageTimeSeconds[index];
	}
	
	private String getChangeImageTimeStringFromSeconds (int seconds) {
		int index = getChangeImageTimeIndexFromSeconds (seconds);			
		return (index == -1)?"":changeImageTimeSecondStrings[index];
	}
	
	/**
	 * Linear search for an exact match; returns -1 when the value is not in the table.
	 */
	private int getIdleTimeIndexFromSeconds (int seconds) {
		int i=0;
		for (int secs: idleTimeSeconds) {
			if (seconds == secs) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	private int getChangeImageTimeIndexFromSeconds (int seconds) {
		int i=0;
		for (int secs: changeImageTimeSeconds) {
			if (seconds == secs) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * Expects a 24-hour hour. Examples: 0:00 gives "Midnight", 12:00 gives "Noon", 13:05 gives
	 * "01:05PM", and 0:15 gives "12:15AM".
	 */
	private String getActivityTimeString (int hour, int min) {
		// (hour + 11) % 12 + 1 maps 0 to 12, 13 to 1 and 12 to 12.
		String hourStr = String.format(Locale.getDefault(), "%02d", (hour + 11) % 12 + 1);
		String minStr = String.format(Locale.getDefault(), "%02d", min);
		String str = "";
		
		// Both hour and min are non-negative, so their sum is zero only at 0:00.
		if (hour+min==0) {
			str = "Midnight";
		} else if (hour==12) {
			if (min==0) {
				str = "Noon";
			} else {
				str = "12:"+minStr+"PM";
			}
		} else {
			// Hour 12 is handled above, so only hours above 12 get PM.
			str = hourStr+":"+minStr+((hour>12)?"PM":"AM");
		}
		
		return str;
	}	
}
