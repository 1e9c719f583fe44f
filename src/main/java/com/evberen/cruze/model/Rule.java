/*
 * Models an automation rule for a device type: a trigger and two activity lists, one for when the
 * rule is met and one for when it is missed. The Device constructor fills a ready rule: a random
 * id, a time trigger set to now that does not repeat, and one fresh activity in each list, whose
 * ids are recorded as the list heads. The no-argument constructor leaves every field zero or null.
 * The Boolean-keyed accessors pick the met list or head when passed true and the miss list or head
 * when passed false.
 */
package com.evberen.cruze.model;

import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class Rule {
    private long id;
    private int ruleNum;
    private int ruleId;
    private int deviceType;
    private String ruleName;
    private String imagePath;
    private int triggerType;
    private TriggerEvent triggerEvent;
    private int triggerId;
    private List<iLyfActivity> metActivityList;
    private  int headMetActivityListId;
    private List<iLyfActivity> missActivityList;
    private int headMissActivityListId;

    public Rule() {
    }

    public Rule(Device dv) {
        // nextInt covers the whole int range, negatives and 0 included, and no check is made
        // against ids already in use.
        ruleId = createRuleId();
        deviceType = dv.getDeviceType();
        ruleName = "unknown rule";
        imagePath = null;
        // The trigger type defaults to the time-based value of the protocol enum.
        triggerType = DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber();
        triggerEvent = new TriggerEvent();
        Calendar currCal = Calendar.getInstance();
        currCal.setTimeInMillis(System.currentTimeMillis());
        triggerEvent.setTriggerTime(currCal);
        triggerEvent.setRepeatEventInterval(0);
        // The id is copied once here; later calls to setTriggerEvent or setTriggerId do not keep
        // the two in step.
        triggerId = triggerEvent.getTriggerId();
        metActivityList = new ArrayList<iLyfActivity>();
        iLyfActivity firstMetActivity = new iLyfActivity();
        firstMetActivity.setActivityInMetList(true);
        metActivityList.add(firstMetActivity);
        // The head ids record the first activity of each list; a caller that reorders or replaces
        // a list must update the head with setHeadActivityId.
        headMetActivityListId = firstMetActivity.getActivityId();
        missActivityList = new ArrayList<iLyfActivity>();
        iLyfActivity firstMissActivity = new iLyfActivity();
        // false marks this activity as belonging to the miss list, matching the list it is added
        // to.
        firstMissActivity.setActivityInMetList(false);
        missActivityList.add(firstMissActivity);
        headMissActivityListId=firstMissActivity.getActivityId();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRuleId() {
        return ruleId;
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    public int createRuleId() {
        int newRuleId = 0;
        // A new Random per call gives independent random ints, with no uniqueness.
        Random randomNumber = new Random();
        newRuleId = randomNumber.nextInt();
        return newRuleId;
    }

    /**
     * Same scheme as createRuleId; the constructor takes its trigger id from TriggerEvent instead
     * of calling this.
     */
    public int createTriggerId() {
        int trigId = 0;
        Random randomNumber = new Random();
        trigId = randomNumber.nextInt();
        return trigId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public int getTriggerId() {
        return triggerId;
    }
    public void setTriggerEvent(TriggerEvent te) { triggerEvent=te;}

    public TriggerEvent getTriggerEvent() {return triggerEvent;}

    public void setTriggerId(int triggerId) {
        this.triggerId = triggerId;
    }

    public int getRuleNum() {return ruleNum;}

    public void setRuleNum(int ruleNum) {this.ruleNum=ruleNum;}

    /**
     * met is unboxed, so passing null throws NullPointerException; the same holds for the setters
     * below.
     */
    public int getHeadActivityId(Boolean met) {return met ? headMetActivityListId : headMissActivityListId;}

    public void setHeadActivityId(Boolean met,int headActivityId) {
        if(met==true)
            headMetActivityListId=headActivityId;
        else
            headMissActivityListId=headActivityId;
    }


    /**
     * Returns the stored list itself, so changes made through it change the rule.
     */
    public List<iLyfActivity>getActivityList(Boolean met) {
        return met ? metActivityList : missActivityList;
    }

    public void setActivityList(Boolean met, List<iLyfActivity> al) {
       if(met==true)
        metActivityList=al;
        else
        missActivityList=al;
    }

}
