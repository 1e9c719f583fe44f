/*
 * Lists the rules whose components match one device, found in the local data source by the
 * "deviceHash" argument, and appends one extra entry for adding a new rule. The rule list is a
 * field, so it is cleared and refilled each time the view is created, and the adapter gets the
 * same list object. Without arguments or a matching device, the view is returned with no adapter.
 */
package com.evberen.cruze.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evberen.cruze.R;
import com.evberen.cruze.adapter.AdapterRuleList;
import com.evberen.cruze.adapter.AdapterUserList;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.utility.RuleSupport;

import java.util.ArrayList;
import java.util.List;

public class FragmentRuleList extends Fragment{
	
	
	ListView listView;
	AdapterUserList adp;
	public ILyfDataSource dataSource;
	Device device;
	List<Rule> rules = new ArrayList<Rule>();
	
	public FragmentRuleList() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_rule_list, container, false);
		dataSource = new ILyfDataSource(getActivity());
		listView = (ListView) view.findViewById(R.id.list_profile);
		Bundle bundle = this.getArguments();
		if(bundle != null){
			int deviceHash = bundle.getInt("deviceHash");
			device = dataSource.getDeviceByUUIdHash(deviceHash);
			// Clearing first keeps entries from piling up if the view is recreated on the same
			// fragment instance.
			rules.clear();
			rules.addAll(RuleSupport.getRulesMatchingComponents(dataSource,device));
		}
		// Without a device there is nothing to match, and the placeholder below needs the device's
		// type.
		if(device == null){
			return view;
		}
		// Placeholder entry used to add a new rule
		Rule r = new Rule(device);
		// Added after the matching rules, so this entry is always the last row; its id of -1 sets
		// it apart from the stored rules in the adapter's list.
		r.setRuleId(-1);
		r.setDeviceType(device.getDeviceType());
		r.setRuleName("Tap to Add");
		rules.add(r);
		AdapterRuleList adp = new AdapterRuleList(getActivity(), R.layout.item_rule_list, rules, this, device, getFragmentManager());
		listView.setAdapter(adp);
		adp.notifyDataSetChanged();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		rules = null;
	}
}
