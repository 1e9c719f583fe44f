/*
 * Turns a charge-point switch on a BLE device on when the phone battery falls to the low cutoff
 * and off when it reaches full, driven by battery broadcasts. A broadcast that crosses a cutoff,
 * or the first one, looks up the charge device from preferences, marks a run as toggling, starts a
 * retry timer and calls handleChargePointToggle. The two handleChargePointToggle overloads then
 * connect to the device, identify, read the current switch value and pass it to
 * sendToggleSettings, which sends the new value or ends the run. finishAutoCharge ends each run,
 * disconnecting when didAssociate is set, and records the level so that the next run needs a new
 * crossing.
 */
package com.evberen.cruze.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Message;

import com.evberen.cruze.background.BleService;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import static com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL;
import static com.evberen.cruze.utility.Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED;
import static com.evberen.cruze.utility.Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED;

public class AutoCharge
{
    public static final String TAG = "AutoCharge";
    /**
     * At or above this level a switch that is on is turned off.
     */
    public static final int HIGH_BATTERY_CUTOFF = 100;
    /**
     * At or below this level a switch that is off is turned on.
     */
    public static final int LOW_BATTERY_CUTOFF = 35;
    BleService service;
    Device chargeDevice;
    /**
     * Component number of the charge point for the current run, copied from preferences; -1 until
     * a run starts.
     */
    int chargeComponent = -1;
    /**
     * True once this run has sent the new toggle value; the next identified update or
     * acknowledgement then ends the run instead of sending again.
     */
    boolean toggleSettingSent = false;
    /**
     * True when this run counts the device as connected by it, so finishAutoCharge disassociates
     * it afterward.
     */
    boolean didAssociate = false;
    /**
     * Set from the start of a run until finishAutoCharge, or until a retry that cannot reach
     * the charge device. While set, battery broadcasts are ignored and handleChargePointToggle
     * acts on matching device events.
     */
    boolean isToggling = false;
    /**
     * Tracks registration so enable never registers the receiver twice or unregisters one that is
     * not registered.
     */
    boolean isRegistered = false;
    /**
     * Last percentage read by the receiver; -1 if that broadcast lacked a usable level or scale.
     */
    int level = 0;
    /**
     * Level at which the last run ended; -1 until one has, which lets the next broadcast start a
     * run at any level and lets sendToggleSettings switch on.
     */
    int lastLevelExecuted = -1;
    TimerTask autoChargeCompletionTimerTask;
    /**
     * Created once in the constructor and shared by every run; each run schedules a new task on
     * it.
     */
    CruzeTimer autoChargeCompletionTimer;


    //timer task that retries the toggle if it has not completed when the timeout expires
    private void setAutoChargeTimer()
    {
        autoChargeCompletionTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {

                // A run that has already ended has cleared isToggling, so a late firing does
                // nothing.
                if(isToggling)
                {
                    LogInterface.createLogRecord(service, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), TAG,
                            "AutoCharge could not be execute, trying again" + String.valueOf(level) + " last: "+String.valueOf(lastLevelExecuted));
                    retryChargePointToggle();
                }
            }
        };

        autoChargeCompletionTimer.startCruzeTimer(autoChargeCompletionTimerTask, 180);
    }

    private void retryChargePointToggle()
    {
        // The run ends here, its state cleared, unless the charge device is found below, so that
        // a later battery broadcast starts a new one instead of being ignored. A run that goes on
        // sends the setting again, instead of finishing on the next identified update.
        isToggling = false;
        toggleSettingSent = false;
        didAssociate = false;

        // Without a BLE connection the run stays ended, and a later broadcast that meets the start
        // condition begins a new one.
        if(!BleService.isConnected)
        {
            // not connected
        }
        else
        {
            Preferences.ChargePoint cp = service.preferences.getChargePoint();
            if (cp == null || cp.componentNum == -1)
            {
                // no charge point specified

            }
            else
            {
                // Looked up again, so the retry uses the charge point currently stored in
                // preferences.
                chargeDevice = service.getDeviceFromDeviceId(cp.deviceId);
                chargeComponent = cp.componentNum;
                // The device must either have valid info, so it can be connected, or already be
                // connected.
                if (chargeDevice != null && (chargeDevice.isInfoValid() ||
                        chargeDevice.getState() == ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber()))
                {
                    isToggling = true;

                    // A device already connected at this point is counted as connected by this
                    // run, so finishAutoCharge will disconnect it.
                    didAssociate = chargeDevice.getState() ==
                            ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber();

                    setAutoChargeTimer();
                    // Restarts the steps from whatever state the device is in now.
                    handleChargePointToggle(chargeDevice);
                }
            }
        }
    }

    /*
     * BroadCast Reciever to recieve battery level
     */
    public BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            if(!BleService.isConnected)
            {
                // not connected
            }
            else
            {
                Preferences.ChargePoint cp = service.preferences.getChargePoint();
                // Broadcasts during a run are dropped, so no second run starts while one is
                // active.
                if(cp == null || cp.componentNum == -1 || isToggling)
                {
                    // no charge point specified, do nothing
                }
                else
                {
                    // Scaled to a percentage; -1 when the extras are missing.
                    level = getBatteryPercent(intent);

                    // Starts only on a crossing relative to the last ended run: last 40 and now 35
                    // passes the low test, last 90 and now 100 passes the high test, last 50 and
                    // now 60 does nothing.
                    if(level <= LOW_BATTERY_CUTOFF && lastLevelExecuted > LOW_BATTERY_CUTOFF ||
                            level >= HIGH_BATTERY_CUTOFF && lastLevelExecuted < HIGH_BATTERY_CUTOFF ||
                            lastLevelExecuted == -1)
                    {
                        // Skips broadcasts with no usable level, which also keeps a first run from
                        // starting on -1.
                        if(level >= 0)
                        {
                            chargeDevice = service.getDeviceFromDeviceId(cp.deviceId);
                            chargeComponent = cp.componentNum;
                            if(chargeDevice != null && (chargeDevice.isInfoValid() ||
                                    chargeDevice.getState() == ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber()) )
                            {
                                // Set before the timer and the toggle call, because both test it.
                                isToggling = true;
                                setAutoChargeTimer();
                                LogInterface.createLogRecord(service, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), TAG,
                                        "level:" + String.valueOf(level) +" last: "+String.valueOf(lastLevelExecuted));
                                // Takes the first step from the device's current state.
                                handleChargePointToggle(chargeDevice);
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * Registers the battery receiver at once when a charge point is set; the receiver field
     * already exists because field initialisers run before the constructor body.
     * ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level straight away,
     * and with lastLevelExecuted at -1 that can start a first run.
     */
    public AutoCharge(BleService service)
    {
        //create the auto charge completion timer
        this.service = service;
        autoChargeCompletionTimer = new CruzeTimer();
        enable(true);
    }

    /*
    * Handle device changes of operation state while charge point is being toggled
    */
    public boolean handleChargePointToggle(Device operatingDevice, Message msg)
    {
        // Returns false and does nothing unless a run is active and operatingDevice has the charge
        // device's UUID, compared ignoring case; otherwise returns true whatever the message.
        boolean ret = true;

        if( chargeDevice == null || operatingDevice == null ||
                !chargeDevice.getUUID().equalsIgnoreCase(operatingDevice.getUUID()) ||
                !isToggling)
        {
            ret = false;
        }
        else
        {
            // Messages other than these two cases are ignored.
            switch(msg.what)
            {

                // Identify Update Message
                case BleService.MSG_IDENTIFY_UPDATE:
                // arg2 is the identify status byte: access in bits 0-1 (0 user and 1 manager count
                // as identified), the user index above. msg.obj must be a List<ProtocolComponentSetting>.
                int newOpState = msg.arg2 & DeviceInfoProtocolCodes.ILYF_RSP_IDENTIFY_ACCESS_STATUS_MASK;
                // Any other access value leaves the run waiting for the retry timer.
                switch(newOpState)
                {
                    // identified states
                    case 0:
                    case 1:
                        LogInterface.createLogRecord(service, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), TAG,
                                "Already Identified: send setComponentSettings command to " + operatingDevice.getName());
                        List<ProtocolComponentSetting> pcss = (List<ProtocolComponentSetting>)msg.obj;
                        for (ProtocolComponentSetting pcs : pcss)
                        {
                            // Only the charge component's settings are used; if none match,
                            // nothing is sent and the run waits for the timer.
                            if(pcs.getComponentNumber() == chargeComponent)
                            {
                                List<ProtocolSetting> ps = pcs.getProtocolComponentsSettings();
                                // Set first, so that a run that sendToggleSettings finishes
                                // leaves it cleared for the next run.
                                toggleSettingSent = true;
                                sendToggleSettings(ps);
                                // Leaves the for loop only; the next break ends the inner switch.
                                break;
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

                // Frame Bit Map Update
                case BleService.MSG_FRAME_BIT_MAP_UPDATE:

                    // The acknowledgement that follows the run's own toggle ends the run after
                    // reporting the level with status 0. An earlier one (such as the lock sent
                    // when the charge point is chosen) leaves the run going.
                    if (!toggleSettingSent)
                        break;
                    service.xp.sendBatteryStatusToRemoteServers(0, level);
                    finishAutoCharge();

                    break;
            }
        }
        return ret;
    }

    public boolean handleChargePointToggle(Device updatedDevice)
    {
        // Same device and run guard as the message overload; true means the event belonged to the
        // active run.
        boolean ret = true;

        if( chargeDevice == null || updatedDevice == null ||
                !chargeDevice.getUUID().equalsIgnoreCase(updatedDevice.getUUID()) ||
                !isToggling)
        {
            ret = false;
        }
        else
        {
            String password;
            // Identified and connected: either the toggle was already sent, and this update ends
            // the run, or the current switch state is read from the data source and the new value
            // is sent.
            if(chargeDevice.isIdentified() && chargeDevice.getState() ==
                    ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber())
            {
                if (toggleSettingSent)
                    finishAutoCharge();
                else
                {
                    LogInterface.createLogRecord(service, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), TAG,
                            "Access to " + updatedDevice.getName() + " VERIFIED, Applying Auto Change Settings ");

                    List<Component> components = service.dataSource.getComponentsByDeviceId(chargeDevice.getDeviceHash());
                    // chargeComponent is used as a list index, so the components must be listed in
                    // component-number order; a number past the end throws
                    // IndexOutOfBoundsException.
                    Component component = components.get(chargeComponent);

                    List<ProtocolSetting> ps = service.dataSource.getComponentSettingsByComponentId(component.getId());

                    // Set first, as above.
                    toggleSettingSent = true;
                    sendToggleSettings(ps);
                }
            }
            else if(chargeDevice.getState() == ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber())
            {
                // verify
                LogInterface.createLogRecord(service, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), TAG,
                        "Verifying Access to " + updatedDevice.getName());
                // in manager mode the password is taken from preferences, otherwise none is passed

                String currentMode = service.preferences.getAppMode(service);
                // getAppMode must not return null here, or equals throws a NullPointerException.
                if(currentMode.equals("manager"))
                {
                    password = service.preferences.getManagerPassword(service);
                }
                else
                {
                    password = null;
                }

                // This branch only asks for identity; the run moves on when a later event for the
                // device reaches one of the handlers.
                service.getDeviceIdentity(chargeDevice, password);
            }
            else if(chargeDevice.getState() == ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber())
            {
                // Without valid info the device cannot be connected, so status -1 is reported and
                // the run waits for the retry timer.
                if (chargeDevice.isInfoValid())
                {
                    // connecting to component
                    didAssociate = true;
                    LogInterface.createLogRecord(service, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), TAG,
                            "Connecting to " + updatedDevice.getName());
                    // Once the device reports connected, the next call here takes the verify
                    // branch above.
                    service.associateDevice(chargeDevice);
                }
                else
                    service.xp.sendBatteryStatusToRemoteServers(-1, level);
            }

        }
        return ret;
    }

    private void finishAutoCharge()
    {
        // Disconnects only a device this run counts as connected by it; otherwise the connection
        // is left as it was.
        if (didAssociate)
        {
            didAssociate = false;
            LogInterface.createLogRecord(service, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), TAG,
                    "Auto Charge Settings applied : Disconnecting " + chargeDevice.getName());

            service.disassociateDevice(chargeDevice);
        }
        else
            LogInterface.createLogRecord(service, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), TAG,
                    "Disconnected from " + chargeDevice.getName() + " Auto Charging Process Completed successfuly ");

        // Clearing these lets the next broadcast start a new run, and the recorded level becomes
        // the reference for the next cutoff crossing.
        toggleSettingSent = false;
        lastLevelExecuted = level;
        isToggling = false;
    }

    /*
    * Send command to component to toggle the charge point
    */
    private void sendToggleSettings(List<ProtocolSetting> ps)
    {
        // Stays false when no toggle setting is in the list, so a missing value counts as off.
        boolean isON = false;
        for (ProtocolSetting protocolSetting : ps)
        {
            if(protocolSetting.getiLyfProtocolSettingsType() == ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL.getNumber())
            {
                // toggle setting, break
                if(protocolSetting.getiLyfProtocolSettingsValue() == 1)
                    isON = true;
                else
                    isON = false;
                break;
            }
        }
        ProtocolSetting pst = new ProtocolSetting();
        pst.setiLyfProtocolSettingsType(ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL.getNumber());

        // Examples: on at 100 sends 0; off at 30 sends 1; off at 60 on a first run
        // (lastLevelExecuted -1) sends 1; on at 60 sends nothing.
        if (isON && level >= HIGH_BATTERY_CUTOFF)
        {
            pst.setiLyfProtocolSettingsValue(0);
            LogInterface.createLogRecord(service, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen AutoCharge", "Turning OFF at " + String.valueOf(level));
        }
        else if (!isON && (level <= LOW_BATTERY_CUTOFF || lastLevelExecuted == -1))
        {
            pst.setiLyfProtocolSettingsValue(1);
            LogInterface.createLogRecord(service, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen AutoCharge", "Turning ON at " + String.valueOf(level));
        }
        else
        {
            //nothing to do here
            finishAutoCharge();
            return;
        }


        // The command carries one component holding one toggle setting.
        List<ProtocolSetting> listPSF = new ArrayList<ProtocolSetting>();
        listPSF.add(pst);

        ProtocolComponentSetting pcs = new ProtocolComponentSetting();

        pcs.setComponentNumber(chargeComponent);
        pcs.setProtocolComponentsSettings(listPSF);
        List<ProtocolComponentSetting> listPCS = new ArrayList<ProtocolComponentSetting>();
        listPCS.add(pcs);

        //send command
        service.setComponentSettings(chargeDevice, listPCS);
    }

    /**
     * True only while a run is active and requestingDevice has the charge device's UUID.
     */
    public boolean isActive(Device requestingDevice)
    {
        return ( chargeDevice != null && requestingDevice != null &&
            chargeDevice.getUUID().equalsIgnoreCase(requestingDevice.getUUID()) &&
            isToggling);
    }

    public void enable(boolean enable)
    {
        // Enabling needs a configured charge point; disabling does not check preferences.
        if (enable)
        {
            Preferences.ChargePoint cp = service.preferences.getChargePoint();
            if(cp != null && cp.componentNum != -1 && !isRegistered)
            {
                registerAutoChargeReciever();
            }
        }
        else
        {
            if(isRegistered)
            {
                releaseAutoChargeReciever();
            }
        }
    }

    public boolean isEnabled()
    {
        Preferences.ChargePoint cp = service.preferences.getChargePoint();
        // Enabled only when a charge point is set and the receiver is registered.
        return cp != null && cp.componentNum != -1 && isRegistered;
    }

    public void registerAutoChargeReciever()
    {
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        service.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
        // Set after registering so that enable will not register again.
        isRegistered = true;
    }
    public void releaseAutoChargeReciever()
    {
        service.unregisterReceiver(batteryLevelReceiver);
        isRegistered = false;
    }


    private int getBatteryPercent(Intent intent)
    {
        int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int level = -1;
        // Example: level 45 with scale 50 gives 4500 / 50 = 90; a negative level or a scale of
        // zero or less gives -1.
        if (rawlevel >= 0 && scale > 0)
        {
            level = (rawlevel * 100) / scale;
        }
        return level;
    }

    public int getBatteryLevel()
    {
        // The last level read by the receiver, which may be newer than the level of the last run.
        return level;
    }
}
