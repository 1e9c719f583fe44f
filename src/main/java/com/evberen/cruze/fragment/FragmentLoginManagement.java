/*
 * Lets the user edit the access and manager passwords, choose user or manager mode and toggle
 * automatic access login, then writes all four to Preferences on save and leaves by popping the
 * back stack. Values are read from Preferences into fields, and the widgets are filled from those
 * fields. Text watchers, the mode buttons and the auto-login switch keep the fields in step with
 * edits, so a rebuilt layout can be refilled without losing unsaved changes. The manager password
 * row is visible only in manager mode. The layout sits inside a FrameLayout owned by the fragment
 * so it can be replaced on a configuration change.
 */
package com.evberen.cruze.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;

import java.util.Locale;

public class FragmentLoginManagement extends Fragment {

    Button save;
    Switch accessAuthRequired;
    EditText accessPassword, managerPassword;
    ToggleButton user, manager;
    /**
     * Working copies of the access and manager passwords; they are loaded from Preferences once,
     * updated by the text watchers, and written back into the fields on every initFragment.
     */
    String pswd, mPswd;
    /**
     * The show flags record whether each password is displayed in clear text and are mirrored into
     * the buttons' selected state.
     */
    ImageButton managerPasswordShow,accessPasswordShow; boolean ismPswdShowEnabled, isPswdShowEnabled;
    boolean isManager, isAutoLogin; FrameLayout frameLayout;
    ILyfDataSource dataSource;
    public ActivityDashboard activityInstance;
    private Preferences preferences; LinearLayout layoutManager;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Casts the host to ActivityDashboard, so any other host activity fails here. The SDK check in
     * onAttach(Activity) keeps this to one run per attach.
     */
    protected void onAttachToContext(Context activity)
    {
        dataSource = new ILyfDataSource(getActivity());
        activityInstance = (ActivityDashboard)activity;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_login_management, container, false);

        initFragment(view, activityInstance.getConfiguration().orientation, false);
        frameLayout = new FrameLayout(getActivity());
        frameLayout.addView(view);
        return  frameLayout;
    }

    /**
     * Binds the widgets, fills them from the fields and attaches listeners. When
     * isOrientationChanged is false, the fields are first reloaded from Preferences; when it is
     * true, the values in memory, including unsaved edits, are kept.
     */
    private void initFragment(View view, int orientation, boolean isOrientationChanged) {
        preferences = Preferences.getPreferencesInstance(getActivity());
        user = (ToggleButton)view.findViewById(R.id.user);

        manager = (ToggleButton)view.findViewById(R.id.manager);

        save = (Button)view.findViewById(R.id.btn_save_login_setting);

       accessAuthRequired = (Switch)view.findViewById(R.id.switch_auto_access_login);

        accessPassword = (EditText)view.findViewById(R.id.edit_login_access_password);

        managerPassword = (EditText)view.findViewById(R.id.edit_login_manager_password);

        managerPasswordShow = (ImageButton) view.findViewById(R.id.mgr_password_show);

        accessPasswordShow = (ImageButton) view.findViewById(R.id.acc_password_show);

        layoutManager = (LinearLayout)view.findViewById(R.id.layout_manager);

        TextView userid = (TextView)view.findViewById(R.id.user_id);

        // Shows the current user id in upper-case hexadecimal; for example, 255 is shown as FF.
        userid.setText(String.format("%x",ActivityDashboard.currentUserId).toUpperCase(Locale.getDefault()));

        preferences = Preferences.getPreferencesInstance(getActivity());

        if (!isOrientationChanged) {
            isAutoLogin = preferences.getAutomaticAccessLogin(getActivity());
            // Manager mode applies only when the stored app mode equals "manager"; any other value
            // means user mode.
            isManager = preferences.getAppMode(getActivity()).equals("manager");
            pswd = preferences.getUserPassword(getActivity());
            mPswd = preferences.getManagerPassword(getActivity());
        }
        accessAuthRequired.setChecked(isAutoLogin);
        accessPassword.setText(pswd);
        managerPassword.setText(mPswd);
        // Restores the selected state first, because displayPasswordShowButton below reads it to
        // choose the masking.
        managerPasswordShow.setSelected(ismPswdShowEnabled);
        accessPasswordShow.setSelected(isPswdShowEnabled);
        ImageView image = (ImageView)view.findViewById(R.id.image);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && image != null)
            CommonUtils.blur(getActivity(), R.drawable.login, image);

        if (isManager) {
            setManagerModeButtons();
            layoutManager.setVisibility(View.VISIBLE);
        } else {
            setUserModeButtons();
            layoutManager.setVisibility(View.GONE);
        }

        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks a blank access password first. A blank manager password counts only while
                // the manager row is visible. Either case creates an error log record through
                // LogInterface and saves nothing.
                if (accessPassword.getText().toString().isEmpty()) {
                    LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
                            getString(R.string.iLyfErrorSubjectInvalidAccessCodeString), getString(R.string.iLyfErrorMessageBlankAccessCodeString),true, false);

                } else if (layoutManager.getVisibility() == View.VISIBLE && managerPassword.getText().toString().isEmpty()) {
                    LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
                            getString(R.string.iLyfErrorSubjectInvalidManagerCodeString), getString(R.string.iLyfErrorMessageBlankManagerCodeString), true, false);

                } else {
                    // Saves the current field text rather than the cached copies, and the manager
                    // field is written in either mode. The mode comes from the user toggle:
                    // checked gives "user" and unchecked gives "manager".
                    preferences.setUserPassword(getActivity(), accessPassword.getText().toString());
                    preferences.setManagerPassword(getActivity(), managerPassword.getText().toString());
                    preferences.setAppMode(getActivity(), user.isChecked() ? "user" : "manager");
                    preferences.setAutomaticAccessLogin(getActivity(), accessAuthRequired.isChecked());
                    // Leaves the screen by popping the back stack, then shows the saved-settings
                    // toast.
                    getFragmentManager().popBackStack();
                    Toast.makeText(getActivity(), getString(R.string.iLyfSettingsSavedString), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The two mode buttons act as a radio pair. Each click sets the checked state and colours
        // of both toggles, shows or hides the manager row, and updates isManager for a later
        // rebuild.
        user.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setUserModeButtons();
                layoutManager.setVisibility(View.GONE);
                isManager = false;
            }
        });

        manager.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setManagerModeButtons();
                layoutManager.setVisibility(View.VISIBLE);
                isManager = true;
            }
        });

        accessPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit reveals the save button. The cached copy changes only for non-empty
                // text, so deleting every character keeps the previous password in pswd for a
                // rebuild.
                save.setVisibility(View.VISIBLE);
                if (s.length() != 0) {
                    pswd = accessPassword.getText().toString();
                }
            }
        });

        managerPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the access password watcher, applied to mPswd.
                save.setVisibility(View.VISIBLE);
                if (s.length() != 0) {
                    mPswd = managerPassword.getText().toString();
                }
            }
        });

        // Applies masking once at build time from the restored selected state.
        displayPasswordShowButton(managerPasswordShow, managerPassword);
        displayPasswordShowButton(accessPasswordShow, accessPassword);

        managerPasswordShow.setOnClickListener(onManagerPasswordShowClicked);
        accessPasswordShow.setOnClickListener(onAccessPasswordShowClicked);
        accessAuthRequired.setOnClickListener(onAutoLoginClicked);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Empties the wrapper and adds a freshly inflated layout, then runs initFragment with
        // isOrientationChanged true so the in-memory values are reused instead of being reloaded
        // from Preferences.
        frameLayout.removeAllViews();
        super.onConfigurationChanged(newConfig);

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View container = getView();

        frameLayout.addView(inflater.inflate(R.layout.activity_login_management, (ViewGroup)container, false));

        initFragment(container, newConfig.orientation, true);
    }

    /**
     * Selected means the password is shown. An unselected button masks the text and shows the show
     * icon; a selected one removes the masking and shows the hide icon.
     */
    private void displayPasswordShowButton(ImageButton button, EditText editText)
    {
        if (!button.isSelected()) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            button.setImageResource(R.drawable.password_show);
        } else {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            button.setImageResource(R.drawable.password_hide);
        }
    }

    private View.OnClickListener onAutoLoginClicked =
            new View.OnClickListener() {
                @SuppressLint("InlinedApi")
                @Override
                public void onClick(View v) {
                    // Caches the switch state so it survives a rebuild; the preference itself is
                    // written only on save.
                    isAutoLogin = accessAuthRequired.isChecked();
                }
            };

    private View.OnClickListener onManagerPasswordShowClicked =
            new View.OnClickListener() {
                @SuppressLint("InlinedApi")
                @Override
                public void onClick(View v) {
                    // Toggles the flag, copies it into the button's selected state, then reapplies
                    // masking, which reads that selected state.
                    ismPswdShowEnabled = !ismPswdShowEnabled;
                    managerPasswordShow.setSelected(ismPswdShowEnabled);
                    displayPasswordShowButton(managerPasswordShow, managerPassword);
                }
            };

    private View.OnClickListener onAccessPasswordShowClicked =
            new View.OnClickListener() {
                @SuppressLint("InlinedApi")
                @Override
                public void onClick(View v) {
                    isPswdShowEnabled = !isPswdShowEnabled;
                    accessPasswordShow.setSelected(isPswdShowEnabled);
                    displayPasswordShowButton(accessPasswordShow,accessPassword);
                }
            };

    /**
     * Checks user, unchecks manager, and colours the active button blue and the other gray.
     */
    private void setUserModeButtons()
    {
        user.setChecked(true); user.setTextColor(Color.BLUE);
        manager.setChecked(false); manager.setTextColor(Color.GRAY);
    }

    private void setManagerModeButtons()
    {
        user.setChecked(false); manager.setTextColor(Color.BLUE);
        user.setTextColor(Color.GRAY); manager.setChecked(true);
    }

    @Override
    public void onDestroy() {
        // Drops the widget, data source and preference references once the fragment is destroyed.
        super.onDestroy();
        save = null;
        user = null;
        manager = null;
        accessAuthRequired = null;
        accessPassword = null;
        managerPassword = null;
        layoutManager = null;
        dataSource = null;
        preferences = null;
    }
}
