package com.evberen.cruze.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;

/**
 * Login screen. It checks the entered access code against the stored user password unless
 * automatic login is on.
 */
public class ActivityPasswordEnter extends AppCompatActivity {

	EditText userPass;
	LinearLayout layoutbase, layoutAccess;
	String appMode;
	private Toolbar toolbar;
	private Preferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_password_enter);

		/*
		 * Setting Toolbar
		 */
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		userPass = (EditText) findViewById(R.id.user_pass);
		layoutbase = (LinearLayout) findViewById(R.id.layout_base);
		layoutAccess = (LinearLayout) findViewById(R.id.layout_user);

		preferences = Preferences.getPreferencesInstance(ActivityPasswordEnter.this);
		appMode = preferences.getAppMode(ActivityPasswordEnter.this);

		// If automatic login is enabled then go to dashboard activity
		if (preferences.getAutomaticAccessLogin(ActivityPasswordEnter.this)) {
			// finish() does not end onCreate. The listener setup below still runs, so the views it
			// uses must be found before this point.
			layoutAccess.setVisibility(View.GONE);
			Intent intent = new Intent(ActivityPasswordEnter.this,ActivityDashboard.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}

		layoutbase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.closeKeyboard(ActivityPasswordEnter.this);
			}
		});

		TextView nextBtn = (TextView) findViewById(R.id.next);
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isValidated()) {
					Intent intent = new Intent(ActivityPasswordEnter.this, ActivityDashboard.class);
					// Clearing the task means back from the dashboard leaves the app instead of
					// returning to this screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			}
		});

	}

	/**
	 * This method performs validation
	 */
	private boolean isValidated() {

		// With automatic login on, any input, including blank, passes.
		if (!preferences.getAutomaticAccessLogin(ActivityPasswordEnter.this)) {

			// A blank entry is rejected first. After that, a blank stored password accepts any
			// entry; otherwise the match must be exact.
			if (userPass.getText().toString().isEmpty()) {
				LogInterface.createLogRecord(
						ActivityPasswordEnter.this,
						"User",
						Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
						getString(R.string.iLyfErrorSubjectIncorrectAccessCodeString),
						getString(R.string.iLyfErrorMessageBlankAccessCodeString),
						true,
						false);

				return false;
			}
			else if (!preferences.getUserPassword(ActivityPasswordEnter.this).isEmpty()
							&& !userPass.getText().toString().equals(
								preferences.getUserPassword(ActivityPasswordEnter.this))) {
				LogInterface.createLogRecord(
						ActivityPasswordEnter.this,
						"User",
						Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
						getString(R.string.iLyfErrorSubjectIncorrectAccessCodeString),
						getString(R.string.iLyfErrorMessageIncorrectAccessCodeString),
						true,
						false);

				return false;
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		userPass = null;
		layoutbase = null;
		layoutAccess = null;
		appMode = null;
		toolbar = null;
		preferences = null;
		System.gc();
		super.onDestroy();
	}
}
