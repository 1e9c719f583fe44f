package com.evberen.cruze.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterUserList;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored users. Add and a tap on a row open FragmentUserAdd on the back stack, so the
 * list is read again when it returns; a long tap removes a user after asking, except the current
 * user.
 */
public class FragmentUserManagement extends Fragment {
	ILyfDataSource dataSource;
	AdapterUserList adp;
	List<User> users = new ArrayList<User>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_user_management, container, false);
		dataSource = new ILyfDataSource(getActivity());
		users.clear();
		users.addAll(dataSource.getAllUsers());
		adp = new AdapterUserList(getActivity(), R.layout.item_user_list_with_checkbox, users);
		ListView listView = (ListView) view.findViewById(R.id.list_users);
		listView.setAdapter(adp);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putInt("userId", users.get(position).getiLyfUserID());
				openUserAdd(bundle);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				User user = users.get(position);
				if (user.getiLyfUserID() != ActivityDashboard.currentUserId)
					showDeleteConfirmationDialog(user);
				return true;
			}
		});
		Button add = (Button) view.findViewById(R.id.btn_add_user);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUserAdd(null);
			}
		});
		return view;
	}

	private void openUserAdd(Bundle bundle) {
		Fragment fragment = new FragmentUserAdd();
		fragment.setArguments(bundle);
		getFragmentManager().beginTransaction().addToBackStack(null)
				.replace(R.id.content_frame, fragment).commit();
	}

	private void showDeleteConfirmationDialog(final User user) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage("Delete " + user.getUserName() + " ?");
		alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dataSource.deleteUserById(user.getiLyfUserID());
				users.remove(user);
				adp.notifyDataSetChanged();
			}
		});
		// Choosing No only closes the dialog.
		alertDialogBuilder.setNegativeButton("No", null);
		alertDialogBuilder.create().show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		users = null;
		dataSource = null;
	}
}
