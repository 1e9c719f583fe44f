package com.evberen.cruze.model;

/**
 * A zone of a device in user mode. It has no members yet.
 */
public class Zone {
}
