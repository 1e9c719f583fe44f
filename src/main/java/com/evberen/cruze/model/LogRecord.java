package com.evberen.cruze.model;

import com.evberen.cruze.activity.ActivityDashboard;

/**
 * One row of the Log table. time is in epoch milliseconds. generator is the id of the user that
 * made the record: ActivityDashboard.currentUserId (0 before it is loaded) for records made on
 * this phone, or the id of the remote gateway the record was fetched from.
 */
public class LogRecord {

    private long id;
    private long time;
    private String source;
    private int severity;
    private String subject;
    private String detail;
    private int generator;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getGenerator() {
        return generator;
    }

    public void setGenerator(int generator) {
        this.generator = generator;
    }

    /**
     * There is no column for this: a record is local when this phone's current user made it, or
     * when it was made before the dashboard loaded that user (setup, login, a service started at
     * boot), which stores 0.
     */
    public boolean isLocal() {
        return generator == 0 || generator == ActivityDashboard.currentUserId;
    }
}
