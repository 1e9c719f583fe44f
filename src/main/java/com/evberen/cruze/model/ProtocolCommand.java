/*
 * Tracks one command sent to a device: its raw bytes, target device, protocol code, timeout, send
 * time and a status taken from the constants below. The command is split into a list of
 * ProtocolFrame objects, and a command can point to a main command it belongs to. The static
 * getters return the same status constants as methods. Nothing here changes status or frames by
 * itself; callers move the command through its states with the setters.
 */
package com.evberen.cruze.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProtocolCommand {
    //create value objects for fields

    private byte[] iLyfCommand;         //Actual Command That was sent
    private int iLyfDeviceNumber;    //SystemwideDeviceID/Device Number
    private int iLyfProtocolCode; //Protocol Code
    private int iLyfCommandTimeout;     //Total time out allowed for command for this iLyfDeviceID
    /**
     * Being an int, this starts at 0, which equals ILYF_PROTOCOL_COMMAND_STATUS_SENDING, until a
     * caller sets it.
     */
    private int iLyfStatus;             //Command status
    private Date iLyfCommandSentTime;     //Time command was sent
    private int iLyfDeviceHash;      //Device hash
    /**
     * Null when this command is itself a main command or was never linked to one.
     */
    private ProtocolCommand iLyfMainCommand;     //Main command this command belongs to
    /**
     * Starts empty; the getter returns this list itself, so frames are added to it in place.
     */
    private List<ProtocolFrame> iLyfFrames = new ArrayList<ProtocolFrame>();
    private Device iLyfDevice = null;
    /**
     * Held as an Integer but read and written as int; it starts at 0 and the setter takes an int,
     * so the getter's unboxing cannot meet null.
     */
    private Integer iLyfUid = 0;
    private String iLyfRemoteUser = null;

    /**
     * Status values: 0 while sending, 1 while waiting for a transport acknowledgement, 2 while
     * waiting for a response, and -1 on error.
     */
    public static final int ILYF_PROTOCOL_COMMAND_STATUS_SENDING = 0;
    public static final int ILYF_PROTOCOL_COMMAND_STATUS_WAITING_FOR_TRANSPORT_ACK = 1;
    public static final int ILYF_PROTOCOL_COMMAND_STATUS_WAITING_FOR_RESP = 2;
    public static final int ILYF_PROTOCOL_COMMAND_STATUS_ERROR = -1;


    public byte[] getiLyfCommand() {
        return iLyfCommand;
    }

    public void setiLyfCommand(byte[] iLyfCommand) {
        this.iLyfCommand = iLyfCommand;
    }

    public int getiLyfDeviceNumber() {
        return iLyfDeviceNumber;
    }

    public void setiLyfDeviceNumber(int iLyfDeviceNumber) {
        this.iLyfDeviceNumber = iLyfDeviceNumber;
    }

    public int getiLyfProtocolCode() {
        return iLyfProtocolCode;
    }

    public void setiLyfProtocolCode(int iLyfProtocolCode) {
        this.iLyfProtocolCode = iLyfProtocolCode;
    }

    public int getiLyfCommandTimeout() {
        return iLyfCommandTimeout;
    }

    public void setiLyfCommandTimeout(int iLyfCommandTimeout) {
        this.iLyfCommandTimeout = iLyfCommandTimeout;
    }

    public int getiLyfStatus() {
        return iLyfStatus;
    }

    public void setiLyfStatus(int iLyfStatus) {
        this.iLyfStatus = iLyfStatus;
    }

    public Date getiLyfCommandSentTime() {
        return iLyfCommandSentTime;
    }

    public void setiLyfCommandSentTime(Date iLyfCommandSentTime) {
        this.iLyfCommandSentTime = iLyfCommandSentTime;
    }

    public int getiLyfDeviceHash() {
        return iLyfDeviceHash;
    }

    public void setiLyfDeviceHash(int iLyfDeviceHash) {
        this.iLyfDeviceHash = iLyfDeviceHash;
    }

    public ProtocolCommand getiLyfMainCommand() {
        return iLyfMainCommand;
    }

    public void setiLyfMainCommand(ProtocolCommand iLyfMainCommand) {
        this.iLyfMainCommand = iLyfMainCommand;
    }

    public List<ProtocolFrame> getiLyfFrames() {
        return iLyfFrames;
    }

    public void setiLyfFrames(List<ProtocolFrame> iLyfFrames) {
        this.iLyfFrames = iLyfFrames;
    }


    public static int getIlyfProtocolCommandStatusSending() {
        return ILYF_PROTOCOL_COMMAND_STATUS_SENDING;
    }

    public static int getIlyfProtocolCommandStatusWaitingForTransportAck() {
        return ILYF_PROTOCOL_COMMAND_STATUS_WAITING_FOR_TRANSPORT_ACK;
    }

    public static int getIlyfProtocolCommandStatusWaitingForResp() {
        return ILYF_PROTOCOL_COMMAND_STATUS_WAITING_FOR_RESP;
    }

    public static int getIlyfProtocolCommandStatusError() {
        return ILYF_PROTOCOL_COMMAND_STATUS_ERROR;
    }

    public int getiLyfUid() {
        return iLyfUid;
    }

    public void setiLyfUid(int iLyfUid) {
        this.iLyfUid = iLyfUid;
    }

    public Device getiLyfDevice() {
        return iLyfDevice;
    }

    public void setiLyfDevice(Device iLyfDevice) {
        this.iLyfDevice = iLyfDevice;
    }

    public String getiLyfRemoteUser() {
        return iLyfRemoteUser;
    }

    public void setiLyfRemoteUser(String iLyfRemoteUser) {
        this.iLyfRemoteUser = iLyfRemoteUser;
    }
}
