/*
 * Receives Android messages about BLE mesh connections, scans, associations and device data,
 * forwards them to a BleService held through a weak reference, and runs request/response commands
 * against devices. Each send method hands a command to the DeviceInfoProtocolImpl singleton, then
 * starts or restarts a per-device MeshCountDownTimer whose onFinish resends the same command with
 * saved arguments until retries run out. Response frames arriving as what 214, 215 or 216 are
 * collected per device in dataBufferDeviceIdMap until the expected length is filled, then parsed
 * by performTaskBasedOnResult and dispatched by notifyUpperLayers, which also stops the device's
 * retry timer. Both maps are keyed by device number, so a device has at most one open reassembly
 * and one timer.
 */
package com.evberen.cruze.utility;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.evberen.cruze.background.BleService;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.protocol.DeviceInfoProtocol;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.protocol.DeviceInfoProtocolImpl;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MeshHandler extends Handler {

	public static final String TAG = "System";
	/**
	 * Checked by can_try_again; with a value of 1 the very first resend would already end in a
	 * timeout report, because retries goes from 0 to 1 and 1 < 1 is false.
	 */
	public static final int DEVICE_COMMAND_RETRY_COUNT = 3;

	/**
	 * The weak reference does not keep the service alive; parentActivity is refreshed from it in
	 * handleMessage and notifyUpperLayers, but holds a strong reference in between and is read
	 * without refreshing by the logging and timer paths.
	 */
	private final WeakReference<BleService> service;
	private BleService parentActivity;
	/**
	 * Partial response per device number. It is opened by a frame starting with the protocol
	 * signature, sized from that frame's length byte, and removed when the response completes or
	 * when the device's retry timer finishes.
	 */
	private SparseArray<ByteBuffer> dataBufferDeviceIdMap = new SparseArray<ByteBuffer>();
	/**
	 * One retry timer per device number: the device id, or the device hash for a device behind a
	 * remote gateway.
	 */
	private SparseArray<MeshCountDownTimer> streamDataTimer = new SparseArray<MeshCountDownTimer>();
	/**
	 * Scratch value for the expected length, rewritten whenever a new reassembly opens; it is
	 * shared by all devices, not kept per device.
	 */
	private int dataSize;
	/**
	 * Time and array of the last single-frame response accepted under what 215. They are shared by
	 * all devices and serve only to drop a repeat arriving within 2000 ms.
	 */
	long lastDataRecievedTime;
	byte[] lastByteArrayReceived;

	/**
	 * The implicit super() is the no-argument Handler constructor, so messages are handled on the
	 * Looper of the thread that creates this handler.
	 */
	public MeshHandler(BleService activityInstance) {
		this.service = new WeakReference<BleService>(activityInstance);
		parentActivity = service.get();
	}
	
    @Override
    public void handleMessage(Message msg) {
    	// Refreshed on every message, so once the service has been collected it reads as null and
    	// every service callback below is skipped.
    	this.parentActivity = service.get();
        // Each case reads its own Bundle keys and forwards them to the service; what values not
        // listed here fall through the switch and are ignored.
        switch (msg.what) {
	        case 1:
	        	String addressConnected = msg.getData().getString("DEVICEADDRESS");
	        	int connectedCount = msg.getData().getInt("NUMCONNECTIONS");
				if (this.parentActivity != null) {
					this.parentActivity.onConnected(addressConnected, connectedCount);
				}
				break;
	        case 2:
	        	int connectedCountAfterDisconnect = msg.getData().getInt("NUMCONNECTIONS");
	        	String addressDisconnected = msg.getData().getString("DEVICEADDRESS");
				if (this.parentActivity != null) {
					this.parentActivity.onDisconnected(addressDisconnected, connectedCountAfterDisconnect);
				}
				break;
	        case 3:
	        	if (this.parentActivity != null) {
	        		this.parentActivity.onDisconnectComplete();
        		}
	        	break;
	        case 5:
	        	int result = msg.getData().getInt("NUMCONNECTIONS");
				if (this.parentActivity != null) {
					this.parentActivity.onScanCompleted(result);
				}
	        	break;
	        case 100:
	        	byte[] appearance = msg.getData().getByteArray("APPEARANCE");
	        	String shortName = msg.getData().getString("SHORTNAME");
	        	int uuidHash31_1 = msg.getData().getInt("UUIDHASH31");
				if (this.parentActivity != null) {
					this.parentActivity.newAppearance(uuidHash31_1, appearance, shortName);
				}
	        	break;
	        case 101:
	        	ParcelUuid uuid = msg.getData().getParcelable("UUID");
	        	int uuidHash31 = msg.getData().getInt("UUIDHASH31");
	        	int rssi = msg.getData().getInt("RSSI");
	        	String shortName1 = msg.getData().getString("SHORTNAME");
				if (this.parentActivity != null) {
					this.parentActivity.newUuid(uuid.getUuid(), uuidHash31, rssi, shortName1);
				}
	        	break;
	        case 102:
	        	int deviceId = msg.getData().getInt("DEVICEID");
	        	int uuidHashAssoc = msg.getData().getInt("UUIDHASH31");
				if (this.parentActivity != null) {
					this.parentActivity.deviceAssociated(true, uuidHashAssoc, deviceId);
				}
	        	break;
	        case 201:
	        	int expectedMsg = msg.getData().getInt("EXPECTEDMESSAGE");
	        	int id = 0;
	        	// A UUID hash, when present, takes precedence over the device id as the reported
	        	// id; getInt returns 0 if the key is absent.
	        	if (msg.getData().containsKey("UUIDHASH31")) {
	        		id = msg.getData().getInt("UUIDHASH31");
	        	} else {
	        		id = msg.getData().getInt("DEVICEID");
	        	}
	        	int meshRequestId = msg.getData().getInt("MESHREQUESTID");
				if (this.parentActivity != null) {
					this.parentActivity.onMessageTimeout(expectedMsg, id, meshRequestId);
				}
				break;
	        // Multi-frame response: frames are appended to the device's buffer until it is exactly
	        // full, and repeated frames are skipped.
	        case 214:
			{
	        	int deviceId1 = msg.getData().getInt("DEVICEID");
	        	byte data[] = msg.getData().getByteArray("DATA");
	        	ByteBuffer buffer = dataBufferDeviceIdMap.get(deviceId1);
	        	
				
				// Only a frame of at least three bytes whose first byte is the signature opens a
				// buffer, so frames for a device with no open buffer and no signature are ignored.
				// Opening one also calls stopFrameTxForCommand for the device.
				if (buffer == null && data.length >= 3 && (0xFF & data[0]) == DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE) {
					DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
					deviceInfoProtocol.stopFrameTxForCommand(deviceId1);
					dataSize = 0;
	                if ( data.length > 1 ) {
	                    dataSize = 0xFF & data[1];
	                }
					
					// Capacity is the unsigned length byte plus 3, so 3 to 258 bytes; for example
					// data[1] = 10 gives a 13-byte buffer that completes once 13 bytes have been
					// stored.
					byte arr[] = new byte[dataSize+3];
					buffer = ByteBuffer.wrap(arr);
					dataBufferDeviceIdMap.put(deviceId1, buffer);
				}
				
				if (buffer != null) {
	            	// position() is the count of bytes already stored; 0 means this is the opening
	            	// frame, which is never treated as a repeat.
	            	int cnt = buffer.position();
	                boolean repeatframe = false;
	                // a frame equal to the last stored one is a repeat and is skipped
	            	if(cnt != 0){
	                    repeatframe = true;
	                    byte[] buffFrame = buffer.array();
	                    // The repeat check applies only to frames of 8 or more bytes when the
	                    // buffer already holds at least that many, comparing the frame with the
	                    // last data.length bytes written. With 8 bytes stored, an identical 8-byte
	                    // frame matches buffFrame[0..7] and is dropped.
	                    if (data.length >= 8 && cnt >= data.length){
	                        for( int i=0 ; i<data.length; i++){
	                            if(data[i] != buffFrame[cnt-data.length+i]){
	                                repeatframe = false;
	                                break;
	                            }
	                        }
	                    }else{
	                        repeatframe = false;
	                    }
	            	}
	                if(repeatframe == false){
		            	// A frame that would overflow is dropped but the buffer stays open.
		            	// arrayOffset() of a wrapped array is 0, so the whole frame is copied from
		            	// its start.
		            	if (data.length + cnt <= buffer.capacity()) {
							buffer.put(data, buffer.arrayOffset(), data.length);
		            	}
		            	
		            	// remaining() reaches 0 only when exactly capacity bytes arrived, e.g. 8
		            	// then 5 into a 13-byte buffer; the full buffer, position at its end, then
		            	// goes to performTaskBasedOnResult, which removes it from the map.
		            	cnt = buffer.remaining();
		            	if (cnt == 0) {
		            		performTaskBasedOnResult(deviceId1, buffer);
				        }
	                }
				}
				break;
			}
	        case 215:
			{
	        	int deviceId1 = msg.getData().getInt("DEVICEID");
	        	byte data[] = msg.getData().getByteArray("DATA");
	        	
				// Single-frame response with no reassembly: it is accepted only when
				// iLyfCommandDictionary holds a pending command for the device and the frame
				// belongs to that command.
				if (data != null && data.length > 2) {
					// First form: the low five bits of data[2] equal the pending command's code,
					// so for example data[2] = 0x25 matches a code of 0x05.
					if (DeviceInfoProtocolImpl.iLyfCommandDictionary.get(deviceId1) != null &&  DeviceInfoProtocolImpl.iLyfCommandDictionary.get(deviceId1).getiLyfProtocolCode() == (0x1F & data[2])) {
						long currentDataTime = Calendar.getInstance().getTimeInMillis();
						if ((currentDataTime - lastDataRecievedTime) < 2000) {
							// == compares array references, so only the very same array object
							// within 2000 ms of the last accepted frame counts as a repeat; an
							// equal copy is processed again.
							if (lastByteArrayReceived == data) {
								break;
							}
						} 
						lastDataRecievedTime = currentDataTime;
						lastByteArrayReceived = data;
						
						DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
						deviceInfoProtocol.stopFrameTxForCommand(deviceId1);
						// Wrapped at position 0 and passed straight to parsing.
						ByteBuffer buffer = ByteBuffer.wrap(data);
						performTaskBasedOnResult(deviceId1, buffer);
					} else if (data.length > 3 && DeviceInfoProtocolImpl.iLyfCommandDictionary.get(deviceId1) != null &&  (DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_FRAME_BIT_MAP == (0xFF & data[2])) && DeviceInfoProtocolImpl.iLyfCommandDictionary.get(deviceId1).getiLyfProtocolCode() == data[3]) {
						long currentDataTime = Calendar.getInstance().getTimeInMillis();
						if ((currentDataTime - lastDataRecievedTime) < 2000) {
							if (lastByteArrayReceived == data) {
								break;
							}
						} 
						lastDataRecievedTime = currentDataTime;
						lastByteArrayReceived = data;
						
						DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
						deviceInfoProtocol.stopFrameTxForCommand(deviceId1);
						ByteBuffer buffer = ByteBuffer.wrap(data);
						performTaskBasedOnResult(deviceId1, buffer);
					}
				}
	        	break;
			}
	        // Stream response: the same reassembly as what 214 but with no repeat check, and a
	        // first frame lacking the signature is discarded through the break.
	        case 216:
	        	int deviceId2 = msg.getData().getInt("DEVICEID");
	        	byte data[] = msg.getData().getByteArray("DATA");
	        	if (data != null) {
		        	ByteBuffer fragmentData = ByteBuffer.wrap(data);
		        	int sourceOffset;
		        	ByteBuffer buffer = dataBufferDeviceIdMap.get(deviceId2);
		        	if (buffer == null) {
		        		if (data.length >= 3 && (0xFF & data[0]) == DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE) {
		        			DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		        			deviceInfoProtocol.stopFrameTxForCommand(deviceId2);
		        			dataSize = 0;
		        			
		                    if ( data.length > 1 ) {
		                        dataSize = 0xFF & data[1];
		                    }
		                    
	            			byte arr[] = new byte[dataSize + 3];
	            			buffer = ByteBuffer.wrap(arr);
	            			dataBufferDeviceIdMap.put(deviceId2, buffer);
		        		} else {
		        			break;
		        		}
		    		}       
		        	
		        	sourceOffset = buffer.arrayOffset();
		        	
		        	// Only a frame that fits in the remaining space is stored; a larger one is
		        	// dropped and the buffer waits for further frames or for the retry timer's
		        	// onFinish to clear it.
		        	if (data.length <= buffer.remaining()) {
		        		buffer.put(data, sourceOffset, data.length);
		        	}
		        	
		        	if (buffer.remaining() == 0) {
						performTaskBasedOnResult(deviceId2, buffer);
	            	}
	        	}
	        	break;
	        case 217:
	        	if (this.parentActivity != null) {
		        	int progressInfo = msg.getData().getInt("PROGRESSINFO");
		        	String progressMessage = msg.getData().getString("PROGRESSMESSAGE");
					this.parentActivity.associationProgress(progressInfo, progressMessage);
	        	}
	        	break;	
        }
    }

	/**
	 * Stops and forgets the device's retry timer; the pending protocol command and any partial
	 * buffer are left as they are. For a device with no timer only the log record is written.
	 * Called on a successful response and when retries end.
	 */
	public void cancelRetries(int deviceIdentifier) {
		if (streamDataTimer != null) {
			LogInterface.createLogRecord(this.parentActivity,  TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "cancelRetries", "DeviceNumber: " + deviceIdentifier);
			MeshCountDownTimer timer = streamDataTimer.get(deviceIdentifier);
			if (timer != null) {
				timer.cancel();
				streamDataTimer.remove(deviceIdentifier);
			}
	
			System.gc();
		}
	}


	/**
	 * Arguments of the last send, kept so onFinish can resend the same command. Each send method
	 * fills only the fields its command needs, leaving the rest null or false, and deviceSettings
	 * serves both the get and the set device settings commands.
	 */
	public class APIParamsForRetry {
		public String oldPassword;
		public String mgmntPassword;
		public Rule rule;
		public boolean en;
		public Device deviceData;
		public List<Integer> deviceAccessList;
		public List<ProtocolSetting> deviceSettings;
		public List<ProtocolComponentSetting> componentSettings;		
	}

	/**
	 * Called after every send, including resends from onFinish, so the timer keyed by device
	 * number counts attempts across them. A device behind a remote gateway is keyed by its hash
	 * and always treated as reachable; a local device must be known to the service and in the
	 * connected state, otherwise any timer is dropped and nothing is reported upward.
	 */
	private void startRetryTimer(int timeout, int interval, Device device, int deviceCommandNum, APIParamsForRetry params) {
		Boolean devicefound = false;
		int deviceNumber = device.getDeviceId();
		if (device.getRemoteGateway() != null) { // for remote device
			devicefound = true;
			deviceNumber = device.getDeviceHash();
		} else {
            BleService bleService = this.service.get();
            Device deviceInfo = bleService != null ? bleService.getDeviceFromDeviceNumber(deviceNumber) : null;
            if (deviceInfo != null) {
                devicefound = deviceInfo.getState() == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() ? true:false;
            }
		}
		
		if (devicefound) {
			MeshCountDownTimer timer = streamDataTimer.get(deviceNumber);
			// Only the first send creates a timer. A later send to the same device, even of
			// another command, restarts the existing one, which keeps its first command code,
			// parameters and timeout.
			if (timer == null) {
				timer = new MeshCountDownTimer(timeout, interval, device, deviceCommandNum, params); 
				LogInterface.createLogRecord(this.parentActivity, TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "startRetryTimer()", "Starting Timer for DeviceNumber: " + String.format("0x%x",deviceNumber) + " code: " + String.valueOf((deviceCommandNum & 0xFF)) + " with timeout value " + timeout);
				timer.start();
				streamDataTimer.put(deviceNumber, timer);
			} else {
				// can_try_again counts this send; while still under the limit the same timer is
				// restarted for another full timeout.
				if (timer.can_try_again()) {
					LogInterface.createLogRecord(this.parentActivity, TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "startRetryTimer()", "Starting Timer again: " + String.format("0x%x",deviceNumber) + " code: " + String.valueOf((deviceCommandNum & 0xFF)) + " with timeout value " + timeout);
					timer.start();
				} else {
					LogInterface.createLogRecord(this.parentActivity, TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "startRetryTimer()", "Canceling Retries and sending error to upper layer for DeviceNumber: " + String.format("0x%x",deviceNumber) + " code: " + String.valueOf((deviceCommandNum & 0xFF)) + " with timeout value " + timeout);
					// Retries exhausted: the timer is removed, the protocol command cancelled, and
					// the service told through deviceProtocolCommandTimeout.
					cancelRetries(deviceNumber);
					DeviceInfoProtocolImpl.INSTANCE.cancelCommand(deviceNumber);
					if (this.parentActivity != null) {
						this.parentActivity.deviceProtocolCommandTimeout(device);
					}
				}
			}
		} else {
			LogInterface.createLogRecord(this.parentActivity, TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "startRetryTimer()", "Canceling Retries for DeviceNumber: " + String.format("0x%x",deviceNumber) + " code: " + String.valueOf((deviceCommandNum & 0xFF)) + " with timeout value " + timeout);
			cancelRetries(deviceNumber);
		}
	}

	/**
	 * Retry timer for one outstanding command; it ignores ticks and, when the full timeout
	 * expires, resends the command it was created for.
	 */
	public class MeshCountDownTimer extends CountDownTimer {
		private Device device;
		private int cmdNum;
		private int retries;
		private APIParamsForRetry params; 
		
		public MeshCountDownTimer(long start, long interval, Device device, int cmd, APIParamsForRetry param) {
			super(start, interval);
			this.device = device;
			this.cmdNum = cmd;
			this.params = param; 
			retries = 0;
		}
		/**
		 * Counts one retry per call and caps at DEVICE_COMMAND_RETRY_COUNT. From 0, successive
		 * calls return true, true, false. So after the first send, two resends restart the timer.
		 * The third resend, made from the third onFinish, finds no retries left, cancels the
		 * pending protocol command and ends with deviceProtocolCommandTimeout.
		 */
		public boolean can_try_again() {
			
			if (retries < DEVICE_COMMAND_RETRY_COUNT) {
				retries = retries + 1;
			}
			
			return retries < DEVICE_COMMAND_RETRY_COUNT;
		}
		@Override
		public void onFinish() {
			LogInterface.createLogRecord(MeshHandler.this.parentActivity, TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "MeshCountDownTimer:onFinish()", "DeviceNumber: " + String.format("0x%x",device.getDeviceId()) + " cmd: " + String.valueOf((cmdNum & 0xFF)));
			int deviceNumber = device.getDeviceId();
			if (device.getRemoteGateway() != null) { // for remote device
				deviceNumber = device.getDeviceHash();
			}		
			
			// The partial response and the pending command are cleared first, so the resend starts
			// from an empty reassembly.
			dataBufferDeviceIdMap.remove(deviceNumber);
			DeviceInfoProtocolImpl.INSTANCE.cancelCommand(deviceNumber);
			
			// resend the command that timed out
			switch(cmdNum&0xFF) {
				// Each resend goes back through startRetryTimer, which restarts this timer or ends
				// with a timeout report. params is null for commands sent without arguments, and
				// only cases whose send filled it read it. A code not listed sends nothing, so the
				// timer stays in streamDataTimer until cancelRetries.
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_DESCRIPTOR:
					sendGetDeviceDescriptorCommand(device);
					break;
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_DEVICE_SETTINGS:
					sendGetDeviceSettingCommand(device, this.params.deviceSettings);
					break;
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_ACCESS_LIST:
					sendGetDeviceAccessListCommand(device);
					break;
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_DESCRIPTOR:
					sendSetDeviceDescriptorCommand(device, this.params.deviceData.getName(), this.params.deviceData.getDescription(), this.params.deviceData.getDeviceComponents());
					break;
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_DEVICE_SETTINGS:
					sendSetDeviceSettingCommand(device, this.params.deviceSettings);
					break;
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_COMPONENT_SETTINGS:
					sendSetComponentSettingCommand(device, this.params.componentSettings);
					break;
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_ACCESS_LIST:
					sendSetAccessListCommand(device, this.params.deviceAccessList);
					break;
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_IDENTIFY:
					sendGetIdentifyCommand(device, this.params.mgmntPassword);
					break;
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_MANAGER_PASSCODE:
					sendSetManagerPasscode(device, this.params.oldPassword, this.params.mgmntPassword);
					break;
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_RULE:
					sendGetRuleStatus(device);
					break;
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_RULE:
					sendSetRule(device, this.params.en, this.params.rule);
					break;
				case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_USAGE_DATA:
					sendGetUsage(device);
				default:
					break;
			}
		}

		/**
		 * Empty, so the interval given to the constructor has no effect beyond the tick rate; only
		 * expiry matters.
		 */
		@Override
		public void onTick(long arg0) {
			
		}
		
	}
	/**
	 * Doubles every command timeout for devices reached through a remote gateway, e.g. the 15000
	 * ms descriptor timeout becomes 30000 ms.
	 */
	private int getRemoteFactor(Device device) {
		int remoteFactor = 1;
		
		if (device.getRemoteGateway() != null) {
			remoteFactor = 2;
		}
		return remoteFactor;
		
	}
	/**
	 * Each send method follows the same order: hand the command to the protocol first, then start
	 * the retry timer, so a resend from onFinish transmits before the retry is counted.
	 */
	public void sendGetIdentifyCommand(Device device, String mgmtPasscode) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendGetDeviceAccessCommand(device, mgmtPasscode);
		APIParamsForRetry objectToPass = new APIParamsForRetry();
		objectToPass.mgmntPassword = mgmtPasscode;
		// Timeout 10000 ms, or 20000 ms through a remote gateway; the second argument is the tick
		// interval.
		startRetryTimer(10000 * getRemoteFactor(device), 	2500,	device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_IDENTIFY, objectToPass);
	}
	
	public void sendGetDeviceSettingCommand(Device device, List<ProtocolSetting> deviceSettings) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendGetDeviceSettingsCommand(device, deviceSettings);
		APIParamsForRetry objectToPass = new APIParamsForRetry();
		objectToPass.deviceSettings = deviceSettings;
		startRetryTimer(5000 * getRemoteFactor(device), 	2500,	device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_DEVICE_SETTINGS, objectToPass);
	}
	
	public void sendGetDeviceAccessListCommand(Device device) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendGetAccessListCommand(device);
		// No arguments need keeping for a resend, so params is null.
		startRetryTimer(10000 * getRemoteFactor(device), 	5000,	device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_ACCESS_LIST, null);
	}
	
	public void sendGetDeviceDescriptorCommand(Device device) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendGetDeviceDescriptorCommand(device);
		startRetryTimer(15000 * getRemoteFactor(device), 	5000,	device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_DESCRIPTOR, null);
	}
	
	public void sendSetDeviceDescriptorCommand(Device device, String name, String description, List<Component> components) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendSetDeviceDescriptorCommand(device, name, description, components);
		APIParamsForRetry objectToPass = new APIParamsForRetry();
		// A separate Device carries the name, description and components, so onFinish can pass the
		// same values again on resend.
		Device deviceobj = new Device();
		deviceobj.setName(name);
		deviceobj.setDescription(description);
		deviceobj.setDeviceComponents(components);
		objectToPass.deviceData = deviceobj;
		startRetryTimer(15000 * getRemoteFactor(device), 5000, device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_DESCRIPTOR, objectToPass);
	}
	
	public void sendSetAccessListCommand(Device device, List<Integer> accessList) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendSetAccessListCommand(device, accessList);
		APIParamsForRetry objectToPass = new APIParamsForRetry();
		objectToPass.deviceAccessList = accessList;
		startRetryTimer(10000 * getRemoteFactor(device), 5000, device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_ACCESS_LIST, objectToPass);
	}
	
	public void sendSetDeviceSettingCommand(Device device, List<ProtocolSetting> deviceSettings) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendSetDeviceSettingsCommand(device, deviceSettings);
		APIParamsForRetry objectToPass = new APIParamsForRetry();
		objectToPass.deviceSettings = deviceSettings;
		startRetryTimer(5000 * getRemoteFactor(device),	2500, device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_DEVICE_SETTINGS, objectToPass);
	}
	
	public void sendSetComponentSettingCommand(Device device, List<ProtocolComponentSetting> componentSettings) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendSetComponentSettingsCommand(device, componentSettings);
		APIParamsForRetry objectToPass = new APIParamsForRetry();
		objectToPass.componentSettings = componentSettings;
		// Longest timeout among these commands: 20000 ms, or 40000 ms for a remote device.
		startRetryTimer(20000 * getRemoteFactor(device), 2500, device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_COMPONENT_SETTINGS, objectToPass);
	}
	
	public void sendSetManagerPasscode(Device device, String oldPasscode, String newPasscode) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendSetManagerPasscodeCommand(device, oldPasscode, newPasscode);
		APIParamsForRetry objectToPass = new APIParamsForRetry();
		// Both passcodes are kept so that a resend repeats the same change.
		objectToPass.mgmntPassword = newPasscode;
		objectToPass.oldPassword = oldPasscode; 
		startRetryTimer(10000 * getRemoteFactor(device), 2500, device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_MANAGER_PASSCODE, objectToPass);
		
	}
	
	public void sendGetRuleStatus(Device device) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendGetRuleCommand(device);
		startRetryTimer(5000 * getRemoteFactor(device), 2500, device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_RULE, null);
		
	}
	
	public void sendGetUsage(Device device) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendGetUsageDataCommand(device, 4);
		startRetryTimer(10000 * getRemoteFactor(device), 2500, device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_USAGE_DATA, null);
		
	}
	
	public void sendSetRule(Device device, boolean enable, Rule rule) {
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		deviceInfoProtocol.sendSetRuleCommand(device,enable,rule);
		APIParamsForRetry objectToPass = new APIParamsForRetry();
		objectToPass.en = enable;
		objectToPass.rule = rule; 		
		startRetryTimer(15000 * getRemoteFactor(device), 2500, device, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_RULE, objectToPass);
	}
	
	// Parse the collected response and pass it on
	private void performTaskBasedOnResult(int deviceNumber, ByteBuffer mByteBuffer) {
		// The buffer is removed before parsing, so the next signature frame opens a fresh one even
		// if parsing yields nothing. A null or empty result is dropped without touching the retry
		// timer, which may then resend.
		this.dataBufferDeviceIdMap.remove(deviceNumber);
		DeviceInfoProtocol deviceInfoProtocol = DeviceInfoProtocolImpl.INSTANCE;
		Map<String, Object> userInfo = deviceInfoProtocol.parseResponse(deviceNumber, mByteBuffer);
		if (userInfo != null && userInfo.isEmpty() == false) {
			notifyUpperLayers(userInfo, deviceNumber);
		}
	}

	
	/**
	 * Dispatches by the parsed response code to the service callback for that kind of response.
	 */
	public void notifyUpperLayers(Map<String, Object> userInfo, int deviceNumber) {
		Object respData;
		int responseCode;
		if (userInfo == null || userInfo.size() == 0){
			return;
		}
		// Unboxes the stored Integer, so the map must hold the response code key with an Integer
		// value.
		responseCode = (int) userInfo.get(DeviceInfoProtocolImpl.ILYF_RESPONSE_DEVICE_RESPONSE_CODE);
		this.parentActivity = service.get();
		LogInterface.createLogRecord(this.parentActivity, TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "notifyUpperLayers",  "ResponseCode: " + String.valueOf(responseCode));
		// A frame bit map reporting a communication error returns before cancelRetries, so the
		// timer keeps running and the command is resent when it expires.
		if (responseCode == DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_FRAME_BIT_MAP && ((String)userInfo.get(DeviceInfoProtocolImpl.ILYF_RESPONSE_DEVICE_RESPONSE_DATA)).equalsIgnoreCase("iLyfCommunicationError")) {
			return; 
		}
		// Every other response stops the retries, including a code with no case below.
		cancelRetries(deviceNumber);
		
		switch (responseCode) {
		case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_DESCRIPTOR:
			this.parentActivity.descriptorDataReceived(deviceNumber, (Device)userInfo.get(DeviceInfoProtocolImpl.ILYF_RESPONSE_DEVICE_RESPONSE_DATA));
			break;
		case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_ACCESS_LIST:
			this.parentActivity.deviceAccessListRecived(deviceNumber,(List<Integer>) userInfo.get(DeviceInfoProtocolImpl.ILYF_RESPONSE_DEVICE_RESPONSE_DATA));
			break;
		case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_LOG_RECORDS:
			respData = userInfo.get(DeviceInfoProtocolImpl.ILYF_RESPONSE_DEVICE_RESPONSE_DATA);
			break;
		case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_RULE:
			this.parentActivity.ruleRespReceived(deviceNumber,(byte[]) userInfo.get(DeviceInfoProtocolImpl.ILYF_RESPONSE_DEVICE_RESPONSE_DATA));
			break;
		case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_DEVICE_SETTINGS:
			this.parentActivity.deviceSettingReceived(deviceNumber, (List<ProtocolSetting>) userInfo.get(DeviceInfoProtocolImpl.ILYF_RESPONSE_DEVICE_RESPONSE_DATA));
			break;
		case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_FRAME_BIT_MAP:
			this.parentActivity.frameBitMapReceived(deviceNumber, (String)userInfo.get(DeviceInfoProtocolImpl.ILYF_RESPONSE_DEVICE_RESPONSE_DATA), true);
			break;
		case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_USAGE_DATA:
			this.parentActivity.usageRespReceived(deviceNumber, (List) userInfo.get(DeviceInfoProtocolImpl.ILYF_RESPONSE_DEVICE_RESPONSE_DATA));
			break;
		case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_IDENTIFY:
			{
				// The identify data is a list: element 0 is the status and element 1 optional
				// component settings. A list holding only a status, or a second element that is
				// not a List, leaves components null.
				List<Object> list = (List<Object>) userInfo.get(DeviceInfoProtocolImpl.ILYF_RESPONSE_DEVICE_RESPONSE_DATA);
				int status = (int) list.get(0);
				List<ProtocolComponentSetting> components = null;
				try {
					components = (List<ProtocolComponentSetting>) list.get(1);
				} catch (Exception E) {
					components = null;
				}
				this.parentActivity.identifyDataReceived(deviceNumber, status, components);
			}
			break;
			
		}	
	}
	
}
