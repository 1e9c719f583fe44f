/*
 * Single callback that passes an int control code to a registered feed generator.
 */
package com.evberen.cruze.interfaces;

public interface LiveFeedGenerator {
    void liveFeedGeneratorControl(int control);
}
