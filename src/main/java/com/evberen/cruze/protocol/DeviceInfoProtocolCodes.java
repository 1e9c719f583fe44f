/*
 * Defines the byte layout of a small framed command protocol: each frame is a one-byte signature,
 * a size byte and a command code, followed by a body of at most five bytes. Fixed positions in the
 * frame are named INDEX, while positions inside a repeated or variable-length sub-record are named
 * OFFSET and are added to that record's start. The nested enums turn raw field values into named
 * constants through getValue and back through getNumber; getValue returns null for any number it
 * does not list. All values are constants, so there is no state and no required call order.
 */
package com.evberen.cruze.protocol;

public class DeviceInfoProtocolCodes {

    /**
     * Expected value of the first byte of every frame, at ILYF_HW_PROTOCOL_SIGNATURE_INDEX.
     */
    public static final byte ILYF_HW_PROTOCOL_SIGNATURE = 0x17;

    public static final byte ILYF_HW_PROTOCOL_MINOR_VERSION = 0;
    public static final byte ILYF_HW_PROTOCOL_MAJOR_VERSION = 1;

    /**
     * Each setting entry is two bytes: a type byte at offset 0 and a value byte at offset 1, so
     * entry n of a list starts at the list start plus 2 * n.
     */
    public static final byte ILYF_HW_SETTING_SIZE = 2;
    public static final byte ILYF_HW_SETTING_TYPE_OFFSET = 0;
    public static final byte ILYF_HW_SETTING_VALUE_OFFSET = 1;

    /**
     * Each status entry is also two bytes: the component number followed by that component's
     * status.
     */
    public static final byte ILYF_HW_STATUS_SIZE = 2;
    public static final byte ILYF_HW_STATUS_COMP_NUM_INDEX = 0;
    public static final byte ILYF_HW_STATUS_COMP_STATUS_INDEX = 1;

    public static final byte ILYF_HW_PROTOCOL_SIGNATURE_NUM_BYTES = 1;
    public static final byte ILYF_HW_PROTOCOL_CODE_NUM_BYTES = 1;
    // signature, one size byte and the command code
    public static final byte ILYF_HW_PROTOCOL_HEADER_NUM_BYTES = ILYF_HW_PROTOCOL_SIGNATURE_NUM_BYTES + 1 +
            ILYF_HW_PROTOCOL_CODE_NUM_BYTES;
    /**
     * The chain yields signature 0, size 1, code 2 and body 3, which is why many absolute indices
     * below are the literal 3 for the first body byte.
     */
    public static final byte ILYF_HW_PROTOCOL_SIGNATURE_INDEX = 0;
    public static final byte ILYF_HW_PROTOCOL_SIZE_INDEX = ILYF_HW_PROTOCOL_SIGNATURE_INDEX + ILYF_HW_PROTOCOL_SIGNATURE_NUM_BYTES;
    public static final byte ILYF_HW_PROTOCOL_CODE_INDEX = ILYF_HW_PROTOCOL_SIZE_INDEX + 1;
    public static final byte ILYF_HW_PROTOCOL_BODY_INDEX = ILYF_HW_PROTOCOL_CODE_INDEX + ILYF_HW_PROTOCOL_CODE_NUM_BYTES;
    /**
     * Only the low seven bits of the size byte are kept, so a size byte of 0x85 gives 0x85 & 0x7F
     * = 5.
     */
    public static final byte ILYF_HW_PROTOCOL_SIZE_MASK = 0x7F;

    public static final byte ILYF_HW_PROTOCOL_MAX_FRAME_BODY_SIZE = 5;
    /**
     * Header 3 plus body 5 gives a maximum frame of 8 bytes.
     */
    public static final byte ILYF_HW_PROTOCOL_MAX_FRAME_SIZE = ILYF_HW_PROTOCOL_HEADER_NUM_BYTES + ILYF_HW_PROTOCOL_MAX_FRAME_BODY_SIZE;

    /* ************** Commands filter */
    public static final byte ILYF_HW_PROTOCOL_CODE_GET_VERSION                = 0x00;
    /**
     * Each SET code equals its GET code with bit 6 set, for example 0x02 | 0x40 = 0x42, though the
     * manager passcode code 0x51 has no GET counterpart.
     */
    public static final byte ILYF_HW_PROTOCOL_CODE_GET_DESCRIPTOR             = 0x01;
    public static final byte ILYF_HW_PROTOCOL_CODE_GET_DEVICE_SETTINGS        = 0x02;
    public static final byte ILYF_HW_PROTOCOL_CODE_GET_COMPONENT_SETTINGS     = 0x03;
    public static final byte ILYF_HW_PROTOCOL_CODE_GET_STATUS                 = 0x04;
    public static final byte ILYF_HW_PROTOCOL_CODE_GET_ACCESS_LIST            = 0x05;
    public static final byte ILYF_HW_PROTOCOL_CODE_GET_LOG_RECORDS            = 0x06;
    public static final byte ILYF_HW_PROTOCOL_CODE_GET_USAGE_DATA             = 0x07;
    public static final byte ILYF_HW_PROTOCOL_CODE_GET_RULE                   = 0x08;

    public static final byte ILYF_HW_PROTOCOL_CODE_SET_DESCRIPTOR             = 0x41;
    public static final byte ILYF_HW_PROTOCOL_CODE_SET_DEVICE_SETTINGS        = 0x42;
    public static final byte ILYF_HW_PROTOCOL_CODE_SET_COMPONENT_SETTINGS     = 0x43;
    public static final byte ILYF_HW_PROTOCOL_CODE_SET_ACCESS_LIST            = 0x45;
    public static final byte ILYF_HW_PROTOCOL_CODE_SET_CLEAR_LOG_RECORDS      = 0x46;
    public static final byte ILYF_HW_PROTOCOL_CODE_SET_RULE                   = 0x48;
    public static final byte ILYF_HW_PROTOCOL_CODE_SET_MANAGER_PASSCODE        = 0x51;
    public static final byte ILYF_HW_PROTOCOL_CODE_IDENTIFY                 = 0x10;
    public static final byte ILYF_HW_PROTOCOL_CODE_GET_FRAME_BIT_MAP          = 0x12;
    public static final byte ILYF_HW_PROTOCOL_CODE_GET_RETRANSMIT_FRAME       = 0x13;

    /**
     * Response codes set bit 7 on the request code (0x01 becomes 0x81, 0x10 becomes 0x90); they
     * are ints because 0x80 and above exceed the signed byte maximum of 127.
     */
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_VERSION                    = 0x80;
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_DESCRIPTOR                 = 0x81;
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_DEVICE_SETTINGS            = 0x82;
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_COMPONENT_SETTINGS         = 0x83;
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_STATUS                     = 0x84;
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_ACCESS_LIST                = 0x85;
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_LOG_RECORDS                = 0x86;
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_USAGE_DATA                 = 0x87;
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_RULE                       = 0x88;
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_IDENTIFY                   = 0x90;
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_FRAME_BIT_MAP              = 0x92;
    public static final int ILYF_HW_PROTOCOL_CODE_RSP_RETRANSMIT_FRAME           = 0x93;

    /* ************** Version */
    public static final byte ILYF_HW_PROTOCOL_BODY_SIZE_GET_VERSION = 0;
    /**
     * The version response carries the major and minor number in the first two body bytes.
     */
    public static final byte ILYF_HW_PROTOCOL_RESP_VERSION_MAJOR_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_RESP_VERSION_MINOR_INDEX = 4;

    /* ************** Identify */
    public static final byte ILYF_HW_PROTOCOL_IDENTIFY_SYS_TIME_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_IDENTIFY_USER_ID_INDEX = 7;
    public static final byte ILYF_HW_PROTOCOL_IDENTIFY_PASSWORD_SIZE_INDEX = 11;
    public static final byte ILYF_HW_PROTOCOL_IDENTIFY_PASSWORD_INDEX = 12;

    /**
     * The access byte holds the user index in bits 7 to 2 and the access status in bits 1 to 0;
     * the mask is an int because 0xfc exceeds the byte range.
     */
    public static final int ILYF_RSP_IDENTIFY_ACCESS_USER_INDEX_MASK =  0xfc;
    public static final byte ILYF_RSP_IDENTIFY_ACCESS_USER_INDEX_SHIFT = 0x02;

    /**
     * Example: an access byte of 0x0D gives user index (0x0D & 0xfc) >> 2 = 3 and status 0x0D &
     * 0x03 = 1, which getValue maps to GRANTED_MANAGER.
     */
    public static final byte ILYF_RSP_IDENTIFY_ACCESS_STATUS_MASK = 0x03;
    /**
     * Declaration order differs from the wire numbers, so ordinal() cannot stand in for
     * getNumber(): DENIED has ordinal 0 but number 3.
     */
    public enum ILYF_RSP_IDENTIFY_ACCESS {
        ILYF_RSP_IDENTIFY_ACCESS_DENIED          (3),
        ILYF_RSP_IDENTIFY_ACCESS_GRANTED_USER    (0),
        ILYF_RSP_IDENTIFY_ACCESS_GRANTED_MANAGER (1),
        ILYF_RSP_IDENTIFY_SETTINGS_UPDATE        (2);

        /**
         * Maps the two-bit access status to a constant; values 0 to 3 are covered, and anything
         * else, including an unmasked byte, returns null.
         */
        public static ILYF_RSP_IDENTIFY_ACCESS getValue(int num) {
            switch (num) {
                case 0: return ILYF_RSP_IDENTIFY_ACCESS_GRANTED_USER;
                case 1: return ILYF_RSP_IDENTIFY_ACCESS_GRANTED_MANAGER;
                case 2: return ILYF_RSP_IDENTIFY_SETTINGS_UPDATE;
                case 3: return ILYF_RSP_IDENTIFY_ACCESS_DENIED;
                default:
                    return null;
            }
        }
        public int getNumber() { return access; }
        ILYF_RSP_IDENTIFY_ACCESS(int num) { access = num; }
        int access;
    }

    /* ************** Get Descriptor */
    public static final byte ILYF_HW_PROTOCOL_BODY_SIZE_GET_DESCRIPTOR = 0;
    /**
     * Together with the seven-bit size mask these split the size byte: bit 7 is read as (size >>
     * 7) & 0x01, so 0x85 yields 1 and size 5.
     */
    public static final byte ILYF_HW_PROTOCOL_SIZE_ODD_EVEN_CHECK_SHIFT = 7;
    public static final byte ILYF_HW_PROTOCOL_SIZE_ODD_EVEN_CHECK_MASK  = 0x01;

    /* ************** Get Descriptor Responce */
    public static final byte ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_DEVICE_DESC_SIZE_OFFSET = 0;
    public static final byte ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_DEVICE_DESC_BODY_OFFSET = ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_DEVICE_DESC_SIZE_OFFSET + 1;
    public static final byte ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_COMPONENT_COUNT_OFFSET = 0;
    public static final byte ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_COMPONENT_BODY_OFFSET = ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_COMPONENT_COUNT_OFFSET + 1;
    /**
     * Each component record is a type byte, a name-length byte and the name, so the next record
     * begins 2 + name length bytes later.
     */
    public static final byte ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_COMPONENT_TYPE_OFFSET = 0;
    public static final byte ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_COMPONENT_NAME_SIZE_OFFSET  = ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_COMPONENT_TYPE_OFFSET + 1;
    public static final byte ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_COMPONENT_NAME_BODY_OFFSET = ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_COMPONENT_NAME_SIZE_OFFSET + 1;

    public static final byte ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_DEVICE_NAME_SIZE_OFFSET = 0;
    public static final byte ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_DEVICE_NAME_BODY_OFFSET = ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_DEVICE_NAME_SIZE_OFFSET + 1;

    /**
     * The device type takes the first body byte and the device name starts in the byte after it.
     */
    public static final byte ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_DEVICE_TYPE_INDEX = ILYF_HW_PROTOCOL_BODY_INDEX;
    public static final byte ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_DEVICE_NAME_BODY_INDEX = ILYF_HW_PROTOCOL_RESP_DESCRIPTOR_DEVICE_TYPE_INDEX + 1;
    
    /**
     * In the component type byte, bit 7 is the can-change flag and bits 5 to 0 the type; for 0x85
     * the flag is (0x85 & 0x80) >> 7 = 1 and the type 0x85 & 0x3f = 5.
     */
    public static final int ILYF_RSP_RESP_DESCRIPTOR_COMP_TYPE_CAN_CHANGE_MASK = 0x80;
    public static final byte ILYF_RSP_RESP_DESCRIPTOR_COMP_TYPE_CAN_CHANGE_SHIFT = 0x07;
    public static final byte ILYF_RSP_RESP_DESCRIPTOR_COMP_TYPE_MASK = 0x3f;

    /* ************** Set Descriptor */
    public static final byte ILYF_HW_PROTOCOL_SET_DESCRIPTOR_DEVICE_NAME_SIZE_OFFSET = 0;
    public static final byte ILYF_HW_PROTOCOL_SET_DESCRIPTOR_DEVICE_NAME_BODY_OFFSET = 1;
    public static final byte ILYF_HW_PROTOCOL_SET_DESCRIPTOR_DEVICE_DESC_SIZE_OFFSET = 0;
    public static final byte ILYF_HW_PROTOCOL_SET_DESCRIPTOR_DEVICE_DESC_BODY_OFFSET = 1;
    public static final byte ILYF_HW_PROTOCOL_SET_DESCRIPTOR_COMPONENT_COUNT_OFFSET = 0;
    public static final byte ILYF_HW_PROTOCOL_SET_DESCRIPTOR_COMPONENT_BODY_OFFSET = 1;
    public static final byte ILYF_HW_PROTOCOL_SET_DESCRIPTOR_COMPONENT_NUMBER_OFFSET = 0;
    public static final byte ILYF_HW_PROTOCOL_SET_DESCRIPTOR_COMPONENT_TYPE_OFFSET = 1;
    public static final byte ILYF_HW_PROTOCOL_SET_DESCRIPTOR_COMPONENT_NAME_SIZE_OFFSET = 2;
    public static final byte ILYF_HW_PROTOCOL_SET_DESCRIPTOR_COMPONENT_NAME_OFFSET = 3;

    /**
     * Declared in numeric order, so each ordinal matches its number; getValue returns null outside
     * 0 to 5.
     */
    public enum ILYF_ENUM_DEVICE_TYPE {
        ILYF_ENUM_DEVICE_TYPE_UNKNOWN    (0),
        ILYF_ENUM_DEVICE_TYPE_HUB        (1),
        ILYF_ENUM_DEVICE_TYPE_SWITCH     (2),
        ILYF_ENUM_DEVICE_TYPE_SECURITY   (3),
        ILYF_ENUM_DEVICE_TYPE_SAFETY     (4),
        ILYF_ENUM_DEVICE_TYPE_AIR_COOLER (5);

        public static ILYF_ENUM_DEVICE_TYPE getValue(int num) {
            switch (num) {
                case 0: return ILYF_ENUM_DEVICE_TYPE_UNKNOWN;
                case 1: return ILYF_ENUM_DEVICE_TYPE_HUB;
                case 2: return ILYF_ENUM_DEVICE_TYPE_SWITCH;
                case 3: return ILYF_ENUM_DEVICE_TYPE_SECURITY;
                case 4: return ILYF_ENUM_DEVICE_TYPE_SAFETY;
                case 5: return ILYF_ENUM_DEVICE_TYPE_AIR_COOLER;
                default:
                    return null;
            }
        }
        public int getNumber() { return number; }
        ILYF_ENUM_DEVICE_TYPE(int num) { number = num; }
        int number;
    }

    /**
     * Each rule row in the response is two bytes, an info byte followed by a row byte, after a
     * count byte at the first body position.
     */
    public static final byte ILYF_HW_PROTOCOL_RSP_RULE_INFO_OFFSET = 0;
    public static final byte ILYF_HW_PROTOCOL_RSP_RULE_ROW_OFFSET = ILYF_HW_PROTOCOL_RSP_RULE_INFO_OFFSET + 1;
    public static final byte ILYF_HW_PROTOCOL_RSP_RULE_DATA_SIZE = 2;
    public static final byte ILYF_HW_PROTOCOL_RSP_RULE_COUNT_INDEX = ILYF_HW_PROTOCOL_BODY_INDEX;
    public static final byte ILYF_HW_PROTOCOL_RSP_RULE_DATA_INDEX = ILYF_HW_PROTOCOL_RSP_RULE_COUNT_INDEX + 1;

    /**
     * These masks are right-aligned, so each field is read by shifting first and then masking: an
     * info byte of 0xB1 gives id (0xB1 >> 5) & 7 = 5, status (0xB1 >> 4) & 1 = 1 and user 0xB1 & 1
     * = 1.
     */
    public static final byte ILYF_RSP_RULE_ID_MASK = 7;
    public static final byte ILYF_RSP_RULE_ID_SHIFT = 5;
    public static final byte ILYF_RSP_RULE_MATCH_MASK = 1;
    public static final byte ILYF_RSP_RULE_MATCH_SHIFT = 7;
    public static final byte ILYF_RSP_RULE_STATUS_MASK = 1;
    public static final byte ILYF_RSP_RULE_STATUS_SHIFT = 4;
    public static final byte ILYF_RSP_RULE_USER_MASK = 1;
    public static final byte ILYF_RSP_RULE_USER_SHIFT = 0;

    /* ************** Device settings */
    public static final byte ILYF_HW_PROTOCOL_GET_DEVICE_SETTINGS_SETTINGS_COUNT_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_GET_DEVICE_SETTINGS_BODY_INDEX = 4;
    public static final byte ILYF_HW_PROTOCOL_SET_DEVICE_SETTINGS_SETTINGS_COUNT_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_SET_DEVICE_SETTINGS_BODY_INDEX = 4;
    public static final byte ILYF_HW_PROTOCOL_RESP_DEVICE_SETTINGS_SETTINGS_COUNT_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_RESP_DEVICE_SETTINGS_BODY_INDEX = 4;

    /**
     * ILYF_ENUM_DEVICE_SETTING_MAX marks the end of the range and is itself returned by
     * getValue(2), so a caller that iterates settings stops before it.
     */
    public enum ILYF_ENUM_DEVICE_SETTING {
        ILYF_ENUM_DEVICE_SETTING_STALE_TIME_ALLOWED   (0),
        ILYF_ENUM_DEVICE_SETTING_ENTRY_POINT          (1),

        ILYF_ENUM_DEVICE_SETTING_MAX                  (2);

        public static ILYF_ENUM_DEVICE_SETTING getValue(int num) {
            switch (num) {
                case 0: return ILYF_ENUM_DEVICE_SETTING_STALE_TIME_ALLOWED;
                case 1: return ILYF_ENUM_DEVICE_SETTING_ENTRY_POINT;
                case 2: return ILYF_ENUM_DEVICE_SETTING_MAX;
                default:
                    return null;
            }
        }
        public int getNumber() { return device_setting; }
        ILYF_ENUM_DEVICE_SETTING(int setting) { device_setting = setting; }
        int device_setting;
    }

    /* ************** Device status */
    public static final byte ILYF_HW_PROTOCOL_GET_DEVICE_STATUS_COMPONENT_COUNT_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_GET_DEVICE_STATUS_BODY_INDEX = 4;
    public static final byte ILYF_HW_PROTOCOL_RESP_DEVICE_STATUS_COMPONENT_COUNT_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_RESP_DEVICE_STATUS_BODY_INDEX = 4;

    /* ************** Access list */
    public static final byte ILYF_HW_PROTOCOL_SET_ACCESS_LIST_USER_COUNT_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_SET_ACCESS_LIST_USER_LIST_INDEX = 4;
    public static final byte ILYF_HW_PROTOCOL_RESP_ACCESS_LIST_USER_COUNT_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_RESP_ACCESS_LIST_USER_LIST_INDEX = 4;

    /* ************** Manager passcode */
    public static final byte ILYF_HW_PROTOCOL_SET_MANAGER_PASSCODE_OLD_PASSCODE_SIZE_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_SET_MANAGER_PASSCODE_OLD_PASSCODE_INDEX = 4;
    public static final byte ILYF_HW_PROTOCOL_SET_MANAGER_PASSCODE_NEW_PASSCODE_SIZE_OFFSET = 0;
    public static final byte ILYF_HW_PROTOCOL_SET_MANAGER_PASSCODE_NEW_PASSCODE_OFFSET = 1;

    /**
     * Four bitmap bytes give 32 bits; with the command code byte they fill the five-byte maximum
     * body exactly.
     */
    public static final byte ILYF_HW_PROTOCOL_RSP_FRAME_BIT_MAP_BYTES               = 4;

    /* ************** Component settings */
    public static final byte ILYF_HW_PROTOCOL_SET_COMPONENT_SETTINGS_COMPONENT_COUNT_INDEX       = ILYF_HW_PROTOCOL_BODY_INDEX;
    public static final byte ILYF_HW_PROTOCOL_SET_COMPONENT_SETTINGS_BODY_INDEX                  = ILYF_HW_PROTOCOL_SET_COMPONENT_SETTINGS_COMPONENT_COUNT_INDEX + 1;
    public static final byte ILYF_HW_PROTOCOL_SET_COMPONENT_SETTINGS_BODY_COMPONENT_NUM_OFFSET   = 0;
    public static final byte ILYF_HW_PROTOCOL_SET_COMPONENT_SETTINGS_BODY_SETTINGS_COUNT_OFFSET  = ILYF_HW_PROTOCOL_SET_COMPONENT_SETTINGS_BODY_COMPONENT_NUM_OFFSET + 1;
    public static final byte ILYF_HW_PROTOCOL_SET_COMPONENT_SETTINGS_BODY_SETTINGS_TYPE_BODY_OFFSET = ILYF_HW_PROTOCOL_SET_COMPONENT_SETTINGS_BODY_SETTINGS_COUNT_OFFSET + 1;

    /**
     * The get layout repeats the set layout with literal numbers: count at 3, body at 4, and the
     * same per-component offsets 0, 1 and 2.
     */
    public static final byte ILYF_HW_PROTOCOL_GET_COMPONENT_SETTINGS_COMPONENT_COUNT_INDEX       = 3;
    public static final byte ILYF_HW_PROTOCOL_GET_COMPONENT_SETTINGS_BODY_INDEX                  = 4;
    public static final byte ILYF_HW_PROTOCOL_GET_COMPONENT_SETTINGS_BODY_COMPONENT_NUM_OFFSET   = 0;
    public static final byte ILYF_HW_PROTOCOL_GET_COMPONENT_SETTINGS_BODY_SETTINGS_COUNT_OFFSET  = 1;
    public static final byte ILYF_HW_PROTOCOL_GET_COMPONENT_SETTINGS_BODY_SETTINGS_TYPE_BODY_OFFSET = 2;

    /**
     * Both response indices resolve to the same values as the get layout, 3 for the count and 4
     * for the body.
     */
    public static final byte ILYF_HW_PROTOCOL_RESP_COMPONENT_SETTINGS_COMPONENT_COUNT_INDEX      = ILYF_HW_PROTOCOL_BODY_INDEX;
    public static final byte ILYF_HW_PROTOCOL_RESP_COMPONENT_SETTINGS_BODY_INDEX                 = ILYF_HW_PROTOCOL_SET_COMPONENT_SETTINGS_COMPONENT_COUNT_INDEX + 1;
    public static final byte ILYF_HW_PROTOCOL_RESP_COMPONENT_SETTINGS_BODY_COMPONENT_NUM_OFFSET  = 0;
    public static final byte ILYF_HW_PROTOCOL_RESP_COMPONENT_SETTINGS_BODY_SETTINGS_COUNT_OFFSET = ILYF_HW_PROTOCOL_RESP_COMPONENT_SETTINGS_BODY_COMPONENT_NUM_OFFSET + 1;
    public static final byte ILYF_HW_PROTOCOL_RESP_COMPONENT_SETTINGS_BODY_SETTINGS_TYPE_BODY_OFFSET = ILYF_HW_PROTOCOL_RESP_COMPONENT_SETTINGS_BODY_SETTINGS_COUNT_OFFSET + 1;

    public enum ILYF_ENUM_ACTIVITY_TYPE {
        ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN(-1),
        ILYF_ENUM_ACTIVITY_TYPE_ACTION(0x00),
        ILYF_ENUM_ACTIVITY_TYPE_CONTROL(0x01);

        /**
         * 0xff selects UNKNOWN, so callers pass the byte as an unsigned int; getValue(-1) returns
         * null even though UNKNOWN's number is -1, and any value other than 0x00, 0x01 and 0xff
         * also gives null.
         */
        public static ILYF_ENUM_ACTIVITY_TYPE getValue(int num) {
            if (num == 0xff) {
                return ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN;
            } else {
                switch (num) {
                    case 0x00: return ILYF_ENUM_ACTIVITY_TYPE_ACTION;
                    case 0x01: return ILYF_ENUM_ACTIVITY_TYPE_CONTROL;
                    default:
                        return null;
                }
            }
        }
        public int getNumber() { return type; }
        ILYF_ENUM_ACTIVITY_TYPE(int num) { type = num; }
        int type;
    }

    /**
     * Activity settings begin at the first body byte.
     */
    public static final byte ILYF_HW_PROTOCOL_RULE_ACTIVITY_SETTINGS_OFFSET     = 3;

    /**
     * UNKNOWN holds number 7, yet getValue maps only 0xff to it and returns null for 7; MAX (3) is
     * returned for 3 and marks the end of the trigger range.
     */
    public enum ILYF_ENUM_RULE_TRIGGER_TYPE {
        ILYF_ENUM_RULE_TRIGGER_TYPE_UNKNOWN (7),
        ILYF_ENUM_RULE_TRIGGER_TYPE_TIME    (0x00),
        ILYF_ENUM_RULE_TRIGGER_TYPE_CXN     (0x01),
        ILYF_ENUM_RULE_TRIGGER_TYPE_TEMP    (0x02),

        ILYF_ENUM_RULE_TRIGGER_TYPE_MAX     (0x03);

        public static ILYF_ENUM_RULE_TRIGGER_TYPE getValue(int num) {
            if (num == 0xff) {
                return ILYF_ENUM_RULE_TRIGGER_TYPE_UNKNOWN;
            } else {
                switch (num) {
                    case 0x00: return ILYF_ENUM_RULE_TRIGGER_TYPE_TIME;
                    case 0x01: return ILYF_ENUM_RULE_TRIGGER_TYPE_CXN;
                    case 0x02: return ILYF_ENUM_RULE_TRIGGER_TYPE_TEMP;
                    case 0x03: return ILYF_ENUM_RULE_TRIGGER_TYPE_MAX;
                    default:
                        return null;
                }
            }
        }
        public int getNumber() { return type; }
        ILYF_ENUM_RULE_TRIGGER_TYPE(int num) { type = num; }
        int type;
    }

    /**
     * The trigger info byte sits at the first body byte and its type-specific data follows at 4.
     */
    public static final byte ILYF_HW_PROTOCOL_RULE_TRIGGER_INFO_INDEX     = 3;
    public static final byte ILYF_HW_PROTOCOL_RULE_TRIGGER_DATA_INDEX     = ILYF_HW_PROTOCOL_RULE_TRIGGER_INFO_INDEX + 1;
    /**
     * A timer trigger's six data bytes are a four-byte reference time at offset 0 and a two-byte
     * repeat interval at offset 4; a temperature trigger's three bytes are the value at 0 and a
     * two-byte interval at 1; a connection trigger carries none.
     */
    public static final byte ILYF_HW_PROTOCOL_RULE_TIMER_TRIG_DATA_SIZE   = 6;
    public static final byte ILYF_HW_PROTOCOL_RULE_CXN_TRIG_DATA_SIZE     = 0;
    public static final byte ILYF_HW_PROTOCOL_RULE_TEMP_TRIG_DATA_SIZE    = 3;
    public static final byte ILYF_HW_PROTOCOL_RULE_ABS_REF_TIME_OFFSET    = 0; /* only with 'Timer' trigger */
    public static final byte ILYF_HW_PROTOCOL_RULE_TRIG_TIME_REPEAT_INTERVAL_OFFSET = 4;
    public static final byte ILYF_HW_PROTOCOL_RULE_TEMP_VAL_OFFSET        = 0;
    public static final byte ILYF_HW_PROTOCOL_RULE_TRIG_TEMP_REPEAT_INTERVAL_OFFSET = 1; /* only with 'Temp' trigger */
    /**
     * The trigger type uses the low three bits of the info byte.
     */
    public static final byte ILYF_HW_PROTOCOL_RULE_TRIG_TYPE_MASK         = 0x07;
    public static final byte ILYF_HW_PROTOCOL_RULE_TRIG_TYPE_SHIFT        = 0;

    public static final byte ILYF_HW_PROTOCOL_RULE_ACTIVITY_NUM_OFFSET     = 3;
    /**
     * Within an activity the type byte comes first and the two-byte wait interval follows it.
     */
    public static final byte ILYF_HW_PROTOCOL_RULE_ACTIVITY_TYPE_OFFSET       = 0;
    public static final byte ILYF_HW_PROTOCOL_RULE_ACTIVITY_WAIT_INTERVAL_OFFSET  = ILYF_HW_PROTOCOL_RULE_ACTIVITY_TYPE_OFFSET + 1;

    // type byte plus two wait interval bytes
    public static final byte ILYF_HW_PROTOCOL_ACTIVITY_BASE_SIZE = 3;
    /**
     * A control activity adds this one byte to the three base bytes, making four.
     */
    public static final byte ILYF_HW_PROTOCOL_ACTIVITY_CONTROL_ACTIVITY_NUM_SIZE = 1;

    public static final byte ILYF_HW_PROTOCOL_RULE_ID_MASK                   = 0x07;
    /**
     * The low nibble holds the activity type and the high nibble the don't-care component value;
     * 0xF0 needs a byte cast because 240 exceeds 127, which also makes the mask sign-extend to
     * 0xFFFFFFF0 when promoted to int.
     */
    public static final byte ILYF_HW_PROTOCOL_RULE_ACTIVITY_TYPE_MASK            = 0x0F;
    public static final byte ILYF_HW_PROTOCOL_RULE_ACTIVITY_DONT_CARE_COMP_MASK  = (byte) 0xF0;
    public static final byte ILYF_HW_PROTOCOL_RULE_ACTIVITY_DONT_CARE_COMP_SHIFT = 4;

    /**
     * The rule id occupies bits 7 to 5, as in the response info byte.
     */
    public static final byte ILYF_HW_PROTOCOL_RULE_ID_SHIFT                  = 5;

    /**
     * For a set-rule info byte of 0x12 the trigger type is 0x12 & 0x07 = 2 (TEMP) and the start
     * flag is (0x12 >> 4) & 0x01 = 1.
     */
    public static final byte ILYF_SET_RULE_TRIG_TYPE_SHIFT = 0;
    public static final byte ILYF_SET_RULE_TRIG_TYPE_MASK  = 0x07;
    public static final byte ILYF_SET_RULE_START_MASK      = 0x01;
    public static final byte ILYF_SET_RULE_START_SHIFT     = 0x04;

    /**
     * The constructor discards its argument, so the enum keeps no number and only ordinal() is
     * available, in which DEBUG is 0 rather than 3.
     */
    public enum ILYF_ENUM_LOG_RECORD_SEVERITY {
        ILYF_HW_PROTOCOL_LOG_RECORD_SEVERITY_DEBUG   (3),
        ILYF_HW_PROTOCOL_LOG_RECORD_SEVERITY_INFO    (0),
        ILYF_HW_PROTOCOL_LOG_RECORD_SEVERITY_WARNING (1),
        ILYF_HW_PROTOCOL_LOG_RECORD_SEVERITY_ERROR   (2);
        ILYF_ENUM_LOG_RECORD_SEVERITY(int severity) {}
    }

    /* ************** Log records */
    public static final byte ILYF_HW_PROTOCOL_GET_LOG_RECORDS_TYPE_INDEX = 0;
    public static final byte ILYF_HW_PROTOCOL_GET_LOG_RECORDS_START_REC_INDEX = 1;
    public static final byte ILYF_HW_PROTOCOL_GET_LOG_RECORDS_REC_COUNT_INDEX = 2;

    /**
     * The response gives the starting record number and the record count, then the records from 5;
     * within a record, the code is at 0, the operator and component byte at 1, a two-byte time
     * delta at 2 and data from 4.
     */
    public static final byte ILYF_HW_PROTOCOL_RESP_LOG_RECORDS_START_REC_NUM_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_RESP_LOG_RECORDS_COUNT_INDEX = 4;
    public static final byte ILYF_HW_PROTOCOL_RESP_LOG_RECORDS_RECORD_BODY_INDEX = 5;
    public static final byte ILYF_HW_PROTOCOL_RESP_LOG_RECORDS_RECORD_CODE_OFFSET = 0;
    public static final byte ILYF_HW_PROTOCOL_RESP_LOG_RECORDS_RECORD_OPERATOR_COMPONENT_OFFSET = 1;
    public static final byte ILYF_HW_PROTOCOL_RESP_LOG_RECORDS_RECORD_TIME_DELTA_OFFSET = 2;
    public static final byte ILYF_HW_PROTOCOL_RESP_LOG_RECORDS_RECORD_DATA_OFFSET = 4;

    /**
     * Each mask equals its value, so a type byte is tested as (b & MASK) == VALUE: bit 6 requests
     * records and bit 7 sets the time reference, the latter an int because 0x80 exceeds the byte
     * range.
     */
    public static final byte ILYF_HW_PROTOCOL_MASK_LOG_RECORDS_TYPE_GET_RECORDS   = (byte) 0x40;
    public static final int ILYF_HW_PROTOCOL_MASK_LOG_RECORDS_TYPE_SET_TIME_REFERENCE   = 0x80;
    public static final byte ILYF_HW_PROTOCOL_VALUE_LOG_RECORDS_TYPE_GET_RECORDS   = (byte) 0x40;
    public static final int ILYF_HW_PROTOCOL_VALUE_LOG_RECORDS_TYPE_SET_TIME_REFERENCE   = 0x80;
    /**
     * The operator is the high nibble, read as (b & 0xF0) >> 4, and the component is the low
     * nibble; 0xA3 gives operator 10 and component 3.
     */
    public static final int ILYF_HW_PROTOCOL_MASK_LOG_RECORDS_RECORD_OPERATOR     = 0xF0;
    public static final byte ILYF_HW_PROTOCOL_MASK_LOG_RECORDS_RECORD_COMPONENT    = (byte) 0x0F;
    /**
     * Severity takes bits 6 and 5, while bit 7 marks a timestamp record.
     */
    public static final int ILYF_HW_PROTOCOL_MASK_LOG_RECORDS_SEVERITY             = (byte) 0x60;
    public static final int ILYF_HW_PROTOCOL_MASK_LOG_RECORDS_TIMESTAMP_RECORD     = 0x80;
    public static final int ILYF_HW_PROTOCOL_VALUE_LOG_RECORDS_TIMESTAMP_RECORD     = 0x80;

    public static final byte ILYF_HW_PROTOCOL_SHIFT_LOG_RECORDS_RECORD_OPERATOR   = 4;

    /**
     * Log record codes run from 0 to 6, one per kind of logged change.
     */
    public static final byte ILYF_HW_PROTOCOL_LOG_RECORD_CODE_ACCESS_GRANTED = 0;
    public static final byte ILYF_HW_PROTOCOL_LOG_RECORD_CODE_CHANGE_DEVICE_INFO = 1;
    public static final byte ILYF_HW_PROTOCOL_LOG_RECORD_CODE_CHANGE_MANAGER_CODE = 2;
    public static final byte ILYF_HW_PROTOCOL_LOG_RECORD_CODE_CHANGE_ACCESS_LIST = 3;
    public static final byte ILYF_HW_PROTOCOL_LOG_RECORD_CODE_CHANGE_DEVICE_PROP = 4;
    public static final byte ILYF_HW_PROTOCOL_LOG_RECORD_CODE_CHANGE_COMPONENT_PROP = 5;
    public static final byte ILYF_HW_PROTOCOL_LOG_RECORD_CODE_CLEAR_LOG = 6;

    /**
     * Upper limit on the number of days a usage-data request covers.
     */
    public static final byte ILYF_HW_PROTOCOL_MAX_USAGE_DATA_DAY_COUNT = 0x04;

    /* GEt USage data */
    public static final byte ILYF_HW_PROTOCOL_GET_USAGE_DATA_DAY_DELTA_INDEX = 3;
    /**
     * Frame-bitmap and retransmit frames put the command code they refer to at the first body
     * byte; the bitmap follows at 4 and the remaining-data size at 4 in the retransmit request.
     */
    public static final byte ILYF_HW_PROTOCOL_GET_FRAME_BIT_MAP_COMMAND_CODE_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_RSP_FRAME_BIT_MAP_COMMAND_CODE_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_RSP_FRAME_BIT_MAP_INDEX = 4;
    public static final byte ILYF_HW_PROTOCOL_GET_RETRANSMIT_FRAME_COMMAND_CODE_INDEX = 3;
    public static final byte ILYF_HW_PROTOCOL_GET_RETRANSMIT_FRAME_DATA_LEFT_SIZE_INDEX = 4;
    public static final byte ILYF_HW_PROTOCOL_RSP_RETRANSMIT_FRAME_DATA_LEFT_INDEX = 3;
    /**
     * The identify response's access byte, split by the access masks above, is the first body
     * byte.
     */
    public static final byte ILYF_HW_PROTOCOL_RSP_IDENTIFY_ACCESS_STATUS_INDEX = 3;


}
