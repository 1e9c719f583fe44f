package com.evberen.cruze.utility;

import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.iLyfActivity;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold static support functions used by the Rule engines.
 */
public class RuleSupport {
	
	/**
	 * Function to get a current list of rules valid for the Device.
	 * Filters out rules whose action profile components don't match the device components.
	 * 
	 * @param dataSource The data source for the database to look for the profiles
	 * @param device - The device in question where we are filtering out invalid rules
	 * @return rules - list of rules that are valid for the device. Empty list if no valid rules
	 */
	public static List<Rule> getRulesMatchingComponents(ILyfDataSource dataSource, Device device){
		List<Rule> rules = new ArrayList<Rule>();
		List<Rule> dsRules = dataSource.getRulesByDeviceType(device.getDeviceType());
		List<Component> components = dataSource.getComponentsByDeviceId(device.getDeviceHash());
	
		rules.clear();
		for (Rule rule : dsRules){
			// The true head (the trigger chain) is tried first, and the false head is the
			// fallback.
			int headId = rule.getHeadActivityId(true);
			iLyfActivity a = null;
			
			if ( headId != -1 ){
				a = dataSource.getActivityByActivityId(headId);
				// A lookup that returns a different id, or an unknown activity type, is treated as
				// missing, so the other chain is used.
				if ( a.getActivityId() != headId || a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN.getNumber() ){
					headId = rule.getHeadActivityId(false);
					a = null;
					if ( headId != -1 )
						a = dataSource.getActivityByActivityId(headId);
				}
			}
			else{
				headId = 	rule.getHeadActivityId(false);
				if ( headId != -1 )
					a = dataSource.getActivityByActivityId(headId);
			}
			
			// Walks the chain to its first action activity, whose profile decides whether the rule
			// fits the device.
			while ( headId != -1 && a.getActivityType() != DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber() ){
				headId = a.getNextActivityId();
				a = dataSource.getActivityByActivityId(headId);
			}
			// a stays null only when neither chain has a usable head.
			if ( a != null ){
				int profId = a.getActivityProfileId();
				Profile p = dataSource.getProfileById(profId);
				List<ProfileComponent> pcl = dataSource.getProfileComponentsByProfileId(p.getProfileId());
				// Same rule as in ProfileSupport.getProfileListValidForDevice: equal counts, and
				// each profile component must match a device component by number and type.
				if( components.size() == pcl.size()){
					int cnt = components.size();
					Boolean found = true;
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
						rules.add(rule);
					}
				}
			}
		}
		return rules;
	}
	
	
	/**
	 * Function to test if a profile is used by an action activity of a rule
	 * @param dataSource - The data source for the database to look for the activities
	 * 
	 * @param rule - The Rule to search for the Profile
	 * @param profileId - The profile Id in question
	 * @return isInRule - flag reporting if profile is in Rule or not
	 */
	public static boolean isProfileInRule(ILyfDataSource dataSource, Rule rule, int profileId){
		boolean isInRule = false;
		// The trigger chain is searched first and returns on the first hit. The other chain is
		// searched only if there is no hit.
		int actId = 	rule.getHeadActivityId(true);
		iLyfActivity a;
		
		while( actId != -1 ){//Test all triggers for the valid action profile
			a = dataSource.getActivityByActivityId(actId);
			// An unknown activity or a mismatched id ends the walk of this chain only, not the
			// whole check.
			if ( a.getActivityId() != actId || a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN.getNumber() )
				break;
			if ( a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber() ){//Action activity
				if ( a.getActivityProfileId() == profileId ){
					isInRule = true;
					return isInRule;
				}
			}
			actId = a.getNextActivityId();
		}
		
		actId = 	rule.getHeadActivityId(false);
		while( actId != -1 ){
			a = dataSource.getActivityByActivityId(actId);
			if ( a.getActivityId() != actId || a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN.getNumber() )
				break;
			if ( a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber() ){//Action activity
				if ( a.getActivityProfileId() == profileId ){
					isInRule = true;
					break;
				}
			}
			actId = a.getNextActivityId();
		}
		return isInRule;
	}


}
