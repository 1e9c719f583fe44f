package com.evberen.cruze.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evberen.cruze.R;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;

/**
 * First-run screen. When setup data already exists it routes straight on, otherwise it collects
 * the app mode and the access codes.
 */
public class ActivityInstallSetup extends AppCompatActivity {

	ToggleButton userBtn, managerBtn;
	EditText userPass, managerPass,	userPassReenter, managerPassReenter;
	LinearLayout layoutManager, layoutbase;
	Preferences	preferences;
	final String DEFAULT_USER_PASSWORD = "brightway";
	final String DEFAULT_MANAGER_PASSWORD = "cruze123";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The layout is inflated before routing, so it is set even when the activity redirects and
		// finishes at once.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_setup);

		preferences = Preferences.getPreferencesInstance(this);
		String passwordeManager = preferences.getManagerPassword(this);
		String passwordeUser = preferences.getUserPassword(this);
		boolean isSetupCompleted = preferences.isSetupCompleted(this);
		boolean autoLogin = preferences.getAutomaticAccessLogin(this);

		// if any of the passwords is not saved but the setup is complete then go for password enter activity
		if ((passwordeManager.isEmpty() || passwordeUser.isEmpty()) && isSetupCompleted) {
			// This check comes before autoLogin, so a missing stored code sends the user to
			// password entry even when automatic login is on.
			Intent intent = new Intent(this, ActivityPasswordEnter.class);
			startActivity(intent);
			finish();
		}

		// if automatic login is enabled then go for dashboard activity
		else if (autoLogin) {
			Intent intent = new Intent(this, ActivityDashboard.class);
			startActivity(intent);
			finish();
		}

		// if the setup is complete and automatic login field is disabled then go for password enter activity
		else if (isSetupCompleted) {
			Intent intent = new Intent(this, ActivityPasswordEnter.class);
			startActivity(intent);
			finish();
		}

		else {

			// Views and listeners are only set up in this branch. In the redirect branches the
			// view fields stay null.
			Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
			setSupportActionBar(toolbar);

			userPass = (EditText) findViewById(R.id.user_pass);
			managerPass = (EditText) findViewById(R.id.manager_pass);
			userPassReenter = (EditText) findViewById(R.id.user_pass_re_enter);
			managerPassReenter = (EditText) findViewById(R.id.manager_pass_re_enter);
			userBtn = (ToggleButton) findViewById(R.id.btn_user);
			managerBtn = (ToggleButton) findViewById(R.id.btn_manager);
			layoutManager = (LinearLayout) findViewById(R.id.layout_manager_mode);
			layoutbase = (LinearLayout) findViewById(R.id.layout_base);

			// by default the radio button will be in manager mode so set the manager buttons
			setManagerModeButtons();

			// by default auto login for user mode is ON
			preferences.setAutomaticAccessLogin(this, true);

			// Both entry and re-entry fields are prefilled with the same text, so Next passes
			// validation without any typing.
			userPass.setText(DEFAULT_USER_PASSWORD);
			userPassReenter.setText(DEFAULT_USER_PASSWORD);
			managerPass.setText(DEFAULT_MANAGER_PASSWORD);
			managerPassReenter.setText(DEFAULT_MANAGER_PASSWORD);

			layoutbase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.closeKeyboard(ActivityInstallSetup.this);
				}
			});

			userBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setUserModeButtons();
					// Hiding the manager layout is what makes isValidated skip the manager-code
					// checks. Validation reads this visibility, not the toggle state.
					layoutManager.setVisibility(View.GONE);
				}
			});

			managerBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setManagerModeButtons();
					layoutManager.setVisibility(View.VISIBLE);
				}
			});

			TextView nextBtn = (TextView) findViewById(R.id.next);
			nextBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isValidated()) {
						// save the mode
						preferences.setAppMode(ActivityInstallSetup.this, userBtn.isChecked() ? "user" : "manager");
						// save the passwords
						preferences.setManagerPassword(ActivityInstallSetup.this, managerPass.getText().toString());
						// In user mode the hidden manager field still holds its prefilled or
						// edited text, and that value is saved as the manager password.
						preferences.setUserPassword(ActivityInstallSetup.this, userPass.getText().toString());
						// mark the setup is complete in shared preference
						preferences.setSetupCompleted(ActivityInstallSetup.this, true);
						// set install time configuration
						setInstallTimeConfiguration();

						// Clearing the task means back does not return to setup. The
						// discoverDevice extra is set only on this first-run path.
						Intent intent = new Intent(ActivityInstallSetup.this, ActivityDashboard.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("discoverDevice", true);
						startActivity(intent);
						finish();
					}
				}
			});
		}
	}

	/**
	 * This method sets the defaults which need to be set for first time installation
	 */
	private void setInstallTimeConfiguration() {
		// update default configuration settings
		preferences.setFactoryDefaults(ActivityInstallSetup.this);
	}

	/**
	 * This method performs validation
	 */
	private boolean isValidated() {
		// Checks run in a fixed order and stop at the first failure, so only one error record is
		// created per tap. A blank code is reported before a mismatch.
		if (userPass.getText().toString().isEmpty()) {
			LogInterface.createLogRecord(
					ActivityInstallSetup.this,
					"User",
					Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
					getString(R.string.iLyfErrorSubjectInvalidAccessCodeString),
					getString(R.string.iLyfErrorMessageBlankAccessCodeString),
					true,
					false);
			return false;
		}
		// Manager checks apply only while the manager layout is visible, that is, after the
		// manager toggle was tapped or at first show.
		if (layoutManager.getVisibility() == View.VISIBLE) {
			if (managerPass.getText().toString().isEmpty()) {
				LogInterface.createLogRecord(
						ActivityInstallSetup.this,
						"User",
						Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
						getString(R.string.iLyfErrorSubjectInvalidManagerCodeString),
						getString(R.string.iLyfErrorMessageBlankManagerCodeString),
						true,
						false);
				return false;
			}
		}
		// Exact string comparison, so case and surrounding spaces must match between the two
		// fields.
		if (!userPass.getText().toString().equals(userPassReenter.getText().toString())) {
			LogInterface.createLogRecord(
					ActivityInstallSetup.this,
					"User",
					Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
					getString(R.string.iLyfErrorSubjectInvalidAccessCodeString),
					getString(R.string.iLyfErrorMessageIncorrectAccessCodeString),
					true,
					false);

			return false;
		}
		if (layoutManager.getVisibility() == View.VISIBLE) {
			if (!managerPass.getText().toString().equals(managerPassReenter.getText().toString())) {
				LogInterface.createLogRecord(
						ActivityInstallSetup.this,
						"User",
						Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
						getString(R.string.iLyfErrorSubjectInvalidManagerCodeString),
						getString(R.string.iLyfErrorMessageIncorrectManagerCodeString),
						true,
						false);

				return false;
			}
		}
		return true;
	}

	/**
	 * This method sets the View for user mode
	 */
	private void setUserModeButtons() {
		// The Next handler saves the mode from userBtn.isChecked(), so the two toggles must always
		// be left in opposite states.
		userBtn.setChecked(true);
		userBtn.setTextColor(Color.BLUE);
		managerBtn.setChecked(false);
		managerBtn.setTextColor(Color.GRAY);
	}

	/**
	 * This method sets the View for manager mode
	 */
	private void setManagerModeButtons() {
		// Mirror of setUserModeButtons: exactly one toggle checked, with the checked one in blue.
		userBtn.setChecked(false);
		managerBtn.setTextColor(Color.BLUE);
		userBtn.setTextColor(Color.GRAY);
		managerBtn.setChecked(true);
	}

	@Override
	public void onDestroy() {
		managerBtn = null;
		userBtn = null;
		userPass = null;
		userPassReenter = null;
		managerPass = null;
		managerPassReenter = null;
		layoutManager = null;
		layoutbase = null;
		preferences = null;
		toolbar = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * onCreate uses a local Toolbar, so this field is never assigned and is only cleared in
	 * onDestroy.
	 */
	Toolbar toolbar;
}
