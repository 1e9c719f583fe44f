package com.evberen.cruze.utility;

import android.content.ContentResolver;
import android.net.Uri;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.ProfileComponentSettings;
import com.evberen.cruze.model.ProfileSetting;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold static support functions used by the Profile engines.
 */
public class ProfileSupport {




	
	/**
	 * Function to create the default profiles for a new, just discovered device.
	 * For a device with at most one component: if a stored profile of the device type has exactly one component, it is returned.
	 * If not, an OFF and an ON profile are created and the ON profile is returned.
	 * For a device with more components: if a stored profile has components of the same types, it is returned.
	 * If not, a Default profile is created, assigned to the device and returned.
	 * 
	 * @param activityInstance - activity needed for getting URI's
	 * @param device - Device to create the default profiles for.
	 * @param dataSource - The Data Source for creating the database objects
	 * @return the matching or newly created profile
	 */
	public static Profile createDefaultProfiles(ActivityDashboard activityInstance, Device device, ILyfDataSource dataSource){
		// Candidates are chosen by device type only; the component checks below decide which
		// stored profile, if any, is reused.
		List<Profile> dsProfiles = dataSource.getProfilesByDeviceType(device.getDeviceType());
		Profile dsProfile = null;
		
		// Devices with zero or one component take this path. Here a profile with exactly one
		// component counts as a match without comparing component types.
		if ( device.getDeviceComponents().size() <= 1 ){//Currently Switch
			for ( Profile profile: dsProfiles ){
				List<ProfileComponent> profComps = dataSource.getProfileComponentsByProfileId(profile.getProfileId());
				// The first one-component profile wins, so the order returned by the data source
				// decides which profile is reused.
				if ( profComps.size() == 1 )
					return profile;//We have a profile that matches our current single component type in the device, so we are done.
			}
			//Not a profile already on device. Make two new profiles: OFF and ON (SET TO EVENING)
			Profile defaultOffProfile = new Profile();
			defaultOffProfile.createProfile(device, getCurrDeviceComponentSettings(device.getDeviceHash(), dataSource));
			// Toggle value 0 on component 0 makes this the off state; the ON profile below sets
			// the same property to 1.
			defaultOffProfile.setComponentProp(0, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL.getNumber(), 0);
			defaultOffProfile.setProfileName("OFF");
			defaultOffProfile.setImagePath(getUriFromResId(activityInstance, R.drawable.switch_profile_no_power).toString());
			// The profile is stored before its components and settings are written.
			dataSource.createProfileOrUpdateIfAlreadyThere(defaultOffProfile);
			List<ProfileComponent> pcl = defaultOffProfile.getComponents();
			for (ProfileComponent pc: pcl)
				dataSource.createProfileComponent(pc);
			List<ProfileComponentSettings> pcsl = defaultOffProfile.getProfileSettings();
			for ( ProfileComponentSettings pcs: pcsl ){
				List<ProfileSetting> psl = pcs.getProfileComponentsSettings();
				for (ProfileSetting ps: psl)
					dataSource.createProfileComponentSetting(ps);
			}
			// Only the ON profile is returned. The OFF profile is stored but not returned, and on
			// this path neither profile is assigned to the device.
			dsProfile = new Profile();
			dsProfile.createProfile(device, getCurrDeviceComponentSettings(device.getDeviceHash(), dataSource));
			dsProfile.setComponentProp(0, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL.getNumber(), 1);
			dsProfile.setProfileName("ON");
			dsProfile.setImagePath(getUriFromResId(activityInstance, R.drawable.switch_profile_active_evening).toString());
			dataSource.createProfileOrUpdateIfAlreadyThere(dsProfile);
			pcl = dsProfile.getComponents();
			for (ProfileComponent pc: pcl)
				dataSource.createProfileComponent(pc);
			pcsl = dsProfile.getProfileSettings();
			for ( ProfileComponentSettings pcs: pcsl ){
				List<ProfileSetting> psl = pcs.getProfileComponentsSettings();
				for (ProfileSetting ps: psl)
					dataSource.createProfileComponentSetting(ps);
			}
		}
		else{	
			// Components are matched by position: the i-th stored profile component must have the
			// same type as the i-th device component. Component numbers are not compared.
			boolean componentTypeFound = false;	
			for ( Profile profile: dsProfiles ){
				List<Component> deviceComponents = device.getDeviceComponents();
				List<ProfileComponent> comps = dataSource.getProfileComponentsByProfileId(profile.getProfileId());
				if ( comps.size() == deviceComponents.size() ){
					// comp_size drops by one per matching position, and the loop stops at the
					// first mismatch, so it reaches zero only when every position matches.
					// Example: with 3 components whose types match at 0 and 1 but not at 2,
					// comp_size ends at 1 and there is no match.
					int comp_size = comps.size();
					for (int i = 0; i < comps.size(); i++){
						if ( comps.get(i).getComponentType() == deviceComponents.get(i).getComponentType() )
							comp_size--;
						else
							break;
					}
					if ( comp_size == 0 ){
						componentTypeFound = true;
						// A reused profile is returned without changing or saving the device's
						// profile id.
						dsProfile = profile;
						break;
					}
				}
			}
			if( !componentTypeFound ){
				//Not a match to current profile on a multi-component device. Make a default
				Profile defaultProfile = new Profile();
				defaultProfile.createProfile(device, getCurrDeviceComponentSettings(device.getDeviceHash(), dataSource));
				// Only component 0 is toggled off, whatever the other components are.
				defaultProfile.setComponentProp(0, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL.getNumber(), 0);
				defaultProfile.setProfileName("Default");
				dataSource.createProfileOrUpdateIfAlreadyThere(defaultProfile);
				List<ProfileComponent> pcl = defaultProfile.getComponents();
				for (ProfileComponent pc: pcl)
					dataSource.createProfileComponent(pc);
				List<ProfileComponentSettings> pcsl = defaultProfile.getProfileSettings();
				for ( ProfileComponentSettings pcs: pcsl ){
					List<ProfileSetting> psl = pcs.getProfileComponentsSettings();
					for (ProfileSetting ps: psl)
						dataSource.createProfileComponentSetting(ps);
				}
				// Only the multi-component path points the device at the new profile and saves the
				// device.
				device.setProfileID(defaultProfile.getProfileId());
				dataSource.saveOrUpdate(device);
				dsProfile = defaultProfile;
			}
		}

		// Every path assigns dsProfile before this point, so this method never returns null.
		return dsProfile;
	}
	
	/**
	 * Function to create a new Default profile for a device and store the given component settings
	 * @param activityInstance - activity needed for getting URI's
	 * @param device - Device to create default profile for
	 * @param dataSource - The Data Source for creating the database objects
	 * @param profileComponentSettings - The component settings to store
	 * @return the new profile
	 */
	public static Profile createProfileFromSettings(ActivityDashboard activityInstance, Device device, ILyfDataSource dataSource, List<ProfileComponentSettings> profileComponentSettings){
		Profile defaultProfile = new Profile();
		// The profile object is built from the device's stored settings. The caller's list is only
		// written at the loop below.
		defaultProfile.createProfile(device, getCurrDeviceComponentSettings(device.getDeviceHash(), dataSource));
		defaultProfile.setComponentProp(0, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL.getNumber(), 0);
		defaultProfile.setProfileName("Default");
		dataSource.createProfileOrUpdateIfAlreadyThere(defaultProfile);
		List<ProfileComponent> pcl = defaultProfile.getComponents();
		for (ProfileComponent pc: pcl)
			dataSource.createProfileComponent(pc);
		
		// These are the caller's settings, not the settings createProfile built for
		// defaultProfile.
		for ( ProfileComponentSettings pcs: profileComponentSettings ){
			List<ProfileSetting> psl = pcs.getProfileComponentsSettings();
			for (ProfileSetting ps: psl)
				dataSource.createProfileComponentSetting(ps);
		}
		// Only the in-memory device changes; nothing in this method saves it.
		device.setProfileID(defaultProfile.getProfileId());
		return defaultProfile;
	}
	
	private static Uri getUriFromResId(ActivityDashboard activityInstance, int resId) 
	{
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
				+ activityInstance.getResources().getResourcePackageName(resId) + '/'
				+ activityInstance.getResources().getResourceTypeName(resId) + '/'
				+ activityInstance.getResources().getResourceEntryName(resId));
	}
	
	/**
	 * Get the current settings of each component of the device in question.
	 * Components without stored settings get a list of blank settings.
	 *
	 * @param deviceHash - The hash of the device whose components are read
	 * @param dataSource - The Data Source to read the database objects from
	 * @return the settings of each component
	 */
	public static List<ProtocolComponentSetting> getCurrDeviceComponentSettings(int deviceHash, ILyfDataSource dataSource){
		List<ProtocolComponentSetting> currDevCompSettings = new ArrayList<ProtocolComponentSetting>();
		List<Component> components = dataSource.getComponentsByDeviceId(deviceHash);
		for (Component c: components) {
			//Create a ProtocolComponentSettings object
			ProtocolComponentSetting pcs = new ProtocolComponentSetting();
			List<ProtocolSetting> psl = dataSource.getComponentSettingsByComponentId(c.getId());
			// A null list and an empty list are treated the same.
			if ( psl == null || psl.size() == 0 ){
				// No settings stored yet: build a blank setting for each setting type below the minimum intensity type
				psl = new ArrayList<ProtocolSetting>();
				// Setting types from 0 up to, but not including, MIN_INTENSITY get a blank entry.
				// If that type's number were 3, types 0, 1 and 2 would be created.
				for (int i = 0; 
						i < DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_MIN_INTENSITY.getNumber(); i++){
					ProtocolSetting ps = new ProtocolSetting();
					ps.setDeviceId(deviceHash);
					ps.setComponentId(c.getId());
					ps.setiLyfProtocolSettingsType(i);
					psl.add(ps);
				}
			}
			// The component number comes from the stored component, not from its position in this
			// list.
			pcs.setComponentNumber(c.getNumber());
			pcs.setProtocolComponentsSettings(psl);
			currDevCompSettings.add(pcs);
		}
		return currDevCompSettings;
	}

	
	/**
	 * Function to get a current list of profiles valid for the device in question.
	 * 
	 * @param dataSource The data source for the database to look for the profiles
	 * @param device - The device in question where we are filtering out invalid profiles
	 * @return profiles - list of profiles that are valid for the device. Empty list if no valid profiles
	 */
	public static List<Profile> getProfileListValidForDevice(ILyfDataSource dataSource, Device device){
		List<Profile> profiles = new ArrayList<Profile>();
		List<Profile> dsProfiles = dataSource.getProfilesByDeviceType(device.getDeviceType());
		// Device components are read from the data source by hash, not taken from
		// device.getDeviceComponents().
		List<Component> components = dataSource.getComponentsByDeviceId(device.getDeviceHash());
		profiles.clear();
		for (Profile profile : dsProfiles){
			Boolean found = true;
			List<ProfileComponent> pcl = dataSource.getProfileComponentsByProfileId(profile.getProfileId());
			// A profile with more or fewer components than the device is skipped before any
			// matching.
			if( components.size() != pcl.size()){
				continue;
			}
			else{
				// Every profile component needs a device component with the same number and type.
				// cnt reaches zero only if all of them find one. Matching doesn't use up a device
				// component, so two profile components can match the same one.
				int cnt = components.size();
				for (ProfileComponent pc : pcl){
					found = false;
					for (Component c : components){
						if(pc.getNumber() == c.getNumber() && pc.getComponentType() == c.getComponentType()){
							found = true;
							break;
						}
					}
					if(found){
						cnt--;
						continue;
					}
					else{
						break;
					}
				}
				if(cnt == 0){
					profiles.add(profile);
				}
				else{
					continue;
				}
			}
		}
		return profiles;
	}
	

	
	public static void createProfileComponents(ILyfDataSource dataSource, List<ProfileComponent> profileComponents){
		ProfileComponent dsComp;
		for (ProfileComponent pc: profileComponents){
			dsComp = dataSource.getProfileComponentByProfileComponentId(pc.getProfileComponentId());
			// The component counts as already stored when the lookup returns the same id;
			// otherwise a new row is created.
			if ( dsComp.getProfileComponentId() == pc.getProfileComponentId() )//already stored
				dataSource.updateProfileComponent(pc);
			else
				dataSource.createProfileComponent(pc);
		}
	}
	
	
	public static void createorUpdateProfileComponentSettings(ILyfDataSource dataSource, Profile oneProfile){
		int profileComponentId = -1;
		List<ProfileComponent> datasourceProfileComponents = dataSource.getProfileComponentsByProfileId(oneProfile.getProfileId());
		List<ProfileComponentSettings> pcsl = oneProfile.getProfileSettings();
		for ( ProfileComponentSettings pcs: pcsl ){
			List<ProfileSetting> psl = pcs.getProfileComponentsSettings();
			// The component number is used as an index into the stored profile components. Numbers
			// must therefore be 0-based positions in that list's order.
			profileComponentId = datasourceProfileComponents.get(pcs.getComponentNumber()).getProfileComponentId();
			List<ProfileSetting> compSettingList = dataSource.getProfileComponentSettingsByProfileComponentId(profileComponentId);
			Boolean foundInDatabase;
			for (ProfileSetting ps: psl){
				foundInDatabase = false;
				for (ProfileSetting dprofSetting: compSettingList){
					// Settings are paired by setting type. A matched setting takes the stored id
					// so that the update targets the existing row; unmatched ones are created.
					if(dprofSetting.getiLyfProtocolSettingsType() == ps.getiLyfProtocolSettingsType()){
						foundInDatabase = true;
						ps.setId(dprofSetting.getId());
						break;
					}
				}
				if(foundInDatabase){
					dataSource.updateProfileComponentSetting(ps);
				}
				else{
					dataSource.createProfileComponentSetting(ps);
				}
			}
		}
	}
	
	public static List<ProfileComponentSettings> getProfileComponentSettingsListByProfile (ILyfDataSource dataSource, Profile profile){
		List<ProfileSetting> psl;
		List<ProfileComponent> profComps = dataSource.getProfileComponentsByProfileId(profile.getProfileId()); 
		// There is one entry per stored profile component, in data source order.
		List<ProfileComponentSettings> databaseCompProfSettings = new ArrayList<ProfileComponentSettings>(profComps.size());
		for (ProfileComponent profComponent : profComps){
			ProfileComponentSettings pc = new ProfileComponentSettings();
			pc.setComponentNumber(profComponent.getNumber());
			psl = dataSource.getProfileComponentSettingsByProfileComponentId(profComponent.getProfileComponentId());
			pc.setProfileComponentsSettings(psl);
			databaseCompProfSettings.add(pc);
		}
		return databaseCompProfSettings;
	}

}
