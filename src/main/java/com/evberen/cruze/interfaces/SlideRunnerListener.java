/*
 * Reports a parameter change and delivers raw JPEG bytes received from the network.
 */
package com.evberen.cruze.interfaces;

public interface SlideRunnerListener {

    void onParameterChanged();
    void onImageRecievedFromNetwork(byte[] rawBytesJpeg);
}
