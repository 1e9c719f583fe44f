/*
 * Keeps the app's settings in one private SharedPreferences file, reached through a single shared
 * instance that getPreferencesInstance creates on its first call. Most members are setter/getter
 * pairs for one key: each setter opens an editor, puts one value and commits it at once, and each
 * getter reads the key with a fixed default. Compound settings (bridge lists, the bridge name map,
 * the charge point, video and slide runner parameters, string lists) are stored as JSON strings
 * through Gson, with a custom adapter that reduces each BluetoothDevice to its address. A
 * name-by-address map is also held in memory and written through to the store on each change. No
 * read or write may happen before the first getPreferencesInstance call, since the shared store is
 * only set there.
 */
package com.evberen.cruze.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Preferences
{
	/**
	 * Used as the name of the SharedPreferences file opened in getSharedPreferences, so changing
	 * it points the app at a different, empty store.
	 */
	public static final String APP_NAME = "iLyf";
	/**
	 * Key under which setAppMode stores one of the two mode strings below; getAppMode falls back
	 * to APP_MODE_MANAGER when the key is absent.
	 */
	public static final String APP_MODE ="appMode";
	
	public static final String APP_MODE_USER = "user";
	public static final String APP_MODE_MANAGER = "manager";
	/**
	 * The two password keys are public, and getAllPreferences matches them case-insensitively to
	 * leave them out of the map it returns.
	 */
	public static final String USER_LOGIN_PASSWORD = "userPassword";
	public static final String MANAGER_LOGIN_PASSWORD = "managerPassword";
    
	// Keys for use with Shared Preferences.
	private static final String PREFERENCE_NETWORK_KEY = "networkKey";
	private static final String PREFERENCE_AUTO_ACCESS_LOGIN = "autoAccess";
	private static final String PREFERENCE_AUTO_MANAGER_LOGIN = "autoManager";
	/**
	 * Holds the JSON list written by setToSaveBluetoothDevices; PREFERENCE_BLUETOOTH_USE_LIST
	 * below holds a second list in the same format through bridgeGson.
	 */
	private static final String PREFERENCE_BLUETOOTH_DEVICES = "bleDevices";
	private static final String PREFERENCE_CHARGE_POINT= "chargePoint";
	private static final String PREFERENCE_BLUETOOTH_NAME_ADDR_MAP = "bleNameAddrMap";
	private static final String PREFERENCE_BLUETOOTH_USE_LIST = "bleUseListDevices";

	private final static String REMOTE_ACCESS_ENABLE = "remoteAccessEnable";

	/**
	 * Both remote access credential keys are also left out of getAllPreferences.
	 */
	private final static String REMOTE_ACCESS_USER_ID = "remoteAccessUserId";
	private final static String REMOTE_ACCESS_USER_PASSWORD = "remoteAccessUserPassword";

    private final static String SHOW_CAPTURE_VIEW = "ShowCaptureView";
    private final static String INFO_ALERT_ENABLE = "InfoAlertEnable";
	private final static String AUTOCONNECT_NUM_BRIDGES ="AutoConnectNumBridges";
	private final static String LOCAL_ACCESS_ENABLE = "localAccessEnable";
	public final static String SETUP_COMPLETED = "setup_completed";
	private final static String LOCAL_ACCESS_MODE = "localAccessMode";
	private final static String GATEWAY_MODE_STATIC = "gatewayModeStatic";
	private final static String KEEP_CONNECTED_MODE = "keepConnectedMode";
	private final static String USE_LOCATION_ENABLE = "useLocationdMode";
	private final static String DEBUG_FILTER = "debugFilter";
	private final static String SKIP_DEVICE_LIST = "skipDeviceList";
	private final static String LOG_SEVERITY = "logSeverity";
	private final static String DEBUG_MODE = "debugMode";
	private final static String VIDEO_STREAMING_PARAMS = "EnableVideoStreamingParams";
	private final static String ENABLE_VIDEO_STREAMING = "EnableVideoStreaming";
	private final static String SLIDE_RUNNER_PARAMS = "SlideRunnerParams";
	private final static String ENABLE_SLIDE_RUNNER = "EnableSlideRunner";

    /**
     * Saved by its number rather than its ordinal, so the numbers -1 to 2 must stay fixed once
     * stored values exist.
     */
    public enum ILYF_ENUM_LOG_SEVERITY {
      ILYF_ENUM_LOG_SEVERITY_DEBUG(-1),
      ILYF_ENUM_LOG_SEVERITY_INFO(0),
      ILYF_ENUM_LOG_SEVERITY_WARNING(1),
      ILYF_ENUM_LOG_SEVERITY_ERROR(2);

      int number;
      ILYF_ENUM_LOG_SEVERITY(int num)
      {
    	  this.number = num;
      }
      public int getNumber()
      {
    	  return this.number;
      }
      /**
       * Maps a stored number back to a constant; any other number, e.g. 5, gives null rather than
       * an exception, so callers of getLogSeverity must allow for null.
       */
      public static ILYF_ENUM_LOG_SEVERITY getValue(int input)
      {
    	  return (input == -1) ? ILYF_ENUM_LOG_SEVERITY_DEBUG :
    		  (input == 0) ? ILYF_ENUM_LOG_SEVERITY_INFO :
    			  (input == 1) ? ILYF_ENUM_LOG_SEVERITY_WARNING :
    				  (input == 2) ? ILYF_ENUM_LOG_SEVERITY_ERROR : null;
    }
    }

      /**
       * Persisted by setLocalAccessMode as its number 0 to 2, not its name.
       */
      public enum ILYF_ENUM_DEVICE_ACCESS_MODE {
    	    ILYF_ENUM_DEVICE_ACCESS_MODE_USE_CACHED(0),
    	    ILYF_ENUM_DEVICE_ACCESS_MODE_FIND_NEW(1),
    	    ILYF_ENUM_DEVICE_ACCESS_MODE_HYBRID(2);
    	    
    	    int number;
    	    ILYF_ENUM_DEVICE_ACCESS_MODE(int num)
    	    {
    	    	this.number = num;
    	    }
    	    public int getNumber()
    	    {
    	    	return this.number;
    	    }
    	    /**
    	     * Same rule as the log severity lookup: numbers outside 0 to 2 give null.
    	     */
    	    public static ILYF_ENUM_DEVICE_ACCESS_MODE getValue(int input)
    	    {
    	    	return (input == 0) ? ILYF_ENUM_DEVICE_ACCESS_MODE_USE_CACHED :
    	    		(input == 1) ? ILYF_ENUM_DEVICE_ACCESS_MODE_FIND_NEW :
    	    			(input == 2) ? ILYF_ENUM_DEVICE_ACCESS_MODE_HYBRID : null;
    	   }
    	  }

    /**
     * Unlike the other two enums, this one is written inside GatewaySlideRunnerParams by Gson,
     * which stores enum constants by name, so renaming a constant makes saved JSON unreadable for
     * that field.
     */
    public enum ILYF_ENUM_SLIDE_RUNNER_MODE {
    	    ILYF_ENUM_SLIDE_RUNNER_MODE_SINGLE(0),
    	    ILYF_ENUM_SLIDE_RUNNER_MODE_MULTIPLE(1),
    	    ILYF_ENUM_SLIDE_RUNNER_MODE_HYBRID(2);
    	    
    	    int number;
    	    ILYF_ENUM_SLIDE_RUNNER_MODE(int num)
    	    {
    	    	this.number = num;
    	    }
    	    public int getNumber()
    	    {
    	    	return this.number;
    	    }
    	    public static ILYF_ENUM_SLIDE_RUNNER_MODE getValue(int input)
    	    {
    	    	return (input == 0) ? ILYF_ENUM_SLIDE_RUNNER_MODE_SINGLE :
    	    		(input == 1) ? ILYF_ENUM_SLIDE_RUNNER_MODE_MULTIPLE :
    	    			(input == 2) ? ILYF_ENUM_SLIDE_RUNNER_MODE_HYBRID : null;
    	   }
    }
    
    /**
     * A non-static inner class, so code outside Preferences needs an enclosing instance to build
     * one (prefs.new GatewayVideoStreamParams()); its public fields become the JSON stored under
     * VIDEO_STREAMING_PARAMS.
     */
    public class GatewayVideoStreamParams
	{
		public int dataRate;
		public int fps;
		public int brightness;
		public int resolutionWidth;
		public int resolutionHeight;
		public double msr;
	}
	
	/**
	 * The two times of day are Date values whose millisecond count from the epoch carries the
	 * time; see the defaults in getGatewaySlideRunnerParams.
	 */
	public class GatewaySlideRunnerParams
	{
		public ILYF_ENUM_SLIDE_RUNNER_MODE mode;
		public int startAfterIdleTimeInSecs;
		public Date startTimeOfDay;
		public Date endTimeOfDay;
		public int changeIntervalInSecs;
		public String slidePath;
	}

    /**
     * These statics are shared by every caller and set once, in getPreferencesInstance; every
     * instance method reads them.
     */
    static private Preferences instance = null;
    static private SharedPreferences sharedpreferences = null;
    /**
     * In-memory copy of the bridge name map, keyed by address, loaded once and then changed only
     * by setBluetoothNameFromAddress.
     */
    static private Map<String, String> bridgeNameAddrMap = null;
    /**
     * Synchronized so two threads calling at once cannot both see null and build two instances;
     * the context is only used on the first call, to open the store.
     */
    synchronized static public Preferences getPreferencesInstance(Context context)
    {
    	if (instance == null){
    		instance = new Preferences();
    		// Must come before getBLENameAddrMap, which reads through this static field.
    		sharedpreferences = getSharedPreferences(context);
    		bridgeNameAddrMap = getBLENameAddrMap();
    		// Gson returns null for the empty default string when no map has been saved yet, so
    		// the map starts empty instead.
    		if ( bridgeNameAddrMap == null){
    			bridgeNameAddrMap = new HashMap<String, String>();
    		}
    	}
    	return instance;
    }

	/**
	 * Builds a new map of every stored entry except the four credential keys, so changing the
	 * result does not touch the store.
	 */
	public Map<String, ?> getAllPreferences()
	{
		Map<String, ?> spSettings = sharedpreferences.getAll();
		Map<String, Object> settings = new HashMap<String, Object>();
		for (Map.Entry<String, ?> entry : spSettings.entrySet()) { 
			// The match ignores case, so a key such as "USERPASSWORD" would be left out as well.
			if ( entry.getKey().equalsIgnoreCase(USER_LOGIN_PASSWORD) || 
					entry.getKey().equalsIgnoreCase(MANAGER_LOGIN_PASSWORD)||
					entry.getKey().equalsIgnoreCase(REMOTE_ACCESS_USER_ID) ||
					entry.getKey().equalsIgnoreCase(REMOTE_ACCESS_USER_PASSWORD) ) {
				continue;
			}
            settings.put(entry.getKey(), entry.getValue());
        }
		return settings;
	}

	/**
	 * Writes a batch of entries through one editor and one commit.
	 */
	public void setPreferences(Map<String, ?> entries)
	{
		SharedPreferences.Editor editor = sharedpreferences.edit();
        for(Map.Entry<String, ?> entry : entries.entrySet()){
    		Object v = entry.getValue();
    		String key = entry.getKey();
    		// Only these five types are written; a null value or any other type, such as a Double
    		// or a Set, is passed over without a write.
    		if(v instanceof Boolean)
    			editor.putBoolean(key, ((Boolean) v).booleanValue());
    		else if(v instanceof Float)
    			editor.putFloat(key, ((Float) v).floatValue());
    		else if(v instanceof Integer)
    			editor.putInt(key, ((Integer) v).intValue());
    		else if(v instanceof Long)
    			editor.putLong(key, ((Long) v).longValue());
    		else if(v instanceof String)
    			editor.putString(key, ((String) v));
        }
		editor.commit();
	}
	
	/**
	 * Removes every key, credentials included, in one commit.
	 */
	public void clearPreferences(Context context)
	{
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Writes four settings, each with its own commit, and leaves every other key as it was.
	 */
	public void setFactoryDefaults(Context context)
	{
		setLocalAccessEnable(context, true);
		// Factory value differs from the read default: getLocalAccessMode falls back to HYBRID
		// when nothing is stored, but this writes FIND_NEW.
		setLocalAccessMode(context, ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_FIND_NEW);
		setLogSeverity(context, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR);
		setInfoAlert(context, true);
	}
	
	public void setSetupCompleted(Context context, boolean isSetupCompleted)
	{
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean(SETUP_COMPLETED, isSetupCompleted);
		editor.commit();
	}
	public boolean isSetupCompleted(Context context)
	{
		return sharedpreferences.getBoolean(SETUP_COMPLETED, false);
	}
	
    public void setAppMode(Context context,  String mode){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(APP_MODE, mode);  //mode is either user or manager
        editor.commit();
    }

    public String getAppMode(Context context){
        return sharedpreferences.getString(APP_MODE,APP_MODE_MANAGER);
    }


    public void saveSettingNetworkKey(Context context, String networkKey){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(PREFERENCE_NETWORK_KEY, networkKey);
        editor.commit();
    }

    public String getSettingNetworkKey(Context context){
        return sharedpreferences.getString(PREFERENCE_NETWORK_KEY,"");
    }


    public void setAutomaticAccessLogin(Context context, boolean isAuto){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(PREFERENCE_AUTO_ACCESS_LOGIN, isAuto);
        editor.commit();
    }

    public boolean getAutomaticAccessLogin(Context context){
        return sharedpreferences.getBoolean(PREFERENCE_AUTO_ACCESS_LOGIN, false);
    }
    
    public void setAutomaticManagerLogin(Context context, boolean authRequired){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(PREFERENCE_AUTO_MANAGER_LOGIN, authRequired);
        editor.commit();
    }

    public boolean getAutomaticManagerLogin(Context context){
        return sharedpreferences.getBoolean(PREFERENCE_AUTO_MANAGER_LOGIN, false);
    }
    
    public void setManagerPassword(Context context, String pass){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(MANAGER_LOGIN_PASSWORD, pass);
        editor.commit();
    }
    
    public String getManagerPassword(Context context){
        return sharedpreferences.getString(MANAGER_LOGIN_PASSWORD, "");
    }
    
    public void setUserPassword(Context context, String pass){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(USER_LOGIN_PASSWORD, pass);
        editor.commit();
    }
    
    public String getUserPassword(Context context){
        return sharedpreferences.getString(USER_LOGIN_PASSWORD, "");
    }
    
    public void setLocalAccessEnable(Context context, boolean toSave)
	{
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(LOCAL_ACCESS_ENABLE, toSave);
        editor.commit();
	}
    public boolean isLocalAccessEnable(Context context)
	{
        return sharedpreferences.getBoolean(LOCAL_ACCESS_ENABLE, false);
	}
    
    public void setLocalAccessMode(Context context, ILYF_ENUM_DEVICE_ACCESS_MODE mode)
    {
    	SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(LOCAL_ACCESS_MODE, mode.getNumber());
        editor.commit();
    }
    
    public ILYF_ENUM_DEVICE_ACCESS_MODE getLocalAccessMode(Context context)
    {
    	// An absent key reads as HYBRID's number 2, which maps back to HYBRID; a stored number
    	// outside 0 to 2 yields null.
    	return ILYF_ENUM_DEVICE_ACCESS_MODE.getValue(sharedpreferences.getInt(LOCAL_ACCESS_MODE, ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_HYBRID.getNumber()));
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences getSharedPreferences(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        return sharedpreferences;
    }

    /**
     * Stored through bridgeGson, so only the device address plus the two coordinates survive a
     * save and load.
     */
    public static class BridgeParams{
        public BluetoothDevice bridge;
        public double lat;
        public double lon;
        public BridgeParams(BluetoothDevice b, double lt, double ln){
            bridge = b;
            lat = lt;
            lon = ln;
        }
    }

    /**
     * Writes a bridge as its address alone ({"mAddress":...}) and makes the device again from it,
     * as the framework BluetoothDevice holds more than Gson can write or read.
     */
    private static final Gson bridgeGson = new GsonBuilder().registerTypeAdapter(BluetoothDevice.class, new TypeAdapter<BluetoothDevice>() {
        @Override
        public void write(JsonWriter out, BluetoothDevice device) throws IOException {
            out.beginObject().name("mAddress").value(device.getAddress()).endObject();
        }

        @Override
        public BluetoothDevice read(JsonReader in) throws IOException {
            in.beginObject();
            // The field name is read and discarded, which relies on the object holding exactly one
            // field as write produces; an extra field makes endObject throw.
            in.nextName();
            String address = in.nextString();
            in.endObject();
            // Rebuilds the device from the default adapter by address; getRemoteDevice throws
            // IllegalArgumentException for a malformed address.
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
    }).create();

    /**
     * Replaces the whole stored list each time; there is no add or remove of single entries.
     */
    public void setToSaveBluetoothDevices(Context context,  List<BridgeParams> list) {
        String json = bridgeGson.toJson(list);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(PREFERENCE_BLUETOOTH_DEVICES, json);
        editor.commit();
    }

    /**
     * Returns null, not an empty list, when nothing has been saved, since Gson returns null for
     * the empty default string.
     */
    public List<BridgeParams> getBluetoothDevices(Context context){
        String json = sharedpreferences.getString(PREFERENCE_BLUETOOTH_DEVICES, "");
        return bridgeGson.fromJson(json, new TypeToken<List<BridgeParams>>(){}.getType());

    }

    /**
     * Same format and same null-when-absent result as getBluetoothDevices, under its own key.
     */
    public List<BridgeParams> getBluetoothUseList(Context context){
        String json = sharedpreferences.getString(PREFERENCE_BLUETOOTH_USE_LIST, "");
        return bridgeGson.fromJson(json, new TypeToken<List<BridgeParams>>(){}.getType());

    }

    public void setBluetoothUseList(Context context, List<BridgeParams> list) {
        String json = bridgeGson.toJson(list);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(PREFERENCE_BLUETOOTH_USE_LIST, json);
        editor.commit();
    }


    /**
     * Reads only the in-memory map, so an address never named gives null.
     */
    public String getBluetoothNameFromAddress(Context context, String address) {
    	return bridgeNameAddrMap.get(address);
    }
    /**
     * Static and reads sharedpreferences directly, so it only works after that field is set.
     */
    private static Map<String, String> getBLENameAddrMap(){
        String json = sharedpreferences.getString(PREFERENCE_BLUETOOTH_NAME_ADDR_MAP, "");
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<Map<String, String>>(){}.getType());
    }
    
    /**
     * Updates the in-memory map first, then rewrites the whole map as JSON; a second call for the
     * same address replaces its name.
     */
    public void setBluetoothNameFromAddress(Context context, String name, String address) {
    	bridgeNameAddrMap.put(address, name);
        Gson gson = new Gson();
        String json = gson.toJson(bridgeNameAddrMap);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(PREFERENCE_BLUETOOTH_NAME_ADDR_MAP, json);
        editor.commit();
    
    }

    /**
     * Inner class like the two parameter holders, so it also needs an enclosing Preferences
     * instance to construct.
     */
    public class ChargePoint{
    	public String deviceId;
    	public int componentNum;
    }
    /**
     * A null charge point or one without a deviceId writes nothing, leaving any earlier saved
     * value in place.
     */
    public void setChargePoint(ChargePoint cp) {
    	if ( cp != null && cp.deviceId != null ){
            Gson gson = new Gson();
            String json = gson.toJson(cp);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(PREFERENCE_CHARGE_POINT, json);
            editor.commit();
    	}
    }

    /**
     * With nothing saved, the empty default string parses to null, so callers get null.
     */
    public ChargePoint getChargePoint() {
        ChargePoint cp = null;
        String json = sharedpreferences.getString(PREFERENCE_CHARGE_POINT, "");
        if ( json != null ){
            Gson gson = new Gson();
            cp = gson.fromJson(json, new TypeToken<ChargePoint>(){}.getType());
        }
        return cp;
    }

    public void setGatewayVideoStreamParams(GatewayVideoStreamParams vsp)
	{
        Gson gson = new Gson();
        String json = gson.toJson(vsp);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(VIDEO_STREAMING_PARAMS, json);
        editor.commit();
    }
    
    /**
     * Parses the saved JSON; when none exists, Gson returns null for the empty default and the
     * defaults below are built instead.
     */
    public GatewayVideoStreamParams getGatewayVideoStreamParams()
	{
    	GatewayVideoStreamParams gvp = null;
        String json = sharedpreferences.getString(VIDEO_STREAMING_PARAMS, "");
        if ( json != null ){
            Gson gson = new Gson();
            gvp = gson.fromJson(json, new TypeToken<GatewayVideoStreamParams>(){}.getType());
        }
        if ( gvp == null)
        {
        	gvp = new GatewayVideoStreamParams();
        	gvp.dataRate = 5000;
        	gvp.resolutionHeight = 240;
        	gvp.resolutionWidth = 320;
        	gvp.fps = 15000;
        	gvp.brightness = 0;
        	gvp.msr = 2.0;
            // Saving the defaults at once means later reads parse the same values rather than
            // rebuilding them.
            setGatewayVideoStreamParams(gvp);
        }
		return gvp;
    }
    
    
    /**
     * Null input writes nothing; the saved value stays as it was.
     */
    public void setGatewaySlideRunnerParams(GatewaySlideRunnerParams sr)
	{
    	if ( sr != null ){
	        Gson gson = new Gson();
	        String json = gson.toJson(sr);
	        if ( json != null ){
	            SharedPreferences.Editor editor = sharedpreferences.edit();
	            editor.putString(SLIDE_RUNNER_PARAMS, json);
	            editor.commit();
	        }
    	}
    }
    
    /**
     * Same load-or-create path as getGatewayVideoStreamParams, with defaults saved on first use.
     */
    public GatewaySlideRunnerParams getGatewaySlideRunnerParams()
	{
    	GatewaySlideRunnerParams gsr = null;
        String json = sharedpreferences.getString(SLIDE_RUNNER_PARAMS, "");
        if ( json != null ){
            Gson gson = new Gson();
            gsr = gson.fromJson(json, new TypeToken<GatewaySlideRunnerParams>(){}.getType());
        }
        if ( gsr == null)
        {
        	gsr = new GatewaySlideRunnerParams();
        	gsr.mode = ILYF_ENUM_SLIDE_RUNNER_MODE.ILYF_ENUM_SLIDE_RUNNER_MODE_MULTIPLE;
        	gsr.startAfterIdleTimeInSecs = 120;
        	gsr.slidePath = "EvberenSlideRunner";
        	// Default window runs from 08:00 to 23:00
        	Date startDate = new Date();
        	// 8 * 3600 * 1000 = 28,800,000 ms and 23 * 3600 * 1000 = 82,800,000 ms from the epoch,
        	// both well inside int range, so the products do not overflow before reaching setTime.
        	startDate.setTime(8 * 3600 * 1000);
        	Date endDate = new Date();
        	endDate.setTime(23 * 3600 * 1000);
        	gsr.startTimeOfDay = startDate;
        	gsr.endTimeOfDay = endDate;
        	gsr.changeIntervalInSecs = 15;
            // Persisted right away, so later reads return these same values from storage.
            setGatewaySlideRunnerParams(gsr);
        }
		return gsr;
    }
    
    
	public void setRemoteAccessEnable(Context context, boolean enable)
	{
    	SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(REMOTE_ACCESS_ENABLE, enable);
        editor.commit();
	}
	
	/**
	 * This and the other boolean flags in this class read false when never set.
	 */
	public boolean isRemoteAccessEnable(Context context)
	{
        return sharedpreferences.getBoolean(REMOTE_ACCESS_ENABLE, false);
	}
	
	public void setRemoteAccessUserId(Context context, String userId){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(REMOTE_ACCESS_USER_ID, userId);
        editor.commit();
    }

    public String getRemoteAccessUserId(Context context){
        return sharedpreferences.getString(REMOTE_ACCESS_USER_ID, "");
    }
    
	public void setRemoteAccessUserPassword(Context context, String userPassword){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(REMOTE_ACCESS_USER_PASSWORD, userPassword);
        editor.commit();
    }

    public String getRemoteAccessUserPassword(Context context){
        return sharedpreferences.getString(REMOTE_ACCESS_USER_PASSWORD, "");
    }
    
    public void setGatewayModeStatic(Context context, boolean toSave)
	{
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(GATEWAY_MODE_STATIC, toSave);
        editor.commit();
	}
    public boolean isGatewayModeStatic(Context context)
	{
        return sharedpreferences.getBoolean(GATEWAY_MODE_STATIC, false);
	}
    
    public void setKeepConnectedMode(Context context, boolean en)
	{
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(KEEP_CONNECTED_MODE, en);
        editor.commit();
	}
    public boolean isKeepConnectedMode(Context context)
	{
        return sharedpreferences.getBoolean(KEEP_CONNECTED_MODE, false);
	}
    
    public void setUsingLocationEnable(Context context, boolean en)
	{
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(USE_LOCATION_ENABLE, en);
        editor.commit();
	}
    public boolean isUsingLocationEnable(Context context)
	{
        return sharedpreferences.getBoolean(USE_LOCATION_ENABLE, false);
	}
    
	/**
	 * The severity must not be null, as getNumber is called on it.
	 */
	public void setLogSeverity(Context context, ILYF_ENUM_LOG_SEVERITY severity)
	{
		SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(LOG_SEVERITY, severity.getNumber());
        editor.commit();
	}
    public ILYF_ENUM_LOG_SEVERITY  getLogSeverity(Context context)
	{
    	// An absent key reads as ERROR's number 2, matching what setFactoryDefaults writes; an
    	// unknown stored number gives null.
    	return ILYF_ENUM_LOG_SEVERITY.getValue(sharedpreferences.getInt(LOG_SEVERITY, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber()));
	}
    
    /**
     * A null list is saved as an empty JSON array, so getDebugFilter then returns an empty list.
     */
    public void setDebugFilter(Context context, List<String> list){
    	List filters = (list == null) ? new ArrayList<String>() : list;
        Gson gson = new Gson();
        String json = gson.toJson(filters);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(DEBUG_FILTER, json);
        editor.commit();
    }

    /**
     * Each call parses a fresh list; changes to it are kept only if passed back to setDebugFilter.
     */
    public List<String> getDebugFilter(Context context){
    	List<String> retString = null;
    	String json = sharedpreferences.getString(DEBUG_FILTER, "");
    	Gson gson = new Gson();
    	retString = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
    	// Covers the empty default string, which Gson parses to null when nothing has been saved.
    	if (retString == null)
    	{
    		retString = new ArrayList<String>();
    	}
    	return retString;
    }
	
    /**
     * Same null-to-empty rule as setDebugFilter, under the skip-list key.
     */
    public void setSkippedDevices(Context context, List<String> list){
    	List skipped = (list == null) ? new ArrayList<String>() : list;
        Gson gson = new Gson();
        String json = gson.toJson(skipped);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(SKIP_DEVICE_LIST, json);
        editor.commit();
    }

    /**
     * Same parse-or-empty path as getDebugFilter, so callers never get null.
     */
    public List<String> getSkippedDevices(Context context){
    	List<String> retString = null;
    	String json = sharedpreferences.getString(SKIP_DEVICE_LIST, "");
    	Gson gson = new Gson();
    	retString = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
    	if (retString == null)
    	{
    		retString = new ArrayList<String>();
    	}
    	return retString;
    }

	public void setDebugMode(Context context, boolean en)
	{
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(DEBUG_MODE, en);
        editor.commit();
	}
	
	/**
	 * Returns a boxed Boolean, autoboxed from the primitive read.
	 */
	public Boolean isDebugMode(Context context)
	{
        return sharedpreferences.getBoolean(DEBUG_MODE, false);
	}
	
	public void setInfoAlert(Context context, boolean en)
	{
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(INFO_ALERT_ENABLE, en);
        editor.commit();
	}
	
	public Boolean isAlertInfoEnabled(Context context)
	{
        return sharedpreferences.getBoolean(INFO_ALERT_ENABLE, false);
	}
	
	/**
	 * The count is unboxed for putInt, so a null count throws NullPointerException.
	 */
	public void setAutoConnectNumBridgeCount(Context context, Integer count)
	{
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(AUTOCONNECT_NUM_BRIDGES, count);
        editor.commit();
	}
	
	public Integer getAutoConnectNumBridgeCount(Context context)
	{
        return sharedpreferences.getInt(AUTOCONNECT_NUM_BRIDGES, 2); // default 2
	}
	
	public void setShowCaptureView(Context context, boolean show)
    {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(SHOW_CAPTURE_VIEW, show);
        editor.commit();
    }
	
	public boolean showCaptureView(Context cxt){
       return sharedpreferences.getBoolean(SHOW_CAPTURE_VIEW, false);
    }

	public void setVideoStreamEnabled(Context context, boolean en)
	{
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(ENABLE_VIDEO_STREAMING, en);
        editor.commit();
	}
	
	/**
	 * Like the other flags, reads false until set.
	 */
	public boolean isVideoStreamEnabled(Context cxt){
       return sharedpreferences.getBoolean(ENABLE_VIDEO_STREAMING, false);
    }
	
	
   public void setSlideRunnerEnabled(Context context, boolean en)
	{
       SharedPreferences.Editor editor = sharedpreferences.edit();
       editor.putBoolean(ENABLE_SLIDE_RUNNER, en);
       editor.commit();
	}
	
	public boolean isSlideRunnerEnabled(Context cxt){
       return sharedpreferences.getBoolean(ENABLE_SLIDE_RUNNER, false);
    }

}
