/*
 * Holds the integer codes of a switch device: component types, switch property ids and lock
 * values, plus byte masks and shifts for unpacking packed fields. The two public enums map an int
 * back to a constant through getValue and out again through getNumber. The other enums expose
 * their value field directly.
 */
package com.evberen.cruze.protocol;

public class DeviceInfoProtocolCodesSwitch {

    /**
     * Component type codes run from 0 to 4.
     */
    public enum ILYF_ENUM_COMPONENT_TYPE {
        ILYF_ENUM_COMPONENT_TYPE_UNKNOWN(0),
        ILYF_ENUM_COMPONENT_TYPE_SWITCH(1),
        ILYF_ENUM_COMPONENT_TYPE_REGULATED_SWITCH(2),
        ILYF_ENUM_COMPONENT_TYPE_SOCKET(3),
        ILYF_ENUM_COMPONENT_TYPE_TIMER(4);

        final int value;
        private ILYF_ENUM_COMPONENT_TYPE(int v){
            value = v;
        }

        /**
         * Tests the codes in order: getValue(3) gives SOCKET, while getValue(5) or a negative int
         * gives null, so callers must check for null.
         */
        public static ILYF_ENUM_COMPONENT_TYPE getValue(int v) {
            return (v == 0) ? ILYF_ENUM_COMPONENT_TYPE_UNKNOWN :
                    (v == 1) ? ILYF_ENUM_COMPONENT_TYPE_SWITCH :
                            (v == 2) ? ILYF_ENUM_COMPONENT_TYPE_REGULATED_SWITCH :
                                    (v == 3) ? ILYF_ENUM_COMPONENT_TYPE_SOCKET :
                                            (v == 4) ? ILYF_ENUM_COMPONENT_TYPE_TIMER :
                                                    null;
        }

        /**
         * Returns the code given in the constructor, which is the inverse of getValue for codes 0
         * to 4.
         */
        public final int getNumber() {
            return value;
        }
    }

    public enum ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP {
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL(0),
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK(1),
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_INTENSITY(2),
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_MIN_INTENSITY(3),
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_MAX_INTENSITY(4);

        final int value;
        private ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP(int v){
            value = v;
        }

        /**
         * Same pattern as the component type lookup: codes 0 to 4 map to constants and anything
         * else gives null.
         */
        public static ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP getValue(int v) {
            return (v == 0) ? ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL :
                    (v == 1) ? ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK :
                            (v == 2) ? ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_INTENSITY :
                                    (v == 3) ? ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_MIN_INTENSITY :
                                            (v == 4) ? ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_MAX_INTENSITY :
                            null;
        }

        public final int getNumber() {
            return value;
        }
    }

    /**
     * Has no lookup method, so callers compare against the public value field.
     */
    enum ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_VAL {
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_VAL_UNLOCKED(0),
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_VAL_LOCKED(1);

        public int value;
        private ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_VAL(int v) {
            this.value = v;
        }
    }

    /**
     * Uses the same 0 and 1 codes as LOCK_VAL but is a separate type for values being set.
     */
    enum ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_SET_VAL {
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_SET_VAL_UNLOCK(0),
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_SET_VAL_LOCK(1);

        int value;
        private ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_SET_VAL(int v) {
            this.value = v;
        }
    }

    /**
     * Declared out of numeric order, and 0x02 has no constant. All three codes fit the two-bit
     * LOCK_RESP_STATUS_MASK.
     */
    enum ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_RESP_VAL {
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_RESP_VAL_LOCKED_BY_ELSE(0x03),
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_RESP_VAL_UNLOCKED(0x00),
        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_RESP_VAL_LOCKED_BY_ME(0x01);

        public int value;
        private ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_RESP_VAL(int v) {
            this.value = v;
        }
    }

    /**
     * Paired with the shifts below, a compact byte reads as (b >> SHIFT) & MASK: toggle is bit 0,
     * lock is bits 1-2 and intensity is bits 3-7 (0 to 31). For example, 0x2B gives toggle 1, lock
     * (43 >> 1) & 3 = 1 and intensity (43 >> 3) & 0x1F = 5.
     */
    public static final byte ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_TOGGLE_MASK = 0x01;
    public static final byte ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_LOCK_MASK = 0x03;
    public static final byte ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_INTENSITY_MASK = 0x1F;

    public static final byte ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_TOGGLE_SHIFT = 0;
    public static final byte ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_LOCK_SHIFT = 1;
    public static final byte ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_INTENSITY_SHIFT = 3;

    public static final byte ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_VAL_MASK = 0x01;
    /**
     * For 0x0D, the status is 0x0D & 0x03 = 1 (LOCKED_BY_ME), and the user index is (0x0D & 0xFC)
     * >> 2 = 3.
     */
    public static final byte ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_RESP_STATUS_MASK = 0x03;
    /**
     * Declared as int because 0xFC is above the largest byte value, 127.
     */
    public static final int ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_USER_INDEX_MASK = 0xFC;

    public static final byte ILYF_ENUM_SWITCH_DEVICE_COMPONENT_PROP_LOCK_USER_INDEX_SHIFT = 2;

    /**
     * Marks bit 6, so (t & 0x40) >> 6 yields 0 or 1.
     */
    public static final byte ILYF_RSP_RESP_DESCRIPTOR_COMP_TYPE_IS_REGULATION_CAPABLE_MASK = 0x40;

    public static final byte ILYF_RSP_RESP_DESCRIPTOR_COMP_TYPE_IS_REGULATION_CAPABLE_SHIFT = 6;

}
