package com.evberen.cruze.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.interfaces.CameraListener;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.model.User;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.ImageCustomizationHelper;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * User will be used to inflate user detail view on activity dashboard
 * and perform user interaction like user add or user update
 */
@SuppressLint("InlinedApi")
public class FragmentUserAdd extends Fragment implements CameraListener {

	// Activity instance to show dialog for image choice
	ActivityDashboard activityInstance;
	ImageButton saveBtn;
	ImageButton addImage;
	User user;
	ILyfDataSource dataSource;
	int userId;
	Uri uri;

	String mUserId;
	String mEmail;
	String mUserName;
	String mPhone;

	EditText userIdView, userName, email, phone;
	EditText devices;
	TextView textDevices;
	DeviceController deviceController;
	ImageView viewImage;
	FrameLayout frameLayout;

	private View.OnClickListener onSaveClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CommonUtils.closeKeyboard(getActivity());
			if (isValidateForSave()) {
				// The id is entered as hex. Locale.ENGLISH keeps the upper-casing independent of
				// the device locale before the conversion to decimal.
				user.setiLyfUserID(CommonUtils.hexTodecimal(userIdView
						.getText().toString().toUpperCase(Locale.ENGLISH)));
				user.setUserName(userName.getText().toString());
				user.setiLyfUserEmail(email.getText().toString());
				user.setiLyfUserPhone(phone.getText().toString());
				// Taking the path from uri keeps a picked image even after a configuration change
				// has replaced user with a fresh instance.
				user.setImagePath(uri == null ? null : uri.toString());
				dataSource.createOrUpdateUser(user);
				getFragmentManager().popBackStack();
				Toast.makeText(getActivity(),
						getString(R.string.iLyfUserSavedString),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	private View.OnClickListener onAddImageClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageCustomizationHelper.showPhotoSourceChoiceDialog(activityInstance);
		}
	};

	/**
	 * Called when the fragment is attached to an activity.
	 *
	 * @param context
	 * Context
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}

	/**
	 * Deprecated in API 23.
	 *
	 * @param activity
     * Activity
     */
	@SuppressWarnings("deprecation")
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// From API 23 onAttach(Context) also runs, so forwarding only below 23 keeps setup to one
		// call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			onAttachToContext(activity);
	}

	/**
	 * Called when the fragment attaches to the context.
	 *
	 * @param context The
	 * context to be attached to.
	 */
	protected void onAttachToContext(Context context) {
		// The host must implement DeviceController and be an ActivityDashboard, or these casts
		// fail.
		deviceController = (DeviceController) context;
		activityInstance = (ActivityDashboard) context;
		dataSource = new ILyfDataSource(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.fragment_user_add,
				container, false);
		initFragment(view, activityInstance.getConfiguration().orientation);
		frameLayout = new FrameLayout(getActivity());
		frameLayout.addView(view);
		return frameLayout;

	}

	private void initFragment(View view, int orientation) {
		// Registers this fragment for image results from the host. After a rotation this runs
		// again and simply registers once more.
		deviceController.setCameraListener(this);
		// Without arguments a blank User is kept and saving adds a new record. With arguments the
		// stored user is loaded, and an id of 0 is treated as no existing user.
		user = new User();
		userIdView = (EditText) view.findViewById(R.id.id);
		userName = (EditText) view.findViewById(R.id.name);
		email = (EditText) view.findViewById(R.id.email);
		phone = (EditText) view.findViewById(R.id.phone);
		devices = (EditText) view.findViewById(R.id.device);
		textDevices = (TextView) view.findViewById(R.id.textDevices);
		saveBtn = (ImageButton) view.findViewById(R.id.save_user);
		viewImage = (ImageView) view.findViewById(R.id.image);
		addImage = (ImageButton) view.findViewById(R.id.add_image);

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (viewImage != null) {
				CommonUtils.blur(getActivity(), R.drawable.new_user, viewImage);
			}
		}

		userIdView.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty text is not recorded, so a cleared field keeps its last non-empty value in
				// the cache. These watchers are attached before the setText calls below, so those
				// calls also update the cache.
				if (s.length() != 0) {
					mUserId = userIdView.getText().toString();
				}
			}

		});
		userName.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() != 0) {
					mUserName = userName.getText().toString();
				}
			}

		});
		email.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() != 0) {
					mEmail = email.getText().toString();
				}
			}

		});
		phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() != 0) {
					mPhone = phone.getText().toString();
				}
			}

		});
		Bundle b = getArguments();
		if (b != null) {
			userId = b.getInt("userId");
			user = dataSource.getUserById(userId);
		}
		if (user != null && user.getiLyfUserID() != 0) {
			// Fields are filled from the stored user only while nothing is cached, so text entered
			// before a rotation survives the re-run of initFragment.
			if (mUserId == null) {
				mUserId = String.format("%x", user.getiLyfUserID()).toUpperCase(
						Locale.ENGLISH);
			}
			if (mUserName == null) {
				mUserName = user.getUserName();
			}
			if (mPhone == null) {
				mPhone = user.getiLyfUserPhone();
			}
			if (mEmail == null) {
				mEmail = user.getiLyfUserEmail();
			}

			devices.setText("");
			// The id of an existing user cannot be edited.
			userIdView.setFocusable(false);

			if (user.getImagePath() != null && !user.getImagePath().isEmpty()) {
				// A stored path is used only if no image has been picked yet, so a newly chosen
				// image outlives a rotation.
				if (uri == null) {
					uri = Uri.parse(user.getImagePath());
				}
			}
		}

		if (mUserId != null)
			userIdView.setText(mUserId);
		if (userName != null)
			userName.setText(mUserName);
		if (phone != null)
			phone.setText(mPhone);
		if (email != null)
			email.setText(mEmail);

		if (viewImage != null && uri != null) {
			try {
				Bitmap bmap = MediaStore.Images.Media.getBitmap(
						getActivity()
						.getContentResolver(), uri);
				if (bmap != null) {
					viewImage.setImageBitmap(bmap);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}

		devices.setVisibility(View.GONE);
		textDevices.setVisibility(View.GONE);
		saveBtn.setOnClickListener(onSaveClicked);
		addImage.setOnClickListener(onAddImageClicked);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Old children go first, so findViewById on the frame, passed to initFragment as
		// getView(), finds only the new layout's views.
		frameLayout.removeAllViews();
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = (LayoutInflater) LayoutInflater
				.from(getActivity());
		View view = getView();
		View v = inflater.inflate(R.layout.fragment_user_add,
				(ViewGroup) view, false);
		frameLayout.addView(v);
		initFragment(view, newConfig.orientation);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1701 delivers a content Uri in the intent data.
		if (requestCode == ImageCustomizationHelper.CRUZ_ACTIVITY_VALUE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					if (data.getData() != null) {
						uri = data.getData();
						user.setImagePath(uri.toString());
						if (viewImage != null) {
							try {
								Bitmap bmap = MediaStore.Images.Media
										.getBitmap(getActivity()
												.getContentResolver(), uri);
								if (bmap != null) {
									// In landscape the picked image is blurred to match the
									// blurred image that initFragment sets.
									if (activityInstance.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
										viewImage
												.setImageBitmap(CommonUtils
														.blurBitmap(
																getActivity(),
																bmap));
									} else {
										viewImage.setImageBitmap(bmap);
									}
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} else if (requestCode == ImageCustomizationHelper.CAMERA_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// Request code 1888 delivers a Bitmap in the "data" extra. It is turned into a
					// Uri so it can be stored as the image path.
					Bitmap image = (Bitmap) data.getExtras().get("data");
					viewImage.setImageBitmap(image);
					uri = CommonUtils.getImageUri(activityInstance, image);
					if (uri != null)
						user.setImagePath(uri.toString());

				}
			}
		}
	}

	private boolean isValidateForSave() {

		if (userIdView.getText().toString().isEmpty()) {
			LogInterface.createLogRecord(
					getActivity(), "User",
					Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR
							.getNumber(),
					getString(R.string.iLyfErrorSubjectInvalidUserIdCodeString),
					getString(R.string.iLyfErrorMessgeInvalidUserIdCodeString),
					true, false);
			return false;
		}
		if (userName.getText().toString().isEmpty()) {
			// An empty name is replaced by Build.DEVICE instead of blocking the save. Only an
			// empty id stops the save, and it is logged as an error.
			userName.setText(Build.DEVICE);
		}
		return true;
	}

	@Override
	public void setImageBitmap(Bitmap bMap, Uri uri) {
		viewImage.setImageBitmap(bMap);
		// Kept so that a save writes this image's Uri as the path.
		this.uri = uri;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters before the controller reference is dropped, so the host stops delivering
		// images to this fragment.
		deviceController.setCameraListener(null);
		userIdView = null;
		userName = null;
		email = null;
		phone = null;
		devices = null;
		textDevices = null;
		saveBtn = null;
		addImage = null;
		viewImage = null;
		user = null;
		uri = null;
		dataSource = null;
		deviceController = null;
	}
}
