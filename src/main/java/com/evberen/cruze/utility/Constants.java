/*
 * Holds shared numeric constants and the device connection states, each tied to an int code.
 * getNumber turns a state into its code and getValue turns a code back into a state.
 */
package com.evberen.cruze.utility;

public class Constants
{

    public static final int ILYF_CONSTANT_BLE_AUTOSCAN_TIMEOUT_COUNTER = 10;

    public enum ILYF_ENUM_DEVICE_STATE
    {
        ILYF_ENUM_DEVICE_STATE_UNKNOWN(-1),
        /**
         * AutoCharge compares device states with these codes through getNumber.
         */
        ILYF_ENUM_DEVICE_STATE_CONNECTED(0),
        ILYF_ENUM_DEVICE_STATE_CONNECTING(1),
        ILYF_ENUM_DEVICE_STATE_DISCONNECTING(2),
        ILYF_ENUM_DEVICE_STATE_DISCONNECTED(3),
        ILYF_ENUM_DEVICE_STATE_OFFLINE(4);

        int number;
        private ILYF_ENUM_DEVICE_STATE(int number)
        {
            this.number = number;
        }
        /**
         * Maps a code back to its state; any code outside -1 to 4 returns null, so callers must
         * check for it.
         */
        public static ILYF_ENUM_DEVICE_STATE getValue(int number)
        {
            return number == (-1) ? ILYF_ENUM_DEVICE_STATE_UNKNOWN :
                             number == 0 ? ILYF_ENUM_DEVICE_STATE_CONNECTED :
                             number == 1 ? ILYF_ENUM_DEVICE_STATE_CONNECTING :
                             number == 2 ? ILYF_ENUM_DEVICE_STATE_DISCONNECTING :
                             number == 3 ? ILYF_ENUM_DEVICE_STATE_DISCONNECTED :
                             number == 4 ? ILYF_ENUM_DEVICE_STATE_OFFLINE : null;
        }
        public int getNumber()
        {
            return number;
        }
    }


}
