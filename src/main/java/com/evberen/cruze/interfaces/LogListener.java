/*
 * Single callback reporting, as a boolean, whether log records are available.
 */
package com.evberen.cruze.interfaces;

public interface LogListener {
    void LogRecordsAvailable(boolean available);
}
