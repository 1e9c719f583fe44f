/*
 * Stores the app's users, devices, components, profiles, rules, activities, triggers, time
 * objects, usage and log records in SQLite tables, and rebuilds model objects from them. Most
 * methods follow one pattern: build ContentValues or an SQL string, call open(), run one insert,
 * update or query, close any cursor, then call close(). Methods that combine steps, such as the
 * create-or-update pairs and the device lookups that also load components, call those steps one
 * after another, so each step opens and closes the database on its own and nothing runs inside a
 * transaction. Readers turn rows into objects by column position from SELECT *, so the mappers
 * depend on the table layouts. Single-row lookups return a newly built, unfilled model object when
 * no row matches, and the create-or-update methods treat an id of 0 on that object as "not
 * stored".
 */
package com.evberen.cruze.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.LogRecord;
import com.evberen.cruze.model.ManagerModeDeviceData;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.ProfileSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.RuleTimeObject;
import com.evberen.cruze.model.TriggerEvent;
import com.evberen.cruze.model.UsageRecord;
import com.evberen.cruze.model.User;
import com.evberen.cruze.model.UserModeDeviceData;
import com.evberen.cruze.model.iLyfActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches no rows. Every read builds new model objects from a fresh cursor, so two calls for the
 * same row return two distinct objects.
 */
public class ILyfDataSource {
	/**
	 * Obtained once in the constructor and used by open() and close() in every data method.
	 */
	private ILyfDBHelper dbhelper;
	/**
	 * Set on each open() to the handle just obtained. The methods below work on the value open()
	 * returns and do not read this field.
	 */
	private SQLiteDatabase database;

	/**
	 * No database is opened here. Each data method opens one on demand through open().
	 */
	public ILyfDataSource(Context context) {
		this.dbhelper = ILyfDBHelper.getHelper(context);
	}

	/**
	 * SQLiteOpenHelper.getReadableDatabase hands back a writable database whenever it can open one
	 * that way, which is why inserts, updates and deletes also go through this method. A failure
	 * to open is thrown to the caller, since no method in this class catches it.
	 */
	private SQLiteDatabase open() throws SQLException {
		database = dbhelper.getReadableDatabase();
		return database;
	}

	/**
	 * Closes through the helper rather than the handle. Callers close their cursor before this,
	 * because a cursor left open would otherwise outlive the database it reads from.
	 */
	private void close() {
		dbhelper.close();
	}

	/**
	 * Delegates to the helper and does not need an open database.
	 */
	public String getDatabaseName() {
		return dbhelper.getDatabaseName();
	}

	/**
	 * Writes user_id from the model, so the stored key is the caller's id rather than one SQLite
	 * assigns. is_current goes in as a Boolean, which SQLite stores as 1 or 0, and
	 * cursorToUserDetails reads it back as the text "1" or "0".
	 */
	public void createUser(User user) {
		ContentValues values = new ContentValues();
		values.put("user_id", user.getiLyfUserID());
		values.put("name", user.getUserName());
		values.put("email", user.getiLyfUserEmail());
		values.put("phone", user.getiLyfUserPhone());
		values.put("role", user.getRole());
		values.put("is_current", user.isCurrent());
		values.put("image_path", user.getImagePath());
		// SQLiteDatabase.insert returns the new row id, or -1 on failure. That value is dropped
		// here, so the caller gets no result either way.
		open().insert("User", null, values);
		close();
	}

	/**
	 * Matches on user_id and never rewrites that column. When no row has that id, update changes
	 * zero rows and nothing is inserted.
	 */
	public void updateUser(User user) {
		ContentValues values = new ContentValues();
		values.put("name", user.getUserName());
		values.put("email", user.getiLyfUserEmail());
		values.put("phone", user.getiLyfUserPhone());
		values.put("role", user.getRole());
		values.put("is_current", user.isCurrent());
		values.put("image_path", user.getImagePath());
		open().update("User", values,
				"user_id = " + user.getiLyfUserID(), null);
		close();
	}

	/**
	 * The decision rests on a separate read: getUserById opens and closes the database, then
	 * createUser or updateUser opens it again. The check and the write are therefore two separate
	 * steps, not one transaction.
	 */
	public void createOrUpdateUser(User user) {
		User existingObj = getUserById(user.getiLyfUserID());
		// Example: with user 7 stored, the lookup reads back 7 and updateUser runs. With no row,
		// the lookup returns the unfilled User it built first, and createUser runs only when that
		// object reports id 0.
		if (existingObj.getiLyfUserID() == 0)
			createUser(user);
		else
			updateUser(user);
	}

	/**
	 * Uses the same lookup as createOrUpdateUser, but an existing row is left untouched, so newer
	 * field values in user are not written.
	 */
	public void createUserIfNotThere(User user) {
		User existingObj = getUserById(user.getiLyfUserID());
		if (existingObj.getiLyfUserID() == 0)
			createUser(user);
	}

	/**
	 * Rows are ordered by name under NOCASE, which in SQLite folds only ASCII letters. For
	 * example, "alice" sorts before "Bob".
	 */
	public List<User> getAllUsers() {
		List<User> list = new ArrayList<User>();
		String SQL = "SELECT * from User order by name COLLATE NOCASE";
		Cursor cursor = open().rawQuery(SQL, null);
		// A new cursor sits before the first row, so this first moveToNext lands on row one. On an
		// empty result it moves past the end instead, the while test fails at once, and an empty
		// list is returned. The same opening step drives every read loop below.
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			User obj = cursorToUserDetails(cursor);
			list.add(obj);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return list;
	}

	/**
	 * Returns the User built here when no row matches. If several rows carry the same user_id, the
	 * loop keeps overwriting obj, so the last row read wins.
	 */
	public User getUserById(int userId) {
		User obj = new User();
		String SQL = "SELECT * from User where user_id = " + userId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToUserDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}

	/**
	 * Empties the whole User table, with no filter.
	 */
	public void deleteUser() {
		String SQL = "DELETE from User";
		// rawQuery does not step the statement until the cursor moves. moveToFirst is what makes
		// SQLite carry out the DELETE, so without it the rows would stay. Every delete method
		// below relies on the same step.
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}

	/**
	 * Removes every row that carries this user_id, not only the first one.
	 */
	public void deleteUserById(int userId) {
		String SQL = "DELETE from User where user_id = " + userId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}

	public void setUserImage(byte[] attachment)
	{
		// Store the image bytes as a blob in every user row
		ContentValues values = new ContentValues();
		values.put("attachment", attachment);
		// With a null where clause the update reaches all rows. On an empty table it changes
		// nothing and creates no row.
		open().update("User", values, null, null);
		close();
	}

	/**
	 * Reads entity_key from every row and keeps the last value the cursor yields. Returns the
	 * empty string when the table has no rows.
	 */
	public String getUserEntityKey()
	{
		String entityKey = "";
		String SQL = "SELECT entity_key from User";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			entityKey = cursor.getString(0);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return entityKey;

	}

	/**
	 * Positions follow SELECT * on User. Index 0 is skipped, and 1 to 7 are user_id, name, email,
	 * phone, role, is_current and image_path. Column 6 must be non-null, because equalsIgnoreCase
	 * is called on it: a stored 1 reads as "1" and gives true, while 0 gives false.
	 */
	private User cursorToUserDetails(Cursor c) {
		User obj = new User();
		obj.setiLyfUserID(c.getInt(1));
		obj.setUserName(c.getString(2));
		obj.setiLyfUserEmail(c.getString(3));
		obj.setiLyfUserPhone(c.getString(4));
		obj.setRole(c.getString(5));
		obj.setCurrent(c.getString(6)
				.equalsIgnoreCase("1"));
		obj.setImagePath(c.getString(7));
		
		return obj;
	}

	/**
	 * Flattens the two nested data objects into the point_of_entry, device_stale_time,
	 * auto_connect and disconnect_after columns. Both getManagerModeDeviceData and
	 * getUserModeDeviceData are dereferenced directly, so the device must hold both objects.
	 */
	private void addDevice(Device device) {
		ContentValues values = new ContentValues();
		values.put("uuid", device.getUUID());
		values.put("device_id", device.getDeviceId());
		values.put("device_hash", device.getDeviceHash());
		values.put("name", device.getName());
		values.put("description", device.getDescription());
		values.put("device_profile_id", device.getProfileID());
		values.put("type", device.getDeviceType());
		values.put("version", device.getVersion());
		values.put("state", device.getState());
		values.put("status", device.getStatus());		
		values.put("last_seen", device.getLastSeen());
		values.put("device_address", device.getAddress());		
		
		values.put("point_of_entry", device.getManagerModeDeviceData().isSystemEntryPoint());
		values.put("device_stale_time", device.getManagerModeDeviceData().getDeviceStaleTime());
		
		values.put("auto_connect", device.getUserModeDeviceData().isAutoConnect());
		values.put("disconnect_after", device.getUserModeDeviceData().getDisconnectAfter());
		values.put("is_associated", device.isAssociated());
		values.put("device_rule_id", device.getRuleID());
		// The new _id is not taken from insert. saveOrUpdate finds it afterwards by querying the
		// highest _id.
		open().insert("Device", null, values);
		close();
	}

	/**
	 * Finds the row by device_hash, the same key saveOrUpdate uses to decide between insert and
	 * update. The status column is not among those written, so the row keeps whatever status it
	 * already holds.
	 */
	private void updateDevice(Device device) {
		ContentValues values = new ContentValues();
		values.put("uuid", device.getUUID());
		values.put("device_id", device.getDeviceId());
		values.put("device_hash", device.getDeviceHash());
		values.put("name", device.getName());
		values.put("description", device.getDescription());
		values.put("state", device.getState());
		values.put("device_profile_id", device.getProfileID());		
		values.put("type", device.getDeviceType());
		values.put("version", device.getVersion());
		values.put("last_seen", device.getLastSeen());
		values.put("device_address", device.getAddress());		
		
		values.put("point_of_entry", device.getManagerModeDeviceData().isSystemEntryPoint());
		values.put("device_stale_time", device.getManagerModeDeviceData().getDeviceStaleTime());
		
		values.put("auto_connect", device.getUserModeDeviceData().isAutoConnect());
		values.put("disconnect_after", device.getUserModeDeviceData().getDisconnectAfter());	
		values.put("is_associated", device.isAssociated());		
		values.put("device_rule_id", device.getRuleID());

		// Every row sharing this hash receives the same values.
		open().update("Device", values,
				"device_hash = " + device.getDeviceHash(), null);
		close();
	}

	/**
	 * Acts only when a row with this hash already exists, which it detects by a nonzero hash read
	 * back from the lookup. It writes just device_id, is_associated and state, then clears
	 * settings.
	 */
	public void updateDeviceOnAssociation(Device device) {
		Device existingObj = getDeviceByUUIdHash(device.getDeviceHash() );
		if (existingObj.getDeviceHash() != 0) {
			ContentValues values = new ContentValues();
			values.put("device_id", device.getDeviceId());
			// True is stored as 1, the value that getAssociatedDevices filters on.
			values.put("is_associated", true);		
			values.put("state", device.getState());
			open().update("Device", values,
					"device_hash = " + device.getDeviceHash(), null);
			close();
			
			// Runs after close() because it opens the database itself. It deletes the
			// ComponentSetting rows whose device_id equals this device's hash.
			deleteComponentSettingsByDeviceId(device.getDeviceHash());
		}
	}	

	/**
	 * Mirrors updateDeviceOnAssociation with the flag set to false. Component settings are left in
	 * place here.
	 */
	public void updateDeviceOnDisAssociation(Device device) {
		Device existingObj = getDeviceByUUIdHash(device.getDeviceHash() );
		if (existingObj.getDeviceHash() != 0) {
			ContentValues values = new ContentValues();
			values.put("device_id", device.getDeviceId());
			values.put("is_associated", false);		 
			values.put("state", device.getState());
			open().update("Device", values,
					"device_hash = " + device.getDeviceHash(), null);
			close();
		}
	}	
	
	/**
	 * Inserts when no row carries this hash, otherwise updates it. After addDevice the returned
	 * value is the highest _id in Device, which is the row just inserted. After updateDevice it is
	 * the stored row's _id. It is 0 when the table is empty.
	 */
	public long saveOrUpdate(Device device) {
		// A hash of 0 read back means no row matched, because a matched row sets the hash from
		// column 3. Example: hash 4521 not stored leads to addDevice and then the highest _id; a
		// stored row with _id 12 leads to updateDevice and a return value of 12.
		Device existingObj = getDeviceByUUIdHash(device.getDeviceHash() );
		if (existingObj.getDeviceHash() == 0) {
			addDevice(device);
		} else {
			updateDevice(device);
			return existingObj.getID();
		}
		long id = getLastInsertedDeviceId();
		return id;
	}

	/**
	 * Picks the largest _id rather than the id that insert returned. The two agree only while no
	 * other insert into Device happens between addDevice and this query.
	 */
	private long getLastInsertedDeviceId() {
		String SQL = "SELECT _id FROM Device ORDER BY _id DESC LIMIT 1";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		long id = 0;
		while (!cursor.isAfterLast()) {
			id = cursor.getLong(0);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return id;

	}

	/**
	 * Loads the row, closes the cursor and the database, then attaches components keyed by the
	 * row's _id. When no row matches, getID() stays 0 and the component lookup is skipped.
	 */
	public Device getDeviceByUUIdHash(long deviceHash) {
		Device obj = new Device();
		String SQL = "Select * from Device where device_hash = " + deviceHash;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToDeviceDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		// Components are fetched only after close(), because getComponentsByDeviceId opens and
		// closes the database on its own.
		if (obj.getID() != 0)
			obj.setDeviceComponents(getComponentsByDeviceId(obj.getID()));
		return obj;
	}

	/**
	 * Follows the same flow as getDeviceByUUIdHash, but is keyed on _id.
	 */
	public Device getDeviceById(long ID) {
		Device obj = new Device();
		String SQL = "Select * from Device where _id = " + ID;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToDeviceDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		if (obj.getID() != 0)
			obj.setDeviceComponents(getComponentsByDeviceId(obj.getID()));
		return obj;
	}	

	/**
	 * Removes only the Device row. Its Component, ComponentSetting and Usage rows are not touched
	 * here.
	 */
	public void deleteDeviceById(long deviceId) {
		String SQL = "DELETE from Device where _id = " + deviceId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}
	
	/**
	 * Takes an int hash, while getDeviceByUUIdHash takes a long. Both are written into the SQL as
	 * plain numbers and compared with device_hash.
	 */
	public void deleteDeviceByDeviceHash(int deviceHash) {
		String SQL = "DELETE from Device where device_hash = " + deviceHash;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}

	/**
	 * Rows come back without components. getAllDevices adds them afterwards.
	 */
	private List<Device> getAllDevicesFromDatabase() {
		List<Device> list = new ArrayList<Device>();
		String SQL = "Select * from Device";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			Device obj = cursorToDeviceDetails(cursor);
			list.add(obj);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return list;
	}
	
	public List<Device> getAllDevices() {
		// Components are attached in a second pass, so that each getComponentsByDeviceId call runs
		// after the list query has closed its cursor and the database.
		List<Device> devices = getAllDevicesFromDatabase();
		for (Device d : devices) {
			// This attaches the component list looked up by device hash.
			d.setDeviceComponents( getComponentsByDeviceId(d.getDeviceHash()) );
		}
		return devices;
	}

	/**
	 * Uses the same two-pass shape as getAllDevices, but here components are looked up by each
	 * device's _id.
	 */
	public List<Device> getAssociatedDevices() {
		List<Device> list = new ArrayList<Device>();
		String SQL = "Select * from Device where is_associated = '1'";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			Device obj = cursorToDeviceDetails(cursor);
			list.add(obj);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		for (Device d : list) {
			d.setDeviceComponents(getComponentsByDeviceId(d.getID()));
		}
		return list;
	}

	/**
	 * Indexes follow the Device table's column order because the queries use SELECT *. Moving a
	 * column in the schema requires moving the index here. Callers attach components after the
	 * cursor is closed.
	 */
	private Device cursorToDeviceDetails(Cursor cursor) {
		Device device = new Device();		
		// New nested objects are built for every row and attached at the end, so no two devices
		// returned by one query share them.
		UserModeDeviceData userModeDeviceData = new UserModeDeviceData();
		ManagerModeDeviceData managerModeDeviceData = new ManagerModeDeviceData();
		device.setID(cursor.getLong(0));
		device.setDeviceId(cursor.getInt(1));
		device.setUUID(cursor.getString(2));
		device.setDeviceHash(cursor.getInt(3));
		device.setName(cursor.getString(4));
		device.setDescription(cursor.getString(5));
		device.setProfileID(cursor.getInt(6));
		device.setDeviceType(cursor.getInt(7));
		device.setVersion(cursor.getInt(8));
		device.setState(cursor.getInt(9));
		device.setStatus(cursor.getInt(10));
		device.setLastSeen(cursor.getString(11));
		device.setAddress(cursor.getString(12));

		// A NULL point_of_entry reads as false. Otherwise only the text "1", which is how a stored
		// true reads, gives true, so "0" gives false.
		managerModeDeviceData
				.setSystemEntryPoint(cursor.getString(13) == null
						? false
						: cursor.getString(13).equalsIgnoreCase("1"));
		managerModeDeviceData.setDeviceStaleTime(cursor.getInt(14));

		// Same rule for auto_connect: NULL reads as false, and "1" reads as true.
		userModeDeviceData
				.setAutoConnect(cursor.getString(15) == null
						? false
						: cursor.getString(15).equalsIgnoreCase("1"));
		userModeDeviceData.setDisconnectAfter(cursor.getInt(16));

		// Same rule with the ternary reversed: a non-null "1" is true, and NULL or anything else
		// is false.
		device
				.setAssociated(cursor.getString(17) != null
						? cursor.getString(17).equalsIgnoreCase("1")
						: false);
		device.setRuleID(cursor.getInt(18));
		device.setUserModeDeviceData(userModeDeviceData);
		device.setManagerModeDeviceData(managerModeDeviceData);

		return device;
	}

	/**
	 * Inserts the row, then returns the largest Component _id through a second open and close. If
	 * the insert fails on an empty table, the returned value is 0.
	 */
	public long createComponent(Component component) {
		ContentValues values = new ContentValues();
		values.put("device_id", component.getDeviceId());		
		values.put("component_name", component.getComponentName());
		values.put("component_type", component.getComponentType());
		// Written as a Boolean, so it is stored as 1 or 0. cursorToComponentDetails keeps only bit
		// 0 when it reads the value back.
		values.put("component_type_last_bit", component.isTypeEditable());
		values.put("component_specific_params", component.getComponentSpecificParams());
		values.put("component_number", component.getNumber());
		open().insert("Component", null, values);
		close();
		long id = getLastInsertedComponentId();
		return id;
	}

	private long getLastInsertedComponentId() {
		String SQL = "SELECT _id FROM Component ORDER BY _id DESC LIMIT 1";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		long id = 0;
		while (!cursor.isAfterLast()) {
			id = cursor.getLong(0);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return id;

	}

	public void updateComponent(Component component) {
		ContentValues values = new ContentValues();
		values.put("device_id", component.getDeviceId());		
		values.put("component_name", component.getComponentName());
		values.put("component_type", component.getComponentType());
		values.put("component_type_last_bit", component.isTypeEditable());
		values.put("component_specific_params", component.getComponentSpecificParams());
		values.put("component_number", component.getNumber());
		// Keyed on _id, so component.getId() must hold the _id of a stored row, such as the value
		// createComponent returned.
		open().update("Component", values, "_id = " + component.getId(), null);
		close();
	}

	/**
	 * Uses moveToFirst where the other lookups use moveToNext. On a fresh cursor both land on the
	 * first row.
	 */
	public Component getComponentById(long componentId) {
		Component obj = new Component();
		String SQL = "Select * from Component where _id = " + componentId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			obj = cursorToComponentDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}

	/**
	 * id is compared with Component.device_id. getDeviceByUUIdHash, getDeviceById and
	 * getAssociatedDevices pass a Device _id here, while getAllDevices passes a device hash.
	 */
	public List<Component> getComponentsByDeviceId(long id) {
		List<Component> list = new ArrayList<Component>();
		String SQL = "Select * from Component where device_id = " + id;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			Component obj = cursorToComponentDetails(cursor);
			// Advancing before the add is harmless, because obj was already read from the current
			// row.
			cursor.moveToNext();
			list.add(obj);
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return list;
	}

	/**
	 * Deletes only Component rows. Their ComponentSetting rows are not removed here.
	 */
	public void deleteComponentsByDeviceId(long id) {
		String SQL = "DELETE from Component where device_id = " + id;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}

	public List<Component> getAllComponents() {
		List<Component> list = new ArrayList<Component>();
		String SQL = "Select * from Component";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			Component obj = cursorToComponentDetails(cursor);
			list.add(obj);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return list;
	}

	/**
	 * Expects the column order _id, device_id, component_name, component_number, component_type,
	 * the editable flag, then component_specific_params. Example: a stored flag of 3 gives 3 & 1 =
	 * 1, so true; a stored 2 gives 0, so false.
	 */
	private Component cursorToComponentDetails(Cursor cursor) {
		Component component = new Component();
		component.setId(cursor.getLong(0));
		component.setDeviceId(cursor.getLong(1));
		component.setComponentName(cursor.getString(2));
		component.setNumber(cursor.getInt(3));
		component.setComponentType(cursor.getInt(4));
		component.setTypeEditable((cursor.getInt(5) & 0x01) == 1);
		component.setComponentSpecificParams(cursor.getInt(6));
		return component;
	}
	
	/**
	 * Links a setting to a device and a component by their ids. No check is made that either row
	 * exists.
	 */
	public void createComponentSetting(ProtocolSetting componentSetting) {
		ContentValues values = new ContentValues();
		values.put("device_id", componentSetting.getDeviceId());		
		values.put("component_id", componentSetting.getComponentId());		
		values.put("setting_type", componentSetting.getiLyfProtocolSettingsType());
		values.put("setting_value", componentSetting.getiLyfProtocolSettingsValue());
		open().insert("ComponentSetting", null, values);
		close();
	}

	public void updateComponentSetting(ProtocolSetting componentSetting) {
		ContentValues values = new ContentValues();
		values.put("device_id", componentSetting.getDeviceId());		
		values.put("component_id", componentSetting.getComponentId());
		values.put("setting_type", componentSetting.getiLyfProtocolSettingsType());
		values.put("setting_value", componentSetting.getiLyfProtocolSettingsValue());
		// Keyed on the setting's own _id, which must come from a stored row.
		open().update("ComponentSetting", values, "_id = " + componentSetting.getId(), null);
		close();
	}

	/**
	 * Returns the ProtocolSetting built here when no row matches. If several rows match, the last
	 * one read wins.
	 */
	public ProtocolSetting getComponentSettingById(int componentSettingId) {
		ProtocolSetting obj = new ProtocolSetting();
		String SQL = "Select * from ComponentSetting where _id = "
				+ componentSettingId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToComponentSettingDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}

	/**
	 * Collects every setting tied to one component, in the order SQLite returns them.
	 */
	public List<ProtocolSetting> getComponentSettingsByComponentId(long componentId) {
		List<ProtocolSetting> list = new ArrayList<ProtocolSetting>();
		String SQL = "Select * from ComponentSetting where component_id = "
				+ componentId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			ProtocolSetting obj = cursorToComponentSettingDetails(cursor);
			cursor.moveToNext();
			list.add(obj);
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return list;
	}

	/**
	 * Expects _id, device_id, component_id, setting_type and setting_value at positions 0 to 4.
	 */
	private ProtocolSetting cursorToComponentSettingDetails(Cursor cursor) {
		ProtocolSetting iLyfProtocolSetting = new ProtocolSetting();
		iLyfProtocolSetting.setId(cursor.getLong(0));
		iLyfProtocolSetting.setDeviceId(cursor.getLong(1));		
		iLyfProtocolSetting.setComponentId(cursor.getLong(2));
		iLyfProtocolSetting
				.setiLyfProtocolSettingsType(cursor.getInt(3));
		iLyfProtocolSetting
				.setiLyfProtocolSettingsValue(cursor.getInt(4));
		return iLyfProtocolSetting;
	}

	/**
	 * Removes every setting tied to one component.
	 */
	public void deleteComponentSettingsByComponentId(int componentId) {
		String SQL = "DELETE from ComponentSetting where component_id = " + componentId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}
	
	/**
	 * Matches on device_id. updateDeviceOnAssociation passes a device hash here.
	 */
	public void deleteComponentSettingsByDeviceId(int deviceId) {
		String SQL = "DELETE from ComponentSetting where device_id = " + deviceId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}

	/**
	 * profile_id comes from the model, so it is the key that lookups, updates and deletes use, not
	 * the generated _id.
	 */
	public void createProfile(Profile profile) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profile.getProfileId());
		values.put("name", profile.getProfileName());
		values.put("type", profile.getDeviceType());
		values.put("image_path", profile.getImagePath());
		open().insert("Profile", null, values);
		close();
	}

	/**
	 * Keyed on profile_id, and rewrites that column with the same value.
	 */
	public void updateProfile(Profile profile) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profile.getProfileId());
		values.put("name", profile.getProfileName());
		values.put("type", profile.getDeviceType());
		values.put("image_path", profile.getImagePath());
		open().update("Profile", values,
				"profile_id = " + profile.getProfileId(), null);
		close();
	}

	/**
	 * Creates the profile when the lookup reads profile id 0, and updates it otherwise. Like
	 * createOrUpdateUser, the read and the write run in separate open and close cycles.
	 */
	public void createOrUpdateProfile(Profile profile) {
		Profile existingProfile = getProfileById(profile.getProfileId());
		if (existingProfile.getProfileId() == 0)
			createProfile(profile);
		else
			updateProfile(profile);
	}
	
	/**
	 * Makes the same decision, with the same outcome, as createOrUpdateProfile.
	 */
	public void createProfileOrUpdateIfAlreadyThere(Profile profile) {
		Profile existingProfile = getProfileById(profile.getProfileId());
		if (existingProfile.getProfileId() == 0)
			createProfile(profile);
		else
			updateProfile(profile);
	}	

	/**
	 * Ordered by name, with the same NOCASE folding as getAllUsers.
	 */
	public List<Profile> getAllProfiles() {
		List<Profile> list = new ArrayList<Profile>();
		String SQL = "SELECT * from Profile order by name COLLATE NOCASE";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			Profile obj = cursorToProfileDetails(cursor);
			list.add(obj);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return list;
	}
	
	/**
	 * Has no ORDER BY, so rows come back in whatever order SQLite yields.
	 */
	public List<Profile> getProfilesByDeviceType(int deviceType) {
		List<Profile> list = new ArrayList<Profile>();
		String SQL = "SELECT * from Profile where type = " + deviceType;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			Profile obj = cursorToProfileDetails(cursor);
			list.add(obj);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return list;
	}	

	/**
	 * Returns the Profile built here when no row matches. If several rows share the profile_id,
	 * the last one read wins.
	 */
	public Profile getProfileById(int profileId) {
		Profile obj = new Profile();
		String SQL = "SELECT * from Profile where profile_id = " + profileId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToProfileDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}

	/**
	 * Empties Profile only. ProfileComponent and ProfileComponentSettings rows stay.
	 */
	public void deleteProfile() {
		String SQL = "DELETE from Profile";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}

	/**
	 * Removes the profile rows only. Components and settings tied to this profile_id are left in
	 * place.
	 */
	public void deleteProfileById(int profileId) {
		String SQL = "DELETE from Profile where profile_id = " + profileId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}

	public void setProfileImage(byte[] attachment)
	{
		// Store the image bytes as a blob in every profile row
		ContentValues values = new ContentValues();
		values.put("attachment", attachment);
		// With a null where clause the update reaches all rows. On an empty table it changes
		// nothing.
		open().update("Profile", values, null, null);
		close();
	}

	/**
	 * Reads entity_key from every row and keeps the last value the cursor yields. Returns the
	 * empty string when the table has no rows.
	 */
	public String getProfileEntityKey()
	{
		String entityKey = "";
		String SQL = "SELECT entity_key from Profile";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			entityKey = cursor.getString(0);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return entityKey;

	}

	/**
	 * Skips index 0. Positions 1 to 4 are profile_id, name, type and image_path.
	 */
	private Profile cursorToProfileDetails(Cursor c) {
		Profile obj = new Profile();

		obj.setProfileId(c.getInt(1));
		obj.setProfileName(c.getString(2));
		obj.setDeviceType(c.getInt(3));
		obj.setImagePath(c.getString(4));
		return obj;
	}
	
	/**
	 * dc_bit is written as the text "1" or "0", which matches the string comparison in
	 * cursorToProfileComponentDetails. The method then returns the largest ProfileComponent _id.
	 */
	public long createProfileComponent(ProfileComponent component) {
		ContentValues values = new ContentValues();
		values.put("profile_id", component.getProfileId());		
		values.put("profile_component_id", component.getProfileComponentId());
		values.put("component_type", component.getComponentType());
		values.put("component_number", component.getNumber());
		values.put("dc_bit", component.getDontCareSettings()?"1":"0");
		open().insert("ProfileComponent", null, values);
		close();
		long id = getLastInsertedProfileComponentId();
		return id;
	}	
	
	private long getLastInsertedProfileComponentId() {
		String SQL = "SELECT _id FROM ProfileComponent ORDER BY _id DESC LIMIT 1";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		long id = 0;
		while (!cursor.isAfterLast()) {
			id = cursor.getLong(0);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return id;

	}	
	
	/**
	 * Keyed on _id, so component.getId() must hold a stored row's _id, such as the value
	 * createProfileComponent returned.
	 */
	public void updateProfileComponent(ProfileComponent component) {
		ContentValues values = new ContentValues();
		values.put("profile_id", component.getProfileId());		
		values.put("profile_component_id", component.getProfileComponentId());
		values.put("component_type", component.getComponentType());
		values.put("component_number", component.getNumber());
		values.put("dc_bit", component.getDontCareSettings()?"1":"0");
		open().update("ProfileComponent", values, "_id = " + component.getId(), null);
		close();
	}
	
	/**
	 * Uses moveToFirst on a fresh cursor, which lands on the same row as moveToNext would.
	 */
	public ProfileComponent getProfileComponentById(long ID) {
		ProfileComponent obj = new ProfileComponent();
		String SQL = "Select * from ProfileComponent where _id = " + ID;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			obj = cursorToProfileComponentDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}	
	
	/**
	 * Matches profile_component_id, not _id. If several rows carry that value, the last one read
	 * wins.
	 */
	public ProfileComponent getProfileComponentByProfileComponentId(int profileComponentId) {
		ProfileComponent obj = new ProfileComponent();
		String SQL = "Select * from ProfileComponent where profile_component_id = " + profileComponentId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			obj = cursorToProfileComponentDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}	

	/**
	 * Collects every component of one profile. An unknown profileId gives an empty list.
	 */
	public List<ProfileComponent> getProfileComponentsByProfileId(long profileId) {
		List<ProfileComponent> list = new ArrayList<ProfileComponent>();
		String SQL = "Select * from ProfileComponent where profile_id = " + profileId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			ProfileComponent obj = cursorToProfileComponentDetails(cursor);
			cursor.moveToNext();
			list.add(obj);
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return list;
	}

	/**
	 * Has no filter and no ORDER BY.
	 */
	public List<ProfileComponent> getAllProfileComponents() {
		List<ProfileComponent> list = new ArrayList<ProfileComponent>();
		String SQL = "Select * from ProfileComponent";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			ProfileComponent obj = cursorToProfileComponentDetails(cursor);
			list.add(obj);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return list;
	}

	/**
	 * Reads the columns out of order: index 3 is the number, 4 is the dc_bit text and 5 is the
	 * type, so the table must keep that layout. dc_bit must be non-null; "1" gives true and "0"
	 * gives false.
	 */
	private ProfileComponent cursorToProfileComponentDetails(Cursor cursor) {
		ProfileComponent profileComponent = new ProfileComponent();
		profileComponent.setId(cursor.getLong(0));
		profileComponent.setProfileId(cursor.getInt(1));
		profileComponent.setProfileComponentId(cursor.getInt(2));
		profileComponent.setComponentType(cursor.getInt(5));
		profileComponent.setNumber(cursor.getInt(3));
		profileComponent.setDontCareSettings(cursor.getString(4).equalsIgnoreCase("1")?true:false);
		return profileComponent;
	}
	
	/**
	 * Deletes the components of one profile. Their ProfileComponentSettings rows are not removed
	 * here.
	 */
	public void deleteProfileComponentByProfileId(int profileId) {
		String SQL = "DELETE from ProfileComponent where profile_id = " + profileId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}
	
	/**
	 * Removes the rows with this profile_component_id, whichever profile they belong to.
	 */
	public void deleteProfileComponentByProfileComponentId(int profileComponentId) {
		String SQL = "DELETE from ProfileComponent where profile_component_id = " + profileComponentId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}

	
	/**
	 * Ties a setting to a profile and a profile component by their ids. No check is made that
	 * either row exists.
	 */
	public void createProfileComponentSetting(ProfileSetting componentSetting) {
		ContentValues values = new ContentValues();
		values.put("profile_id", componentSetting.getProfileId());		
		values.put("profile_component_id", componentSetting.getProfileComponentId());		
		values.put("setting_type", componentSetting.getiLyfProtocolSettingsType());
		values.put("setting_value", componentSetting.getiLyfProtocolSettingsValue());
		open().insert("ProfileComponentSettings", null, values);
		close();
	}

	public void updateProfileComponentSetting(ProfileSetting componentSetting) {
		ContentValues values = new ContentValues();
		values.put("profile_id", componentSetting.getProfileId());		
		values.put("profile_component_id", componentSetting.getProfileComponentId());		
		values.put("setting_type", componentSetting.getiLyfProtocolSettingsType());
		values.put("setting_value", componentSetting.getiLyfProtocolSettingsValue());
		// Keyed on the setting's own _id, which must come from a stored row.
		open().update("ProfileComponentSettings", values, "_id = " + componentSetting.getId(), null);
		close();
	}

	/**
	 * Returns the ProfileSetting built here when no row matches. If several rows match, the last
	 * one read wins.
	 */
	public ProfileSetting getProfileComponentSettingById(int componentSettingId) {
		ProfileSetting obj = new ProfileSetting();
		String SQL = "Select * from ProfileComponentSettings where _id = "
				+ componentSettingId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToProfileComponentSettingDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}

	/**
	 * Collects the settings of one profile component, in the order SQLite returns them.
	 */
	public List<ProfileSetting> getProfileComponentSettingsByProfileComponentId(long componentId) {
		List<ProfileSetting> list = new ArrayList<ProfileSetting>();
		String SQL = "Select * from ProfileComponentSettings where profile_component_id = "
				+ componentId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			ProfileSetting obj = cursorToProfileComponentSettingDetails(cursor);
			cursor.moveToNext();
			list.add(obj);
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return list;
	}

	/**
	 * Expects _id, profile_id, profile_component_id, setting_type and setting_value at positions 0
	 * to 4.
	 */
	private ProfileSetting cursorToProfileComponentSettingDetails(Cursor cursor) {
		ProfileSetting iLyfProtocolSetting = new ProfileSetting();
		iLyfProtocolSetting.setId(cursor.getLong(0));
		iLyfProtocolSetting.setProfileId(cursor.getInt(1));		
		iLyfProtocolSetting.setProfileComponentId(cursor.getInt(2));
		iLyfProtocolSetting
				.setiLyfProtocolSettingsType(cursor.getInt(3));
		iLyfProtocolSetting
				.setiLyfProtocolSettingsValue(cursor.getInt(4));
		return iLyfProtocolSetting;
	}
	
	/**
	 * Removes the settings of one profile component.
	 */
	public void deleteProfileComponentSettingsByProfileComponentId(int profileComponentId) {
		String SQL = "DELETE from ProfileComponentSettings where profile_component_id = " + profileComponentId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}
	
	/**
	 * Removes all settings under one profile, across all of its components.
	 */
	public void deleteProfileComponentSettingsByProfileId(int profileId) {
		String SQL = "DELETE from ProfileComponentSettings where profile_id = " + profileId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}
	
	/**
	 * The met and miss heads are stored as two columns, chosen by the boolean argument of
	 * getHeadActivityId. cursorToRuleDetails restores them with the same flags from indexes 7 and
	 * 8.
	 */
	public void createRule(Rule rule) {
		ContentValues values = new ContentValues();
		values.put("rule_id", rule.getRuleId());
		values.put("type", rule.getDeviceType());
		values.put("name", rule.getRuleName());		
		values.put("image_path", rule.getImagePath());		
		values.put("trigger_type", rule.getTriggerType());	
		values.put("trigger_id", rule.getTriggerId());	
		values.put("head_met_list", rule.getHeadActivityId(true));		
		values.put("head_miss_list", rule.getHeadActivityId(false));	
		values.put("rule_num", rule.getRuleNum());		
		open().insert("Rule", null, values);
		close();
	}
	
	/**
	 * Keyed on _id, unlike deleteRuleByRuleId, which matches rule_id. rule_id itself is also
	 * rewritten with the model's value.
	 */
	public void updateRule(Rule rule) {
		ContentValues values = new ContentValues();
		values.put("rule_id", rule.getRuleId());
		values.put("type", rule.getDeviceType());
		values.put("name", rule.getRuleName());		
		values.put("image_path", rule.getImagePath());		
		values.put("trigger_type", rule.getTriggerType());	
		values.put("trigger_id", rule.getTriggerId());	
		values.put("head_met_list", rule.getHeadActivityId(true));		
		values.put("head_miss_list", rule.getHeadActivityId(false));	
		values.put("rule_num", rule.getRuleNum());

		open().update("Rule", values,
				"_id = " + rule.getId(), null);
		close();
	}

	/**
	 * Returns the Rule built here when no row matches. If several rows match, the last one read
	 * wins.
	 */
	public Rule getRuleById(long ID) {
		Rule obj = new Rule();
		String SQL = "Select * from Rule where _id = " + ID;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToRuleDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}

	
	/**
	 * Matches rule_id rather than _id. The same last-row-wins rule applies.
	 */
	public Rule getRuleByRuleId(long ruleId) {
		Rule obj = new Rule();
		String SQL = "Select * from Rule where rule_id = " + ruleId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToRuleDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}	

	/**
	 * Expects _id, rule_id, type, name, image_path, trigger_type, trigger_id, the met head, the
	 * miss head and rule_num at positions 0 to 9.
	 */
	private Rule cursorToRuleDetails(Cursor cursor) {
		Rule rule = new Rule();
		rule.setId(cursor.getLong(0));
		rule.setRuleId(cursor.getInt(1));
		rule.setDeviceType(cursor.getInt(2));
		rule.setRuleName(cursor.getString(3));
		rule.setImagePath(cursor.getString(4));
		rule.setTriggerType(cursor.getInt(5));
		rule.setTriggerId(cursor.getInt(6));
		rule.setHeadActivityId(true, cursor.getInt(7));
		rule.setHeadActivityId(false, cursor.getInt(8));
		rule.setRuleNum(cursor.getInt(9));
		return rule;
	}
	
	/**
	 * Has no ORDER BY, so rules come back in whatever order SQLite yields.
	 */
	public List<Rule> getRulesByDeviceType(int deviceType) {
		List<Rule> rules = new ArrayList<Rule>();
		String SQL = "Select * from Rule where type = " + deviceType;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			Rule rule = cursorToRuleDetails(cursor);
			rules.add(rule);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return rules;
	}
	
	/**
	 * Removes only the Rule row. Its Activity, RuleTriggerEvent and RuleTimeObject rows stay.
	 */
	public void deleteRuleByRuleId(int ruleId) {
		String SQL = "DELETE from Rule where rule_id = " + ruleId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}	
	
	/**
	 * in_met_list is written as the text "1" or "0". next_activity_id, prev_activity_id and
	 * next_control_activity_id are stored as given, and nothing here checks that they point at
	 * existing rows.
	 */
	public void createActtivity(iLyfActivity activity) {
		ContentValues values = new ContentValues();
		values.put("activity_id", activity.getActivityId());
		values.put("in_met_list", activity.getActivityInMetList()?"1":"0");
		values.put("activity_type", activity.getActivityType());		
		values.put("wait_interval", activity.getActivityWaitInterval());		
		values.put("profile_id", activity.getActivityProfileId());	
		values.put("next_control_activity_id", activity.getActivityControlNextActivityId());	
		values.put("next_activity_id", activity.getNextActivityId());		
		values.put("prev_activity_id", activity.getPrevActivityId());		
		open().insert("Activity", null, values);
		close();
	}	
	
	/**
	 * Keyed on _id, so activity.getId() must come from a stored row. activity_id is rewritten with
	 * the model's value.
	 */
	public void updateActivity(iLyfActivity activity) {
		ContentValues values = new ContentValues();
		values.put("activity_id", activity.getActivityId());
		values.put("in_met_list", activity.getActivityInMetList()?"1":"0");
		values.put("activity_type", activity.getActivityType());		
		values.put("wait_interval", activity.getActivityWaitInterval());		
		values.put("profile_id", activity.getActivityProfileId());	
		values.put("next_control_activity_id", activity.getActivityControlNextActivityId());	
		values.put("next_activity_id", activity.getNextActivityId());		
		values.put("prev_activity_id", activity.getPrevActivityId());			

		open().update("Activity", values,
				"_id = " + activity.getId(), null);
		close();
	}	
	
	/**
	 * Returns the iLyfActivity built here when no row matches. If several rows match, the last one
	 * read wins.
	 */
	public iLyfActivity getActivityById(long ID) {
		iLyfActivity obj = new iLyfActivity();
		String SQL = "Select * from Activity where _id = " + ID;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToActivityDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}	

	/**
	 * Matches activity_id rather than _id. The same last-row-wins rule applies.
	 */
	public iLyfActivity getActivityByActivityId(long activityId) {
		iLyfActivity obj = new iLyfActivity();
		String SQL = "Select * from Activity where activity_id = " + activityId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToActivityDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}		
	
	/**
	 * Expects _id, activity_id, in_met_list, type, wait interval, profile id, then the
	 * next-control, next and previous ids at positions 0 to 8. A NULL in_met_list reads as false.
	 */
	private iLyfActivity cursorToActivityDetails(Cursor cursor) {
		iLyfActivity activity = new iLyfActivity();
		activity.setId(cursor.getLong(0));
		activity.setActivityId(cursor.getInt(1));		
		activity.setActivityInMetList(cursor.getString(2)!=null?cursor.getString(2).equalsIgnoreCase("1"):false);
		activity.setActivityType(cursor.getInt(3));
		activity.setActivityWaitInterval(cursor.getInt(4));
		activity.setActivityProfileId(cursor.getInt(5));		
		activity.setActivityControlNextActivityId(cursor.getInt(6));
		activity.setNextActivityId(cursor.getInt(7));
		activity.setPrevActivityId(cursor.getInt(8));
		return activity;
	}	

	/**
	 * Removes every row that carries this activity_id.
	 */
	public void deleteActivityByActivityId(int activityId) {
		String SQL = "DELETE from Activity where activity_id = " + activityId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}
	
	/**
	 * trigger_time holds minutes: getTriggerTimeInMins is written, and setTriggerTimeFromMins
	 * rebuilds the time on read.
	 */
	public void createTriggerEvent(TriggerEvent trigEvent) {
		ContentValues values = new ContentValues();
		values.put("trigger_id", trigEvent.getTriggerId());		
		values.put("trigger_time", trigEvent.getTriggerTimeInMins());		
		values.put("repeat_event_interval", trigEvent.getRepeatEventInterval());	
		open().insert("RuleTriggerEvent", null, values);
		close();
	}	

	/**
	 * Keyed on _id. trigger_id is rewritten with the model's value.
	 */
	public void updateTriggerEvent(TriggerEvent trigEvent) {
		ContentValues values = new ContentValues();
		values.put("trigger_id", trigEvent.getTriggerId());		
		values.put("trigger_time", trigEvent.getTriggerTimeInMins());		
		values.put("repeat_event_interval", trigEvent.getRepeatEventInterval());	

		open().update("RuleTriggerEvent", values,
				"_id = " + trigEvent.getId(), null);
		close();
	}	

	/**
	 * Returns the TriggerEvent built here when no row matches. If several rows match, the last one
	 * read wins.
	 */
	public TriggerEvent getTriggerEventById(long ID) {
		TriggerEvent obj = new TriggerEvent();
		String SQL = "Select * from RuleTriggerEvent where _id = " + ID;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToTriggerEventDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}
	
	/**
	 * Matches trigger_id rather than _id. The same last-row-wins rule applies.
	 */
	public TriggerEvent getTriggerEventByTriggerId(long trigId) {
		TriggerEvent obj = new TriggerEvent();
		String SQL = "Select * from RuleTriggerEvent where trigger_id = " + trigId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToTriggerEventDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}	
	
	/**
	 * Runs the same query and mapping as getTriggerEventByTriggerId, so the two return equal
	 * results for the same trigId.
	 */
	public TriggerEvent getTimeObjectByTriggerId(long trigId) {
		TriggerEvent obj = new TriggerEvent();
		String SQL = "Select * from RuleTriggerEvent where trigger_id = " + trigId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToTriggerEventDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}		
	
	/**
	 * Expects _id, trigger_id, trigger_time in minutes and repeat_event_interval at positions 0 to
	 * 3.
	 */
	private TriggerEvent cursorToTriggerEventDetails(Cursor cursor) {
		TriggerEvent trigEvent = new TriggerEvent();
		trigEvent.setId(cursor.getLong(0));
		trigEvent.setTriggerId(cursor.getInt(1));		
		trigEvent.setTriggerTimeFromMins(cursor.getInt(2));
		trigEvent.setRepeatEventInterval(cursor.getInt(3));
		return trigEvent;
	}	

	/**
	 * Removes every row that carries this trigger_id.
	 */
	public void deleteTriggerEventByTriggerId(int triggerId) {
		String SQL = "DELETE from RuleTriggerEvent where trigger_id = " + triggerId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}
	
	/**
	 * Stores the interval as a unit and a value in separate columns, both taken from the model as
	 * given.
	 */
	public void createTimeObject(RuleTimeObject timeObject) {
		ContentValues values = new ContentValues();
		values.put("time_object_id", timeObject.getTimeObjectId());		
		values.put("time_interval_unit", timeObject.getTimeIntervalUnit());		
		values.put("time_interval_val", timeObject.getTimeIntervalVal());	
		open().insert("RuleTimeObject", null, values);
		close();
	}	

	/**
	 * Keyed on _id. time_object_id is rewritten with the model's value.
	 */
	public void updateTimeObject(RuleTimeObject timeObject) {
		ContentValues values = new ContentValues();
		values.put("time_object_id", timeObject.getTimeObjectId());		
		values.put("time_interval_unit", timeObject.getTimeIntervalUnit());		
		values.put("time_interval_val", timeObject.getTimeIntervalVal());	

		open().update("RuleTimeObject", values,
				"_id = " + timeObject.getId(), null);
		close();
	}		

	/**
	 * Returns the RuleTimeObject built here when no row matches. If several rows match, the last
	 * one read wins.
	 */
	public RuleTimeObject getTimeObjectById(long ID) {
		RuleTimeObject obj = new RuleTimeObject();
		String SQL = "Select * from RuleTimeObject where _id = " + ID;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToTimeObjectDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}	
	
	/**
	 * Matches time_object_id rather than _id. The same last-row-wins rule applies.
	 */
	public RuleTimeObject getTimeObjectByTimeObjectId(long timObjectId) {
		RuleTimeObject obj = new RuleTimeObject();
		String SQL = "Select * from RuleTimeObject where time_object_id = " + timObjectId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToTimeObjectDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}	
	
	/**
	 * Expects _id, time_object_id, time_interval_unit and time_interval_val at positions 0 to 3.
	 */
	private RuleTimeObject cursorToTimeObjectDetails(Cursor cursor) {
		RuleTimeObject timeObject = new RuleTimeObject();
		timeObject.setId(cursor.getLong(0));
		timeObject.setTimeObjectId(cursor.getInt(1));		
		timeObject.setTimeIntervalUnit(cursor.getInt(2));
		timeObject.setTimeIntervalVal(cursor.getInt(3));
		return timeObject;
	}	

	/**
	 * Removes every row that carries this time_object_id.
	 */
	public void deleteTimeObjectByTimeObjectId(int timeObjectId) {
		String SQL = "DELETE from RuleTimeObject where time_object_id = " + timeObjectId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}	
	
	/**
	 * Adds a row without looking for an existing one on the same day. createOrUpdateUsageRecord is
	 * the method that makes that check.
	 */
	public void createUsageRecord(UsageRecord usageRecord) {
		ContentValues values = new ContentValues();
		values.put("usage_datetime", usageRecord.getDateTimeString());		
		values.put("device_id", usageRecord.getDeviceId());		
		values.put("component_id", usageRecord.getConponentId());		
		values.put("usage_data", usageRecord.getUsage());					
		open().insert("Usage", null, values);
		close();
	}		

	/**
	 * Keyed on _id, so the record passed in must carry a stored row's id.
	 */
	public void updateUsage(UsageRecord usageRecord) {
		ContentValues values = new ContentValues();
		values.put("usage_datetime", usageRecord.getDateTimeString());		
		values.put("device_id", usageRecord.getDeviceId());		
		values.put("component_id", usageRecord.getConponentId());		
		values.put("usage_data", usageRecord.getUsage());					

		open().update("Usage", values,
				"_id = " + usageRecord.getId(), null);
		close();
	}	
	
	/**
	 * Keeps one row per device, component and day. The stored row is found by those three, then
	 * its usage and datetime are replaced by the new values rather than added to. Example: a
	 * stored usage of 40 and a new record with 55 leave 55 in the row.
	 */
	public void createOrUpdateUsageRecord(UsageRecord usageRecord) {
		UsageRecord existingRec = getUsageRecordFromDatabase(usageRecord);
		// A lookup with no match returns a new UsageRecord, and its id reading 0 selects the
		// insert branch.
		if (0L == existingRec.getId())
			createUsageRecord(usageRecord);
		else
		{
			existingRec.setUsage(usageRecord.getUsage());
			existingRec.setTimeInDateTimerString(usageRecord.getDateTimeString());
			// Updating existingRec rather than usageRecord uses the stored _id, so the where
			// clause hits the matched row.
			updateUsage(existingRec);			
		}
	}		
	
	/**
	 * The device and component ids are concatenated into the SQL, while the day goes in as a bound
	 * argument. strftime('%Y-%m-%d', ...) trims the stored datetime to its date, so
	 * getDateString() must use the same year-month-day digit form to match. Stored text that
	 * strftime cannot parse yields NULL and never matches.
	 */
	public UsageRecord getUsageRecordFromDatabase(UsageRecord usageRecord) {
		UsageRecord obj = new UsageRecord();
		String SQL = "Select * from Usage where device_id = " + usageRecord.getDeviceId() +
				" and component_id = " + usageRecord.getConponentId() +
				" and strftime('%Y-%m-%d', usage_datetime) = ?";

		Cursor cursor = open().rawQuery(SQL, new String[] { String.valueOf(usageRecord.getDateString()) });
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToUsageDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}
	
	/**
	 * Returns the UsageRecord built here when no row matches.
	 */
	public UsageRecord getUsageById(long ID) {
		UsageRecord obj = new UsageRecord();
		String SQL = "Select * from Usage where _id = " + ID;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			obj = cursorToUsageDetails(cursor);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return obj;
	}
	
	/**
	 * Collects every usage row of one device across all components and days.
	 */
	public List<UsageRecord> getUsageRecordsByDeviceId(long deviceId) {
		List<UsageRecord> recs = new ArrayList<UsageRecord>();
		String SQL = "Select * from Usage where device_id = " + deviceId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			UsageRecord rec = cursorToUsageDetails(cursor);
			recs.add(rec);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return recs;
	}	
	
	/**
	 * month_year_string must be in the form strftime('%Y-%m') produces: four digits, a dash, then
	 * two digits.
	 */
	public List<UsageRecord> getDeviceUsageRecordsByMonth(long deviceId, String month_year_string) {
		List<UsageRecord> recs = new ArrayList<UsageRecord>();
		String SQL = "Select * from Usage where device_id = " + deviceId +
				" and strftime('%Y-%m',usage_datetime) = ?";
		Cursor cursor = open().rawQuery(SQL, new String[] { String.valueOf(month_year_string) });
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			UsageRecord rec = cursorToUsageDetails(cursor);
			recs.add(rec);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return recs;
	}	
	
	/**
	 * date_string must be in the form strftime('%Y-%m-%d') produces. Every component of the device
	 * on that day is included.
	 */
	public List<UsageRecord> getDeviceUsageRecordsByDate(long deviceId, String date_string) {
		List<UsageRecord> recs = new ArrayList<UsageRecord>();
		String SQL = "Select * from Usage where device_id = " + deviceId +
				" and strftime('%Y-%m-%d', usage_datetime) = ?";
		Cursor cursor = open().rawQuery(SQL, new String[] { String.valueOf(date_string) });
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			UsageRecord rec = cursorToUsageDetails(cursor);
			recs.add(rec);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return recs;
	}	

	/**
	 * BETWEEN is inclusive at both ends, and year-month-day strings compare as text in calendar
	 * order. If date1 is later than date2, no rows are returned.
	 */
	public List<UsageRecord> getDeviceUsageRecordsBetweenDates(long deviceId, String date1, String date2) {
		List<UsageRecord> recs = new ArrayList<UsageRecord>();
		String SQL = "Select * from Usage where device_id = " + deviceId +
				" and (strftime('%Y-%m-%d',usage_datetime) between ? and ?)";
		Cursor cursor = open().rawQuery(SQL, new String[] { String.valueOf(date1), String.valueOf(date2) });
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			UsageRecord rec = cursorToUsageDetails(cursor);
			recs.add(rec);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return recs;
	}	
	
	/**
	 * Expects _id, usage_datetime, device_id, component_id and usage_data at positions 0 to 4.
	 */
	private UsageRecord cursorToUsageDetails(Cursor cursor) {
		UsageRecord rec = new UsageRecord();
		rec.setId(cursor.getLong(0));
		rec.setTimeInDateTimerString(cursor.getString(1));
		rec.setDeviceId(cursor.getInt(2));		
		rec.setComponentId(cursor.getInt(3));
		rec.setUsage(cursor.getInt(4));
		return rec;
	}	

	/**
	 * Removes every usage row of one device, across all components.
	 */
	public void deleteUsageRecordsByDeviceId(int deviceId) {
		String SQL = "DELETE from Usage where device_id = " + deviceId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();		
	}	
	
	/**
	 * Matches component_id alone, so rows of any device carrying that component id are removed.
	 */
	public void deleteUsageRecordsByComponentId(int componentId) {
		String SQL = "DELETE from Usage where component_id = " + componentId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();		
	}	
	
	
	/**
	 * log_time is stored as the long the model gives, and it is read back with getLong.
	 */
	public void createLogRecord(LogRecord logRecord) {
		ContentValues values = new ContentValues();
		values.put("log_time", logRecord.getTime());		
		values.put("log_who", logRecord.getSource());		
		values.put("log_severity", logRecord.getSeverity());	
		values.put("log_sub", logRecord.getSubject());	
		values.put("log_msg", logRecord.getDetail());	
		values.put("log_by", logRecord.getGenerator());	
		open().insert("Log", null, values);
		close();
	}	
	
	/**
	 * Has no ORDER BY, so records come back in whatever order SQLite yields.
	 */
	public List<LogRecord> getLogRecords() {
		List<LogRecord> list = new ArrayList<LogRecord>();
		String SQL = "Select * from Log";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToNext();
		while (!cursor.isAfterLast()) {
			LogRecord obj = cursorToLogRecordDetails(cursor);
			list.add(obj);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();
		return list;
	}	
	
	/**
	 * Expects _id, log_time, log_who, log_severity, log_sub, log_msg and log_by at positions 0 to
	 * 6.
	 */
	private LogRecord cursorToLogRecordDetails(Cursor cursor) {
		LogRecord rec = new LogRecord();
		rec.setId(cursor.getLong(0));
		rec.setTime(cursor.getLong(1));
		rec.setSource(cursor.getString(2));
		rec.setSeverity(cursor.getInt(3));
		rec.setSubject(cursor.getString(4));
		rec.setDetail(cursor.getString(5));
		rec.setGenerator(cursor.getInt(6));
		return rec;
	}		

	
	/**
	 * Empties the Log table.
	 */
	public void deleteLogRecords() {
		String SQL = "DELETE from Log";
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}	
	
	/**
	 * Removes the one row with this _id. An unknown id removes nothing.
	 */
	public void deleteLogRecord(long recId) {
		String SQL = "DELETE from Log where _id = " + recId;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}	
	
	/**
	 * tableName is placed directly into the statement, so it must name an existing table. The
	 * moveToFirst step is what drives the DELETE.
	 */
	public void deleteAllRowsFromTable(String tableName) {
		String SQL = "DELETE from " + tableName;
		Cursor cursor = open().rawQuery(SQL, null);
		cursor.moveToFirst();
		cursor.close();
		close();
	}
	
	/**
	 * Clears fourteen tables, each in its own open and close cycle. No transaction wraps them, so
	 * an exception partway leaves the earlier tables empty and the later ones as they were.
	 */
	public void resetTables() {
		deleteAllRowsFromTable("User");
		deleteAllRowsFromTable("Device");
		deleteAllRowsFromTable("Component");
		deleteAllRowsFromTable("ComponentSetting");
		deleteAllRowsFromTable("Setting");
		deleteAllRowsFromTable("Profile");
		deleteAllRowsFromTable("ProfileComponent");
		deleteAllRowsFromTable("ProfileComponentSettings");
		deleteAllRowsFromTable("Rule");
		deleteAllRowsFromTable("Activity");	
		deleteAllRowsFromTable("RuleTriggerEvent");
		deleteAllRowsFromTable("RuleTimeObject");		
		deleteAllRowsFromTable("Usage");
		deleteAllRowsFromTable("Log");			
	}	
}
