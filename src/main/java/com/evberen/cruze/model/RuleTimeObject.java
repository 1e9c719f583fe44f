/*
 * Plain holder for a time interval, made of a unit code and a value, identified by both a long id
 * and an int timeObjectId; no method converts between units.
 */
package com.evberen.cruze.model;

public class RuleTimeObject {
    /**
     * Kept apart from timeObjectId; all fields start at 0.
     */
    private long id;
    private int timeObjectId;
    private int timeIntervalUnit;
    private int timeIntervalVal;
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTimeObjectId() {
        return timeObjectId;
    }

    public void setTimeObjectId(int timeObjectId) {
        this.timeObjectId = timeObjectId;
    }

    public int getTimeIntervalUnit() {
        return timeIntervalUnit;
    }

    public void setTimeIntervalUnit(int timeIntervalUnit) {
        this.timeIntervalUnit = timeIntervalUnit;
    }

    public int getTimeIntervalVal() {
        return timeIntervalVal;
    }

    public void setTimeIntervalVal(int timeIntervalVal) {
        this.timeIntervalVal = timeIntervalVal;
    }

}
