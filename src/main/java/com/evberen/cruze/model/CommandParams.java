/*
 * Public-field holder for one command: raw data, device or device hash, and user name.
 */
package com.evberen.cruze.model;

public class CommandParams {
    public byte[] data;
    public Device device;
    public Integer deviceHash;
    public String user;
}
