/*
 * Opens and versions the app's SQLite database through Android's SQLiteOpenHelper, and holds the
 * table and column names as package-visible constants for building queries. Callers get one shared
 * instance from getHelper, and because close does nothing, that shared connection stays open
 * however many callers close it. On a fresh install onCreate builds all fourteen tables from the
 * create strings; on an older database onUpgrade applies only the step for the version it finds.
 * The create strings are assembled from the name constants, so renaming a constant changes the
 * schema of new installs but not of existing ones.
 */
package com.evberen.cruze.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ILyfDBHelper extends SQLiteOpenHelper {
	// database information
	static final String DATABASE_NAME = "EvberenCruze.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion on
     * the next open, so each increase needs a matching case there; a database already at 3 runs
     * neither onCreate nor onUpgrade.
     */
    static final int DATABASE_VERSION = 3;

	/*Tables*/

    static final String TABLE_DEVICE_INFO = "Device";
    /**
     * Names are placed unquoted into the create and alter strings, so each must remain a plain
     * SQLite identifier.
     */
    static final String TABLE_COMPONENT_INFO = "Component";
    static final String TABLE_USER_INFO = "User";
    static final String TABLE_COMPONENT_SETTING_INFO = "ComponentSetting";
	static final String TABLE_SETTING_INFO = "Setting";
	static final String TABLE_PROFILE_INFO = "Profile";
	static final String TABLE_PROFILE_COMPONENT_INFO = "ProfileComponent";
	static final String TABLE_PROFILE_COMPONENT_SETTING_INFO = "ProfileComponentSettings";
	static final String TABLE_RULE_INFO = "Rule";
	static final String TABLE_RULE_TRIGGER_EVENT_INFO = "RuleTriggerEvent";
	static final String TABLE_RULE_TIME_OBJECT_INFO = "RuleTimeObject";
	static final String TABLE_ACTIVITY_INFO = "Activity";
	static final String TABLE_USAGE_INFO = "Usage";
	static final String TABLE_LOG_INFO = "Log";

	// Common column name
	static final String COLUMN_ID = "_id";

	// User
    static final String COLUMN_USER_ID = "user_id";
    /**
     * Shared by the User, Device, Profile and Rule tables, so its value names the name column in
     * all four.
     */
    static final String COLUMN_NAME = "name";
    static final String COLUMN_EMAIL = "email";
    static final String COLUMN_PHONE = "phone";
    static final String COLUMN_ROLE = "role";
    static final String COLUMN_IS_CURRENT = "is_current";
	static final String COLUMN_IMAGE_PATH = "image_path";
	
	// Device 
    static final String COLUMN_DEVICE_ID = "device_id";
    static final String COLUMN_UUID = "uuid";
    static final String COLUMN_DEVICE_HASH = "device_hash";
    static final String COLUMN_DESCRIPTION = "description";
    static final String COLUMN_DEVICE_PROFILE_ID = "device_profile_id";
    /**
     * The column is named type and is reused by the Device, Profile and Rule tables.
     */
    static final String COLUMN_DEVICE_TYPE = "type";
    static final String COLUMN_VERSION = "version";
    static final String COLUMN_DEVICE_STATE = "state";
    static final String COLUMN_DEVICE_STATUS = "status";
    static final String COLUMN_LAST_SEEN = "last_seen";
    static final String COLUMN_DEVICE_ADDRESS = "device_address";
    static final String COLUMN_POINT_OF_ENTRY = "point_of_entry";
    static final String COLUMN_DEVICE_STALE_TIME = "device_stale_time";
    static final String COLUMN_AUTO_CONNECT = "auto_connect";
    static final String COLUMN_DISCONNECT_AFTER = "disconnect_after";
	static final String COLUMN_IS_ASSOCIATED = "is_associated"; // TRUE/FALSE
	static final String COLUMN_DEVICE_RULE_ID = "device_rule_id";
	
	// Component
	static final String COLUMN_COMPONENT_ID = "component_id";
	static final String COLUMN_COMPONENT_NAME = "component_name";
    /**
     * Declared text in both Component and ProfileComponent, unlike the integer id columns around
     * it.
     */
    static final String COLUMN_COMPONENT_NUMBER = "component_number";
	static final String COLUMN_COMPONENT_TYPE = "component_type";
	static final String COLUMN_COMPONENT_TYPE_LAST_BIT = "component_type_last_bit";
	static final String COLUMN_COMPONENT_SPECIFIC_PARAMS = "component_specific_params";

	// Component setting
	static final String COLUMN_COMPONENT_SETTING_TYPE = "setting_type";
	static final String COLUMN_COMPONENT_SETTING_VALUE = "setting_value";
	
	// Setting table column name
	static final String COLUMN_AUTH_REQUIRED = "auth_required";
	static final String COLUMN_NETWORK_KEY = "network_key";
	
	// Profile table column name
	// COLUMN_NAME, COLUMN_IMAGE_PATH are defined above in User section
	// Profile type uses COLUMN_DEVICE_TYPE
	static final String COLUMN_PROFILE_ID = "profile_id";

	// ProfileComponent table column name
	static final String COLUMN_PROFILE_COMPONENT_ID = "profile_component_id";
	/**
	 * The stored column name is dc_bit, and ProfileComponent declares it text.
	 */
	static final String COLUMN_DONT_CARE_SETTING = "dc_bit";

	// ProfileComponentSetting table column name
	// COLUMN_PROFILE_COMPONENT_ID, COLUMN_COMPONENT_SETTING_TYPE and COLUMN_COMPONENT_SETTING_VALUE are defined above

	// Rule table column name
	// Rule type uses COLUMN_DEVICE_TYPE
	static final String COLUMN_RULE_ID = "rule_id";
	static final String COLUMN_TRIGGER_TYPE = "trigger_type";
	static final String COLUMN_TRIGGER_ID = "trigger_id";
	/**
	 * The stored names are head_met_list and head_miss_list, without the _ID ending the constant
	 * names carry.
	 */
	static final String COLUMN_HEAD_MET_LIST_ID = "head_met_list";
	static final String COLUMN_HEAD_MISS_LIST_ID = "head_miss_list";
	/**
	 * The stored name is rule_num.
	 */
	static final String COLUMN_RULE_NUM_ID = "rule_num";

	// RuleTriggerEvent table column name
	static final String COLUMN_TRIGGER_TIME = "trigger_time";
	static final String COLUMN_REPEAT_EVENT_INTERVAL = "repeat_event_interval";

	// RuleTimeObject table column name
	static final String COLUMN_TIME_OBJECT_ID = "time_object_id";
	static final String COLUMN_TIME_INTERVAL_UNIT = "time_interval_unit";
	static final String COLUMN_TIME_INTERVAL_VAL = "time_interval_val";

	// Activity table column name
	static final String COLUMN_ACTIVITY_ID = "activity_id";
	/**
	 * The stored name is in_met_list, and Activity declares it text.
	 */
	static final String COLUMN_ACTIVITY_IN_MET_LIST = "in_met_list";
	static final String COLUMN_ACTIVITY_TYPE = "activity_type";
	static final String COLUMN_WAIT_INTERVAL = "wait_interval";
	static final String COLUMN_NEXT_CONTROL_ACTIVITY_ID = "next_control_activity_id";
	static final String COLUMN_NEXT_ACTIVITY_ID = "next_activity_id";
	static final String COLUMN_PREV_ACTIVITY_ID = "prev_activity_id";
	
	// Usage table column name
	static final String COLUMN_USAGE_DATETIME = "usage_datetime";
	/**
	 * Usage keeps its time in a text column, while Log's log_time below is an integer column.
	 */
	static final String COLUMN_USAGE_DATA = "usage_data";
	
	// Log table column name
	static final String COLUMN_LOG_TIME = "log_time";
	static final String COLUMN_LOG_WHO = "log_who";
	static final String COLUMN_LOG_SEVERITY = "log_severity";
	static final String COLUMN_LOG_SUB = "log_sub";
	static final String COLUMN_LOG_MSG = "log_msg";
	/**
	 * Reaches version-2 databases through the ALTER in onUpgrade, and is already in the Log create
	 * string for new and version-1 databases.
	 */
	static final String COLUMN_LOG_BY = "log_by";

    // instance
    private static ILyfDBHelper instance;

    /**
     * Returns a singleton of {@link ILyfDBHelper}.
     *
     * @param	context Application Context that is used for creating singleton instance
     *
     * @return	Returns a singleton of {@link ILyfDBHelper}.
     */
    public static synchronized ILyfDBHelper getHelper(Context context) {

        // Because the method is synchronized, concurrent first calls build only one instance; the
        // first caller's context is the one kept, and contexts passed later are ignored.
        if (instance == null) {
            instance = new ILyfDBHelper(context);
        }

        return instance;
    }
	/**
	 * Does nothing, so one caller's close cannot shut the connection that other holders of the
	 * singleton still use.
	 */
	@Override
	public void close() {
	    /* no-op */
	}
	
	/**
	 * Public, so code can still create extra helpers beside the singleton, and each such instance
	 * manages its own connection to the same file.
	 */
	public ILyfDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * With integer primary key autoincrement, SQLite assigns _id itself and never reuses one from
	 * a deleted row; the user's own id is kept separately in user_id.
	 */
	private static final String TABLE_CREATE_USER_INFO =
	      "create table " + TABLE_USER_INFO + "(" +
	      COLUMN_ID + " integer primary key autoincrement, " + 
	      COLUMN_USER_ID + " integer, " +
	      COLUMN_NAME + " text, " +
	      COLUMN_EMAIL + " text, " +
	      COLUMN_PHONE + " text, " +
	      COLUMN_ROLE + " text, " +
	      COLUMN_IS_CURRENT + " text, " +
		  COLUMN_IMAGE_PATH + " text " +
	      ");";

	/**
	 * Other tables link to a device only by storing the same device_id value; no foreign keys are
	 * declared, so the database does not enforce those links.
	 */
	private static final String TABLE_CREATE_DEVICE_INFO =
	      "create table " + TABLE_DEVICE_INFO + "(" +
	      COLUMN_ID + " integer primary key autoincrement, " + 
	      COLUMN_DEVICE_ID + " integer, " +
	      COLUMN_UUID + " text, " +
	      COLUMN_DEVICE_HASH + " integer, " +
	      COLUMN_NAME + " text, " +
	      COLUMN_DESCRIPTION + " text, " +
	      COLUMN_DEVICE_PROFILE_ID + " integer, " +
	      COLUMN_DEVICE_TYPE + " integer, " +
	      COLUMN_VERSION + " integer, " +
	      COLUMN_DEVICE_STATE + " integer, " +
	      COLUMN_DEVICE_STATUS + " integer, " +
	      COLUMN_LAST_SEEN + " text, " +
	      COLUMN_DEVICE_ADDRESS + " text, " +
	      COLUMN_POINT_OF_ENTRY + " integer, " +
	      COLUMN_DEVICE_STALE_TIME + " integer, " +
	      COLUMN_AUTO_CONNECT + " integer, " +
	      COLUMN_DISCONNECT_AFTER + " integer, " +
		  COLUMN_IS_ASSOCIATED + " text," +
		  COLUMN_DEVICE_RULE_ID + " integer " +
	      ");";
	
	/**
	 * Each column entry ends in a comma except the last, so adding a column at the end means
	 * adding a comma to the entry before it.
	 */
	private static final String TABLE_CREATE_COMPONENT_INFO =
	      "create table " + TABLE_COMPONENT_INFO + "(" +
	      COLUMN_ID + " integer primary key autoincrement, " + 
	      COLUMN_DEVICE_ID + " integer, " +
		  COLUMN_COMPONENT_NAME + " text, " +
	      COLUMN_COMPONENT_NUMBER + " text, " +
	      COLUMN_COMPONENT_TYPE + " integer, " +
		  COLUMN_COMPONENT_TYPE_LAST_BIT + " integer , " +
		  COLUMN_COMPONENT_SPECIFIC_PARAMS + " integer " +
	      ");";
	
	/**
	 * Each row pairs a setting type with its value for one device_id and component_id pair.
	 */
	private static final String TABLE_CREATE_COMPONENT_SETTING_INFO =
	      "create table " + TABLE_COMPONENT_SETTING_INFO + "(" +
	      COLUMN_ID + " integer primary key autoincrement, " + 
	      COLUMN_DEVICE_ID + " integer, " +
	      COLUMN_COMPONENT_ID + " integer, " +
	      COLUMN_COMPONENT_SETTING_TYPE + " integer, " +
	      COLUMN_COMPONENT_SETTING_VALUE + " integer " +
	      ");";
	
	/**
	 * This is the only table without an _id column or any primary key, so its rows can be matched
	 * only by their values.
	 */
	private static final String TABLE_CREATE_SETTING_DATA =
	      "create table " + TABLE_SETTING_INFO + "(" +
	      COLUMN_AUTH_REQUIRED + " integer, " + 
	      COLUMN_NETWORK_KEY + " text" +
	      ");";

	/**
	 * Reuses the name, type and image_path column names from the User and Device sections;
	 * profile_id is the value the other profile tables and Activity store.
	 */
	private static final String TABLE_CREATE_PROFILE_INFO =
			"create table " + TABLE_PROFILE_INFO + "(" +
					COLUMN_ID + " integer primary key autoincrement, " +
					COLUMN_PROFILE_ID + " integer, " +
					COLUMN_NAME + " text, " +
					COLUMN_DEVICE_TYPE + " integer, " +
					COLUMN_IMAGE_PATH + " text " +
					"); ";

	private static final String TABLE_CREATE_PROFILE_COMPONENT_INFO =
			"create table " + TABLE_PROFILE_COMPONENT_INFO + "(" +
					COLUMN_ID + " integer primary key autoincrement, " +
					COLUMN_PROFILE_ID + " integer, " +
					COLUMN_PROFILE_COMPONENT_ID + " integer, " +
					COLUMN_COMPONENT_NUMBER + " text, " +
					COLUMN_DONT_CARE_SETTING + " text, " +
					COLUMN_COMPONENT_TYPE + " integer " +
					");";

	/**
	 * Same layout as ComponentSetting, but keyed by profile_id and profile_component_id instead of
	 * device and component ids.
	 */
	private static final String TABLE_CREATE_PROFILE_COMPONENT_SETTING_INFO =
			"create table " + TABLE_PROFILE_COMPONENT_SETTING_INFO + "(" +
					COLUMN_ID + " integer primary key autoincrement, " +
					COLUMN_PROFILE_ID + " integer, " +
					COLUMN_PROFILE_COMPONENT_ID + " integer, " +
					COLUMN_COMPONENT_SETTING_TYPE + " integer, " +
					COLUMN_COMPONENT_SETTING_VALUE + " integer " +
					");";

	/**
	 * trigger_id is also the key column of RuleTriggerEvent, and that shared value is the only
	 * link between the two tables.
	 */
	private static final String TABLE_CREATE_RULE_INFO =
			"create table " + TABLE_RULE_INFO + "(" +
					COLUMN_ID + " integer primary key autoincrement, " +
					COLUMN_RULE_ID + " integer, " +
					COLUMN_DEVICE_TYPE + " integer, " +
					COLUMN_NAME + " text, " +
					COLUMN_IMAGE_PATH + " text, " +
					COLUMN_TRIGGER_TYPE + " integer, " +
					COLUMN_TRIGGER_ID + " integer, " +
					COLUMN_HEAD_MET_LIST_ID + " integer, " +
					COLUMN_HEAD_MISS_LIST_ID + " integer, " +
					COLUMN_RULE_NUM_ID + " integer " +
					");";

	private static final String TABLE_CREATE_RULE_TRIGGER_EVENT_INFO =
			"create table " + TABLE_RULE_TRIGGER_EVENT_INFO + "(" +
					COLUMN_ID + " integer primary key autoincrement, " +
					COLUMN_TRIGGER_ID + " integer, " +
					COLUMN_TRIGGER_TIME + " integer, " +
					COLUMN_REPEAT_EVENT_INTERVAL + " integer " +
					");";

	private static final String TABLE_CREATE_RULE_TIME_OBJECT_INFO =
			"create table " + TABLE_RULE_TIME_OBJECT_INFO + "(" +
					COLUMN_ID + " integer primary key autoincrement, " +
					COLUMN_TIME_OBJECT_ID + " integer, " +
					COLUMN_TIME_INTERVAL_UNIT + " integer, " +
					COLUMN_TIME_INTERVAL_VAL + " integer " +
					");";

	/**
	 * Each row stores next, next-control and previous activity ids, so a maintainer changing an
	 * activity must keep its neighbours' rows consistent.
	 */
	private static final String TABLE_CREATE_ACTIVITY_INFO =
			"create table " + TABLE_ACTIVITY_INFO + "(" +
					COLUMN_ID + " integer primary key autoincrement, " +
					COLUMN_ACTIVITY_ID + " integer, " +
					COLUMN_ACTIVITY_IN_MET_LIST + " text, " +
					COLUMN_ACTIVITY_TYPE + " integer, " +
					COLUMN_WAIT_INTERVAL + " integer, " +
					COLUMN_PROFILE_ID + " integer, " +
					COLUMN_NEXT_CONTROL_ACTIVITY_ID + " integer, " +
					COLUMN_NEXT_ACTIVITY_ID + " integer, " +
					COLUMN_PREV_ACTIVITY_ID + " integer " +
					");";

	private static final String TABLE_CREATE_USAGE_INFO =
	      "create table " + TABLE_USAGE_INFO + "(" +
	      COLUMN_ID + " integer primary key autoincrement, " + 
	      COLUMN_USAGE_DATETIME + " text, " +
	      COLUMN_DEVICE_ID + " integer, " +
	      COLUMN_COMPONENT_ID + " integer, " +
	      COLUMN_USAGE_DATA + " integer " +
	      ");";
	
	/**
	 * Also run by onUpgrade for version-1 databases, so any column added here reaches those
	 * upgrades too, while version-2 databases need their own ALTER.
	 */
	private static final String TABLE_CREATE_LOG_INFO =
	      "create table " + TABLE_LOG_INFO + "(" +
	      COLUMN_ID + " integer primary key autoincrement, " + 
	      COLUMN_LOG_TIME + " integer, " +
	      COLUMN_LOG_WHO + " text, " +
	      COLUMN_LOG_SEVERITY + " integer, " +
	      COLUMN_LOG_SUB + " text, " +
	      COLUMN_LOG_MSG + " text, " +
	      COLUMN_LOG_BY + " integer " +
	      ");";

	/**
	 * Runs only when the database file is first created; later schema changes must also go through
	 * onUpgrade, because existing installs never run this again.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// The order here is not forced by the schema, since no table declares a constraint on
		// another.
		database.execSQL(TABLE_CREATE_USER_INFO);
		database.execSQL(TABLE_CREATE_DEVICE_INFO);
		database.execSQL(TABLE_CREATE_COMPONENT_INFO);
		database.execSQL(TABLE_CREATE_COMPONENT_SETTING_INFO);
		database.execSQL(TABLE_CREATE_SETTING_DATA);
		database.execSQL(TABLE_CREATE_PROFILE_INFO);
		database.execSQL(TABLE_CREATE_PROFILE_COMPONENT_INFO);
		database.execSQL(TABLE_CREATE_PROFILE_COMPONENT_SETTING_INFO);
		database.execSQL(TABLE_CREATE_RULE_INFO);
		database.execSQL(TABLE_CREATE_RULE_TRIGGER_EVENT_INFO);
		database.execSQL(TABLE_CREATE_RULE_TIME_OBJECT_INFO);
		database.execSQL(TABLE_CREATE_ACTIVITY_INFO);
		database.execSQL(TABLE_CREATE_USAGE_INFO);
		database.execSQL(TABLE_CREATE_LOG_INFO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		/*
			CRITICAL NOTE :
			Please make a note if you don't add break at end of each case and add any
			query that adds new column, field etc you must call deleteAllOnDBUpgrade()
			before adding the upgrade query
		 */
		deleteAllOnDBUpgrade(db);
		// Each case ends with break, so only one step runs. From 1, Usage and Log are created from
		// the current strings, and Log already includes log_by. From 2, only log_by is added. Both
		// paths end at the version-3 schema.
		switch(oldVersion) {
			case 1 :
				// A plain create table statement fails if the table exists, so this step relies on
				// a version-1 database lacking both tables.
				db.execSQL(TABLE_CREATE_USAGE_INFO);
				db.execSQL(TABLE_CREATE_LOG_INFO);
				break;
			case 2 :
				// Updating table - Log for adding new column
				String upgradeQuery = "ALTER TABLE "+TABLE_LOG_INFO+" ADD COLUMN "+COLUMN_LOG_BY+" INTEGER";
				// ADD COLUMN with no default leaves existing Log rows with NULL in log_by.
				db.execSQL(upgradeQuery);
				break;
			// With DATABASE_VERSION at 3, only 1 and 2 reach this switch; the default matters once
			// the version rises without a new case.
			default :
				break;
		}
	}

	private void deleteAllOnDBUpgrade(SQLiteDatabase db) {
		// Existing tables and data are kept on upgrade.
	}

	@Override
	public String getDatabaseName() {
		// Returns the constant directly rather than the name SQLiteOpenHelper holds; the two match
		// because the constructor passes DATABASE_NAME.
		return DATABASE_NAME;
	}
}
