/*
 * Edits one profile for one device. initFragment loads the device named by the "deviceHash"
 * argument. It then either loads the profile named by "profileId", with its components and
 * per-component settings, or builds a new profile from the device's current component settings,
 * and shows it through AdapterProfileDetail. The profile sits alone at index 0 of the profiles
 * list, and saving, image picking and the camera callback all reach it there. Save writes the
 * profile, then its components, then their settings, links the device to the profile if it had
 * none, and pops the back stack. An orientation change re-inflates the layout inside a wrapping
 * FrameLayout and runs initFragment again.
 */
package com.evberen.cruze.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterProfileDetail;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.interfaces.CameraListener;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.ProfileComponentSettings;
import com.evberen.cruze.model.ProfileSetting;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.ImageCustomizationHelper;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FragmentProfileDetail extends Fragment implements CameraListener {
    public static final String TAG = "ActivityDashboard";
    /**
     * Set in onAttachToContext by casting the attaching context, so the host must implement
     * DeviceController and be an ActivityDashboard or the cast throws ClassCastException; all
     * three are nulled in onDestroy.
     */
    public DeviceController controller;
    public ILyfDataSource dataSource;
    public ActivityDashboard activityInstance;
    Device device;
    /**
     * Last picked image URI, written by onActivityResult and setImageBitmap; its string form is
     * what ends up in the profile's image path.
     */
    Uri uri;
    /**
     * Wrapper returned from onCreateView; onConfigurationChanged swaps its only child, so the
     * fragment's root view never changes.
     */
    FrameLayout frameLayout;
    private EditText name;
    private ListView listView;
    private AdapterProfileDetail adp;
    /**
     * Holds exactly one profile once initFragment has read arguments, otherwise stays empty; every
     * get(0) below depends on that profile being present.
     */
    private List<Profile> profiles;
    private ImageButton profile_save, profile_change_image;
    private ImageView profile_image;
    /**
     * Saves in a fixed order: profile row, then component rows, then setting rows. Settings are
     * keyed by component ids that exist only after the component rows are written.
     */
    private View.OnClickListener onSaveClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //hide keyboard
            CommonUtils.closeKeyboard(getActivity());
            if (isValidateForSave()) {
                Profile profile = profiles.get(0);
                profile.setProfileName(name.getText().toString());
                dataSource.createProfileOrUpdateIfAlreadyThere(profile);
                dataSource.getProfileComponentsByProfileId(profile.getProfileId());
                List<ProfileComponent> profileComponents = profile.getComponents();
                for (ProfileComponent pc : profileComponents) {
                    // The stored row is fetched by the in-memory component's id; an id match means
                    // the row exists and is updated, and any other result inserts the component.
                    ProfileComponent ds_comp = dataSource.getProfileComponentByProfileComponentId(pc.
                            getProfileComponentId());
                    if (ds_comp.getProfileComponentId() == pc.getProfileComponentId()) {
                        dataSource.updateProfileComponent(pc);
                    } else {
                        dataSource.createProfileComponent(pc);
                    }
                }
                // Re-read after the inserts so every component in this list carries its database
                // id, which the setting rows below are attached to.
                List<ProfileComponent> datasource_profileComponents = dataSource.getProfileComponentsByProfileId
                        (profile.getProfileId());
                List<ProfileComponentSettings> pcsl = profile.getProfileSettings();
                for (ProfileComponentSettings pcs : pcsl) {
                    List<ProfileSetting> psl = pcs.getProfileComponentsSettings();
                    // Uses the component number as an index into the stored list, so numbers must
                    // line up with positions; for example, component number 2 resolves to the
                    // third stored component.
                    int profileComponentId = datasource_profileComponents.get(pcs.getComponentNumber()).
                            getProfileComponentId();
                    List<ProfileSetting> compSettingList = dataSource.
                            getProfileComponentSettingsByProfileComponentId(profileComponentId);
                    // Matches in-memory settings to stored ones by settings type, first match
                    // wins. Copying the stored id onto the in-memory setting makes the update hit
                    // that existing row instead of adding a duplicate.
                    for (ProfileSetting ps : psl) {
                        boolean inDatabase = false;
                        for (ProfileSetting dprofSetting : compSettingList) {
                            if (dprofSetting.getiLyfProtocolSettingsType() == ps.getiLyfProtocolSettingsType()) {
                                ps.setId(dprofSetting.getId());
                                inDatabase = true;
                                break;
                            }
                        }
                        if (inDatabase) {
                            dataSource.updateProfileComponentSetting(ps);
                        } else {
                            dataSource.createProfileComponentSetting(ps);
                        }
                    }
                }
                //associate device to profile, as saved profile will be used in future with
                //same device.
                if (device.getProfileID() == -1) { //device has no associated profile. lets add one..
                    device.setProfileID(profile.getProfileId());
                    dataSource.saveOrUpdate(device);
                }
                // popBackStack only schedules the transaction, so the fragment is still attached
                // and getString below still has a context.
                getFragmentManager().popBackStack();
                Toast.makeText(getActivity(), getString(R.string.iLyfProfileSavedString), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * The photo source dialog is shown on the host activity; initFragment registers this fragment
     * as the controller's camera listener, so a picked image can arrive through setImageBitmap.
     */
    private View.OnClickListener onAddImageClicked = new View.OnClickListener() {
        @SuppressLint("InlinedApi")
        @Override
        public void onClick(View v) {
            ImageCustomizationHelper.showPhotoSourceChoiceDialog(activityInstance);
        }
    };

    /**
     * On API 23 and above the framework calls this overload, and the platform Fragment also
     * forwards it to onAttach(Activity). The SDK check there keeps onAttachToContext from running
     * twice.
     */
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
     * getActivity() is already set here because the super.onAttach call has run; the data source
     * is created once per attach.
     */
    protected void onAttachToContext(Context activity) {
        controller = (DeviceController) activity;
        dataSource = new ILyfDataSource(getActivity());
        activityInstance = (ActivityDashboard) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_profile_detail, container, false);
        initFragment(view, activityInstance.getConfiguration().orientation);
        //As part of the orientation change we need to wrap the view in a empty framelayout, so that it can be 
        //replaced again
        frameLayout = new FrameLayout(getActivity());
        //make sure you add view to empty frame layout ie., no need to cast it to view group
        frameLayout.addView(view);
        return frameLayout;
    }

    /**
     * Rebuilds everything from scratch, including a fresh profiles list and adapter, so each call
     * reloads the profile from the arguments and the database. A missing bundle leaves profiles
     * empty and device null.
     */
    private void initFragment(View view, int orientation) {
        controller.setCameraListener(this);
        profiles = new ArrayList<Profile>();
        name = (EditText) view.findViewById(R.id.profile_name);
        listView = (ListView) view.findViewById(R.id.list_profile);
        profile_image = (ImageView) view.findViewById(R.id.image);
        profile_save = (ImageButton) view.findViewById(R.id.profile_save);
        profile_change_image = (ImageButton) view.findViewById(R.id.profile_add_image);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 for an absent key; a profileId of -1 selects the new-profile branch
            // below.
            int deviceHash = bundle.getInt("deviceHash");
            int profileId = bundle.getInt("profileId");
            device = dataSource.getDeviceByUUIdHash(deviceHash);
            device.setDeviceComponents(dataSource.getComponentsByDeviceId(deviceHash));
            Profile profile;
            if (profileId != -1) {
                profile = dataSource.getProfileById(profileId);
                profile.setComponents(dataSource.getProfileComponentsByProfileId(profileId));
                // profComps.get(0) requires the stored profile to have at least one component,
                // otherwise it throws IndexOutOfBoundsException.
                List<ProfileComponent> profComps = dataSource.getProfileComponentsByProfileId(profileId);
                List<ProfileSetting> firstCompSettignsList = dataSource.
                        getProfileComponentSettingsByProfileComponentId(profComps.get(0). //get 1st component settings
                                getProfileComponentId());
                // Only the first component is checked. If it has no stored settings, settings for
                // every component are rebuilt from the device's current values.
                if (firstCompSettignsList == null || firstCompSettignsList.size() == 0) { //check its empty - empty does not mean NULL
                    profile.createProfileSettings(getCurrDeviceComponentSettings(device.getDeviceHash()));
                } else { //profile settings already available.. follow the pre-existing one
                    // Wraps each stored component's settings together with its component number,
                    // the same number the save path later uses as a list index.
                    ArrayList<ProfileComponentSettings> databaseCompProfSettings = new
                            ArrayList<ProfileComponentSettings>(profComps.size());
                    for (ProfileComponent profComponent : profComps) {
                        ProfileComponentSettings pc = new ProfileComponentSettings();
                        pc.setComponentNumber(profComponent.getNumber());
                        List<ProfileSetting> ps = dataSource.getProfileComponentSettingsByProfileComponentId
                                (profComponent.getProfileComponentId());
                        pc.setProfileComponentsSettings(ps);
                        databaseCompProfSettings.add(pc);
                    }
                    profile.setProfileSettings(databaseCompProfSettings);
                }
                // The name and image are applied only when a stored name exists; a profile with a
                // null name keeps the layout defaults.
                if (profile.getProfileName() != null) {
                    name.setText(profile.getProfileName());
                    if (profile.getImagePath() != null && !profile.getImagePath().isEmpty()) {
                        Uri uri = Uri.parse(profile.getImagePath());
                        Bitmap bitmap = null;
                        try {
                            // Any load failure is printed and leaves bitmap null, so the image
                            // view keeps its current background.
                            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null && profile_image != null) {
                            profile_image.setBackground(new BitmapDrawable(activityInstance.getResources(), bitmap));
                        }
                    } else if (profile_image != null) {
                        // The placeholder is blurred in landscape and set plainly in portrait.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            CommonUtils.blur(getActivity(), R.drawable.unknown_profile, profile_image);
                        } else {
                            profile_image.setBackgroundResource(R.drawable.unknown_profile);
                        }
                    }
                }
            } else {
                // The new profile is built from the device and its current component settings,
                // with a default name in the text field.
                name.setText("unknown profile");
                profile = new Profile();
                profile.createProfile(device, getCurrDeviceComponentSettings(deviceHash));
            }
            profiles.add(profile);
        }
        // The adapter shares the profiles list and device, so its rows edit the same profile
        // object that save and the image callbacks read.
        adp = new AdapterProfileDetail(getActivity(), R.layout.item_profile_device, profiles,
                this, device);
        listView.setAdapter(adp);
        profile_save.setOnClickListener(onSaveClicked);
        profile_change_image.setOnClickListener(onAddImageClicked);
    }

    /**
     * Empties the wrapper before inflating the layout for the new orientation. getView() is the
     * wrapper, so findViewById in initFragment finds the newly added child.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //make sure to empty the framelayout which is holding the old view
        frameLayout.removeAllViews();
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View container = getView();
        //now inflate the view based on the orientation
        frameLayout.addView(inflater.inflate(R.layout.fragment_profile_detail,
                (ViewGroup) container, false));
        initFragment(container, newConfig.orientation);
    }

    /**
     * Builds one ProtocolComponentSetting per device component, keyed by component number. Each
     * uses the component's stored settings, or, when none are stored, fresh settings with types 0
     * to n-1, where n is the number of the named enum constant; if n were 4, types 0, 1, 2 and 3
     * would be created.
     */
    public List<ProtocolComponentSetting> getCurrDeviceComponentSettings(int deviceHash) {
        List<ProtocolComponentSetting> currDevCompSettings = new ArrayList<ProtocolComponentSetting>();
        List<Component> components = dataSource.getComponentsByDeviceId(deviceHash);
        for (Component c : components) {
            ProtocolComponentSetting pcs = new ProtocolComponentSetting();
            List<ProtocolSetting> psl = dataSource.getComponentSettingsByComponentId(c.getId());
            if (psl == null || psl.size() == 0) {
                psl = new ArrayList<ProtocolSetting>();
                int max = DeviceInfoProtocolCodesSwitch.
                        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_MIN_INTENSITY.getNumber();
                for (int i = 0; i < max; i++) {
                    ProtocolSetting ps = new ProtocolSetting();
                    ps.setDeviceId(deviceHash);
                    ps.setComponentId(c.getId());
                    ps.setiLyfProtocolSettingsType(i);
                    psl.add(ps);
                }
            }
            pcs.setComponentNumber(c.getNumber());
            pcs.setProtocolComponentsSettings(psl);
            currDevCompSettings.add(pcs);
        }
        return currDevCompSettings;
    }

    /**
     * Unregisters the camera listener and drops references; callbacks that arrive after this would
     * find these fields null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.setCameraListener(null);
        controller = null;
        profiles = null;
        activityInstance = null;
        dataSource = null;
        listView = null;
        adp = null;
    }

    /**
     * Returns false and writes a warning log record when the name field is empty. A name made only
     * of spaces passes because the text is not trimmed.
     */
    private boolean isValidateForSave() {
        boolean ret = false;
        if (name.getText().toString().isEmpty()) {
            LogInterface.createLogRecord(getActivity(), "User",
                    Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(),
                    getString(R.string.iLyfWarningSubjectProfileNameBlankString),
                    getString(R.string.iLyfWarningMessageProfileNameBlankString),
                    true, false);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Handles two results. A gallery pick stores its URI on the profile before the bitmap is
     * loaded, so the path is kept even if loading fails. A camera capture reads the bitmap from
     * the "data" extra and stores a URI made from it, but only when that URI is non-null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ImageCustomizationHelper.CRUZ_ACTIVITY_VALUE && resultCode == Activity.RESULT_OK &&
                data != null && data.getData() != null) {
            uri = data.getData();
            Profile profile = profiles.get(0);
            profile.setImagePath(uri.toString());
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                if (bitmap != null) {
                    profile_image.setImageBitmap(bitmap);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else if (requestCode == ImageCustomizationHelper.CAMERA_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            profile_image.setImageBitmap(photo);
            uri = CommonUtils.getImageUri(activityInstance, photo);
            Profile profile = profiles.get(0);
            if (uri != null)
                profile.setImagePath(uri.toString());
        }
    }
    /**
     * CameraListener callback: shows the bitmap and stores the URI on the profile. imageUri must
     * be non-null because toString is called on it.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap, Uri imageUri) {
        profile_image.setImageBitmap(bitmap);
        uri = imageUri;
        Profile profile = profiles.get(0);
        profile.setImagePath(uri.toString());
    }
}
