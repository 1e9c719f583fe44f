/*
 * Holds one frame of a protocol command: its bytes, id, retry count, status, timeout and send
 * time. It also keeps the Android Handler and the Runnable posted on it for this frame, so the
 * pending work can be found again later. Status uses the constants below: -1 not sent, 0 sent, 1
 * transport acknowledged, 2 device acknowledged. Every field starts null, status included, until a
 * caller sets it.
 */
package com.evberen.cruze.model;

import android.os.Handler;

import java.util.Date;

public class ProtocolFrame {

    private byte[] iLyfFrame;
    private Integer iLyfId;
    /**
     * Null until set, so a caller counting retries must set it, for example to 0, before unboxing
     * it to add one.
     */
    private Integer iLyfRetryCount;
    /**
     * Not set to ILYF_PROTOCOL_FRAME_STATUS_NOT_SENT by default; comparing it with the int
     * constants while it is still null throws NullPointerException on unboxing.
     */
    private Integer iLyfStatus;
    private Integer iLyfFrameTimeout; //Frame timeout
    private Date iLyfFrameSentTime;
    private Handler iLyfFrameHandler; //Handler on which the frame runnable is posted
    private Runnable iLyfFrameRunnable; //Runnable that will be running in handler.

    public static final int ILYF_PROTOCOL_FRAME_STATUS_NOT_SENT = -1;
    public static final int ILYF_PROTOCOL_FRAME_STATUS_SENT = 0;
    public static final int ILYF_PROTOCOL_FRAME_STATUS_TRANSPORT_ACK = 1;
    public static final int ILYF_PROTOCOL_FRAME_STATUS_DEVICE_ACK = 2;

    public byte[] getiLyfFrame() {
        return iLyfFrame;
    }

    public void setiLyfFrame(byte[] iLyfFrame) {
        this.iLyfFrame = iLyfFrame;
    }

    public Integer getiLyfId() {
        return iLyfId;
    }

    public void setiLyfId(Integer iLyfId) {
        this.iLyfId = iLyfId;
    }

    public Integer getiLyfRetryCount() {
        return iLyfRetryCount;
    }

    public void setiLyfRetryCount(Integer iLyfRetryCount) {
        this.iLyfRetryCount = iLyfRetryCount;
    }

    public Integer getiLyfStatus() {
        return iLyfStatus;
    }

    public void setiLyfStatus(Integer iLyfStatus) {
        this.iLyfStatus = iLyfStatus;
    }

    public Integer getiLyfFrameTimeout() {
        return iLyfFrameTimeout;
    }

    public void setiLyfFrameTimeout(Integer iLyfFrameTimeout) {
        this.iLyfFrameTimeout = iLyfFrameTimeout;
    }

    public Date getiLyfFrameSentTime() {
        return iLyfFrameSentTime;
    }

    /**
     * With getiLyfFrameRunnable, this gives the pair Handler.removeCallbacks needs to cancel the
     * frame's pending run.
     */
    public Handler getiLyfFrameHandler() {
        return iLyfFrameHandler;
    }

    public void setiLyfFrameHandler(Handler iLyfFrameHandler) {
        this.iLyfFrameHandler = iLyfFrameHandler;
    }

    public Runnable getiLyfFrameRunnable() {
        return iLyfFrameRunnable;
    }

    public void setiLyfFrameRunnable(Runnable iLyfFrameRunnable) {
        this.iLyfFrameRunnable = iLyfFrameRunnable;
    }

    /**
     * The Date is stored as given, not copied.
     */
    public void setiLyfFrameSentTime(Date iLyfFrameSentTime) {
        this.iLyfFrameSentTime = iLyfFrameSentTime;
    }

    public static int getIlyfProtocolFrameStatusNotSent() {
        return ILYF_PROTOCOL_FRAME_STATUS_NOT_SENT;
    }

    public static int getIlyfProtocolFrameStatusSent() {
        return ILYF_PROTOCOL_FRAME_STATUS_SENT;
    }

    public static int getIlyfProtocolFrameStatusTransportAck() {
        return ILYF_PROTOCOL_FRAME_STATUS_TRANSPORT_ACK;
    }

    public static int getIlyfProtocolFrameStatusDeviceAck() {
        return ILYF_PROTOCOL_FRAME_STATUS_DEVICE_ACK;
    }
}
