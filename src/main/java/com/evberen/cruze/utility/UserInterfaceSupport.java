/*
 * Static helpers that style dashboard widgets: they enable or dim buttons, colour a row of
 * component labels, show rotated JPEG frames from the live camera feed, and show or hide the
 * live-feed toggle based on the activity's connection flags.
 */
package com.evberen.cruze.utility;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;

import java.util.List;

public class UserInterfaceSupport {

	/**
	 * Disabled buttons stay visible at half opacity; ImageButton is not a Button subclass, so each
	 * type has its own pair of overloads.
	 */
	public static void setDisabledView(Button v) {
		v.setVisibility(View.VISIBLE);
		v.setAlpha(0.5f);
		v.setEnabled(false);
	}

	public static void setEnabledView(Button v) {
		v.setVisibility(View.VISIBLE);
		v.setAlpha(1.0f);
		v.setEnabled(true);
	}

	public static void setDisabledView(ImageButton v) {
		v.setVisibility(View.VISIBLE);
		v.setAlpha(0.5f);
		v.setEnabled(false);
	}

	public static void setEnabledView(ImageButton v) {
		v.setVisibility(View.VISIBLE);
		v.setAlpha(1.0f);
		v.setEnabled(true);
	}

	/**
	 * numComps picks the scheme: 1 or less colours entry 0, 2 colours entries 0 and 1, and
	 * anything larger colours entries 0 to 3. comps needs at least one entry even when numComps is
	 * 0.
	 */
	public static void setCompColours(List<TextView> comps, int numComps) {
		if (numComps <= 1) {
			comps.get(0).setBackgroundColor(
					Color.BLACK);
		} else if (numComps <= 2) {
			comps.get(0).setBackgroundColor(
					Color.BLACK);
			comps.get(1).setBackgroundColor(
					Color.BLUE);
		} else {

			comps.get(0).setBackgroundColor(
					Color.BLUE);
			comps.get(1).setBackgroundColor(
					-11773158);
			comps.get(2).setBackgroundColor(
					-5658199);
			comps.get(3).setBackgroundColor(
					-23296);
		}
	}

	public static void updateLiveFeedImage(byte[] jpegByteArray,
			ImageView image, int iLyfCameraTranspose) {
		Bitmap bmp;
		int rotation;
		bmp = BitmapFactory.decodeByteArray(jpegByteArray, 0,
				jpegByteArray.length);

		// Landscape frames are turned 180 degrees; every other value turns them 270.
		if (iLyfCameraTranspose == Configuration.ORIENTATION_LANDSCAPE) {
			rotation = 180;
		} else {
			rotation = 270;
		}
		image.setImageBitmap(CommonUtils.bmpRotate(bmp, rotation));
	}

	/**
	 * Hidden by default and shown only when all four flags hold; the icon shows stop while the
	 * feed is live and start otherwise.
	 */
	public static void setLiveFeedIcon(ActivityDashboard activityInstance, ImageButton liveFeed) {
		liveFeed.setVisibility(View.GONE);
		if (activityInstance.isStraimingGatewayAvailable
				&& !activityInstance.preferences.isGatewayModeStatic(activityInstance)
				&&activityInstance. isRemoteConnected && activityInstance.isWifior3GEnaled) {
			liveFeed.setVisibility(View.VISIBLE);
			if (activityInstance.isFeedLive) {
				liveFeed.setBackgroundResource(R.drawable.rule_stop);

			} else {
				liveFeed.setBackgroundResource(R.drawable.rule_start);

			}

		}
	}

}
