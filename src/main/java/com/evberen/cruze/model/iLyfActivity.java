/*
 * Describes one activity step in a rule's met or miss list. Each activity gets a random int id and
 * keeps next and previous activity ids, so the lists can be walked by id. It also holds a type, a
 * wait interval, a data payload, a profile id and a separate control next-activity id. The met or
 * miss flag stays null until set, as Rule does when it creates its first activities.
 */
package com.evberen.cruze.model;

import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;

import java.util.Random;

public class iLyfActivity {
    private long id;
    private int activityId;
    private int activityType;
    private Boolean activityInMetList;
    private int nextActivityId;
    private int prevActivityId;
    private int activityWaitInterval;
    private byte[] activityData;
    private int activityProfileId;
    private int activityControlNextActivityId;


    public iLyfActivity() {
        // The payload starts as 5 zero bytes; setActivityData stores any array as given, with no
        // length check.
        activityData = new byte[5];
        // The profile id starts at -1, while the control next id below starts at 0.
        activityProfileId = -1;
        activityControlNextActivityId=0;
        // Random ids are not checked for uniqueness, and a random id may itself equal -1, the
        // starting next and previous value.
        activityId = createActivityId();
        nextActivityId = -1;
        prevActivityId = -1;
        activityType = DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN.getNumber();
        activityWaitInterval = 0;
    }

    public int createActivityId() {
        int actId = 0;
        Random randomNumber = new Random();
        actId = randomNumber.nextInt();
        return actId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    /**
     * Boolean: returns null for an activity whose list was never set, and unboxing that throws.
     */
    public Boolean getActivityInMetList() {
        return activityInMetList;
    }

    public void setActivityInMetList(Boolean activityInMetList) {
        this.activityInMetList = activityInMetList;
    }


    public int getActivityType() {
        return activityType;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public int getActivityWaitInterval() {
        return activityWaitInterval;
    }

    public void setActivityWaitInterval(int activityWaitInterval) {
        this.activityWaitInterval = activityWaitInterval;
    }

    public int getActivityProfileId() {
        return activityProfileId;
    }

    public void setActivityProfileId(int activityProfileId) {
        this.activityProfileId = activityProfileId;
    }

    public int getActivityControlNextActivityId() {
        return activityControlNextActivityId;
    }

    public void setActivityControlNextActivityId(int activityControlNextActivityId) {
        this.activityControlNextActivityId = activityControlNextActivityId;
    }
    public int getNextActivityId() {
        return nextActivityId;
    }

    public void setNextActivityId(int nextActivityId) {
        this.nextActivityId = nextActivityId;
    }

    public int getPrevActivityId() {
        return prevActivityId;
    }

    public void setPrevActivityId(int prevActivityId) {
        this.prevActivityId = prevActivityId;
    }

    public byte[] getActivityData() {
        return activityData;
    }

    public void setActivityData(byte[] activityData) {
        this.activityData = activityData;
    }


}
