/*
 * Describes when a rule fires: a random trigger id, a Calendar time and a repeat interval that
 * starts at 0. The time can be read or written as whole minutes since the epoch, or read as
 * seconds through CommonUtils.
 */
package com.evberen.cruze.model;

import com.evberen.cruze.utility.CommonUtils;

import java.util.Calendar;
import java.util.Random;

public class TriggerEvent {
    private long id;
    private int triggerId;
    private int repeatEventInterval;
    private Calendar trigTime;

    public TriggerEvent(){
        triggerId=createTriggerId();
        repeatEventInterval=0;
    }
    public int createTriggerId() {
        int trigId = 0;
        Random randomNumber = new Random();
        trigId = randomNumber.nextInt();
        return trigId;
    }
    public long getId() {return id;}

    public void setId(long id) {this.id=id;}

     public int getTriggerId() {return triggerId;}

    public void setTriggerId(int triggerId) {this.triggerId=triggerId;}

    public Calendar getTriggerTime(){return trigTime;}

    public void setTriggerTime(Calendar trigTime) {this.trigTime=trigTime;}

    /**
     * Divides epoch milliseconds by 60000 with integer division, so 90,000 ms gives 1; throws
     * NullPointerException while trigTime is null.
     */
    public long getTriggerTimeInMins(){
         long timeInMills=trigTime.getTimeInMillis();
         long timeInMins=timeInMills/(1000*60);
        return  timeInMins;
    }

    public long getTriggerTimeInSecsRelativeToDevice(){
        // The result from CommonUtils is divided by 1000 with truncation, e.g. 2,500 gives 2.
        long timeInSecs=CommonUtils.getRelativeTimeIntervalInMils(trigTime);
        timeInSecs=timeInSecs/1000;
        return timeInSecs;
    }

    /**
     * The multiply is done in long because timeInMins is long, so large values do not wrap in int.
     * A round trip through getTriggerTimeInMins drops seconds: 12:00:45 comes back as 12:00:00.
     */
    public void setTriggerTimeFromMins(long timeInMins){
        Calendar cal=Calendar.getInstance();
        long timeInMills=timeInMins * 60 * 1000;
        cal.setTimeInMillis(timeInMills);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        trigTime=cal;
    }

    public int getRepeatEventInterval() {
        return repeatEventInterval;
    }

    public void setRepeatEventInterval(int repeatEventinMins) {
        this.repeatEventInterval = repeatEventinMins;
    }

}
