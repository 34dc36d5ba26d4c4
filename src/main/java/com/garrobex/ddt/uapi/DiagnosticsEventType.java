/*
 * Declares the integer codes that identify diagnostic event types as compile-time constants in an
 * interface, so other classes can refer to them by name or implement the interface to use them
 * unqualified. The QUIP_ codes are a small sequential run from 0 to 16. The LW_ codes all start at
 * 0x100 or above. Many of them are offsets from one of two range bases, 0x500 and 0x2000, and the
 * rest are flat literals in bands such as 0x100–0x120, 0x900–0x96d and 0xa00–0xaff. Because each
 * value is a compile-time constant, code that uses these names has the numbers inlined when it
 * compiles, so changing a value means recompiling every user.
 */
package com.garrobex.ddt.uapi;

/**
 * This interface defines all of the diagnostic
 * event types that are exposed to the public.
 */
public interface DiagnosticsEventType {

    /** Undefined event. */
    public static final int QUIP_EVENT_NONE = 0;

    /** Event representing device activation. */
    public static final int QUIP_EVENT_ACTIVATION = 1;

    /** Event containing user-supplied information. */
    public static final int QUIP_EVENT_USERINFO = 2;

    /** Event indicating a software component has been updated. */
    public static final int QUIP_EVENT_COMPONENTUPDATE = 3;

    /** Heartbeat event containing device information. */
    public static final int QUIP_EVENT_HEARTBEAT = 4;

    /** Event indicating user initiated bug report. */
    public static final int QUIP_EVENT_ANNOTATION_BUGREPORT = 5;

    /** Event indicating user-provided comment. */
    public static final int QUIP_EVENT_ANNOTATION_COMMENT_USER = 6;

    /** Event indicating support-provided comment. */
    public static final int QUIP_EVENT_ANNOTATION_COMMENT_SUPPORT = 7;

    /** Event indicating analyst-provided comment. */
    public static final int QUIP_EVENT_ANNOTATION_COMMENT_ANALYST = 8;

    /** Event indicating analyst-provided synopsis. */
    public static final int QUIP_EVENT_ANNOTATION_SYNOPSIS_ANALYST = 9;

    /**
     * Takes 10 in the QUIP run, between the analyst synopsis at 9 and the counters code at 11.
     * Every LW_ code is 0x100 (256) or more, so the QUIP values 0 to 16 never collide with an LW_
     * value.
     */
    public static final int QUIP_EVENT_ANNOTATION_MKS = 10;

    /**
     * Value 11, the next integer after the code on the line above.
     */
    public static final int QUIP_EVENT_COUNTERS = 11;

    /** Event carrying a large attachment. */
    public static final int QUIP_EVENT_LOGWORTHY_ATTACH_LARGE = 12;

    /** Event carrying a very large attachment. */
    public static final int QUIP_EVENT_LOGWORTHY_ATTACH_MEGA = 13;

    /**
     * Value 14, following the two attachment codes at 12 and 13. The QUIP run from 0 through 16
     * has no gaps and no repeats.
     */
    public static final int QUIP_EVENT_ANNOTATION_BUGREPORT_REQUEST = 14;

    /** Event indicating user reponse to reset survey */
    public static final int QUIP_EVENT_ANNOTATION_RESET_SURVEY = 15;

    /**
     * At 16 this is the highest QUIP value, so the next unused QUIP integer is 17.
     */
    public static final int QUIP_EVENT_ANNOTATION_LOG_CONSENT = 16;

    /** Range of AVENGERS events. */
    public static final int LW_EVENT_AVENGERS_RANGE_BEGIN = 0x2000;
    /**
     * Computed as 0x2000 + 0x1fff = 0x3fff, one below 0x4000. Every AVENGERS-based constant below
     * uses an offset of at most 0x535, giving at most 0x2535, so all of them fall between BEGIN
     * and END.
     */
    public static final int LW_EVENT_AVENGERS_RANGE_END = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x1fff;

    /** Range of BBX system events. */
    public static final int LW_EVENT_BBX_SYSTEM_RANGE_BEGIN = 0x500;
    /**
     * Works out to 0x500 + 0xff = 0x5ff. The largest BBX offset used in this interface is 0xaa,
     * giving 0x5aa, so every BBX-based code lies between 0x500 and 0x5ff.
     */
    public static final int LW_EVENT_BBX_SYSTEM_RANGE_END = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xff;

    /**
     * Resolves to 0x50f. Constants are not declared in numeric order, and each family may draw on
     * either base, so finding a free offset means checking every initializer in the interface.
     */
    public static final int LW_EVENT_THERMAL_HOT = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x0f);

    /**
     * Resolves to 0x200e, with the reset counterpart on the next line at 0x200f. Offsets 0xc
     * through 0xf form two shutdown and reset pairs, this one and the token pair below.
     */
    public static final int LW_EVENT_SHUTDOWN_CRYPTFS = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0xe);
    public static final int LW_EVENT_RESET_CRYPTFS = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0xf);

    /** Other agents creating reset events are expected to use these reset event types. */
    public static final int LW_EVENT_RESET_TOKEN = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0xd);
    /**
     * Resolves to 0x200c, one below the reset token at 0x200d, even though it is declared after
     * it.
     */
    public static final int LW_EVENT_SHUTDOWN_TOKEN = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0xc);

    /**
     * Resolves to 0x2004. Offsets 0x1 through 0x1b on the AVENGERS base are each used once across
     * the reset, app, memory and disk codes.
     */
    public static final int LW_EVENT_RESET_ADB = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x4);

    /**
     * Offsets 1, 2 and 3 give 0x2001, 0x2002 and 0x2003 for this line and the next two.
     */
    public static final int LW_EVENT_RESET_BOOT_LOADER = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x1);
    public static final int LW_EVENT_RESET_FAST_BOOT = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x2);
    public static final int LW_EVENT_RESET_RECOVERY = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x3);

    /**
     * A flat literal outside both declared ranges, and the smallest LW_ value in the interface. It
     * opens the 0x100 band that the process, Bluetooth and framework codes further down share.
     */
    public static final int LW_EVENT_RESET_KERNEL = 0x100;

    public static final int LW_EVENT_RESET_CRYPTO_HW = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x6);
    public static final int LW_EVENT_RESET_RTC = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x5);
    /**
     * The decimal offset 5 gives 0x505. Below ten, decimal and hex offsets name the same slot, but
     * above that they do not, as the hardware-fault line shows.
     */
    public static final int LW_EVENT_RESET_SW_REQUESTED = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 5);
    public static final int LW_EVENT_RESET_SYSTEM_SERVER_WD = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0xb);
    public static final int LW_EVENT_RESET_DEVELOPER = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x1e);

    public static final int LW_EVENT_RESET_SIM_SWAP = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0xa);
    public static final int LW_EVENT_RESET_BATTERY_CHARGING_DISABLED = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x7);
    public static final int LW_EVENT_RESET_BATTERY_CHARGING_MODE = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x9);
    /** When system shuts down due to a charging cable change. */
    public static final int LW_EVENT_RESET_BATTERY_CABLE_CHANGE = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x8);

    /**
     * The offset 10 here is decimal, so the value is 0x50a. The thermal short code further down
     * adds hex 0x10 and gets 0x510, a different code. Whether an offset is written in decimal or
     * hex has to be read from each line.
     */
    public static final int LW_EVENT_RESET_HW_FAULT = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 10);

    public static final int LW_EVENT_RESET_OTA_SW_UPGRADE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 7);
    public static final int LW_EVENT_RESET_POWERLOSS = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 8);

    /**
     * Resolves to 0x510, directly after the thermal hot code at 0x50f.
     */
    public static final int LW_EVENT_RESET_THERMAL_HW_SHORT = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x10);

    public static final int LW_EVENT_DISPLAY_DATA_UNDERFLOW = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x0d);
    public static final int LW_EVENT_DISPLAY_FRAME_TRANSFER_TIMEOUT = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x0c);
    public static final int LW_EVENT_GRAPHICS_GPU_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x01);
    /**
     * Unlike its neighbours this initializer has no parentheses. It is still a constant
     * expression, and it evaluates to 0x5a6.
     */
    public static final int LW_EVENT_GRAPHICS_GPU_DEBUG = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xa6;
    public static final int LW_EVENT_GRAPHICS_GPU_RECOVERY = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x36);

    /**
     * Codes 0x511 to 0x514 go to this group, with NACK at 0x513 declared after the bus error at
     * 0x514.
     */
    public static final int LW_EVENT_I2C_ARBITRATION_LOSS = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x11);
    public static final int LW_EVENT_I2C_BUSY = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x12);
    public static final int LW_EVENT_I2C_BUS_ERROR = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x14);
    public static final int LW_EVENT_I2C_NACK = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x13);

    /**
     * Watchdog is 0x502 and user forced is 0x503. Together with unknown at 0x500, the GPU failure
     * at 0x501 and user requested at 0x504, they fill the first five BBX slots.
     */
    public static final int LW_EVENT_RESET_WATCHDOG = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x02);
    public static final int LW_EVENT_RESET_USER_FORCED = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x03);
    /**
     * Offset zero, so this code equals LW_EVENT_BBX_SYSTEM_RANGE_BEGIN itself, 0x500.
     */
    public static final int LW_EVENT_RESET_UNKNOWN = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN);

    public static final int LW_EVENT_RESET_DETECTION_ERROR = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x16);

    public static final int LW_EVENT_RESET_USER_REQUESTED = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x04);
    /**
     * Uses the AVENGERS base, giving 0x201b, while the reset codes around it use the BBX base. The
     * family a name belongs to does not decide its base, so each initializer has to be read on its
     * own.
     */
    public static final int LW_EVENT_RESET_UNKNOWN_BOOTCHAIN = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x1b);
    /**
     * Resolves to 0x580.
     */
    public static final int LW_EVENT_RESET_TRUSTZONE_INITIATED = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x80);
    public static final int LW_EVENT_RESET_PMIC_WD = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 9);
    public static final int LW_EVENT_RESET_PMIC_TFT_WATCHDOG = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x65);
    /**
     * These five lines use decimal offsets: 87 is 0x57, so this one is 0x557. Likewise 82 gives
     * 0x552, 85 gives 0x555, 80 gives 0x550 and 81 gives 0x551. Slots 0x553 and 0x554 belong to
     * the NFC exception and crash codes, so decimal and hex offsets interleave in this part of the
     * range.
     */
    public static final int LW_EVENT_RESET_CHARGEMONITOR_UNKNOWN_ERROR = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 87;
    public static final int LW_EVENT_RESET_WATCHDOG_HOG = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 82;
    public static final int LW_EVENT_RESET_INITIAL_SANITY_FAILED = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 85;
    /**
     * Decimal 80 is hex 0x50, so the value is 0x550, not 0x580, which another reset code in this
     * interface already uses.
     */
    public static final int LW_EVENT_RESET_WLAN_CALIBRATION = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 80;
    public static final int LW_EVENT_RESET_BATTERY_TEMP_OUT_OF_RANGE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 81;

    /**
     * No battery is 0x549 and power source unplugged is 0x548. The battery codes that follow take
     * 0x543, 0x53c and 0x546, and decimal 86 on the battery error line gives 0x556.
     */
    public static final int LW_EVENT_RESET_NO_BATTERY = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x49);
    public static final int LW_EVENT_RESET_POWER_SOURCE_UNPLUGGED = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x48);
    public static final int LW_EVENT_RESET_BATTERY_SLUMP = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x43;
    public static final int LW_EVENT_RESET_BATTERY_DRAINED = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x3c;
    public static final int LW_EVENT_RESET_BATTERY_REMOVED_WITH_USB = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x46;
    /**
     * Resolves to 0x53b, and the bootrom upgrade on the next line to 0x539.
     */
    public static final int LW_EVENT_RESET_CRITICAL_PROCESS_CRASH = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x3b);
    public static final int LW_EVENT_RESET_BOOTROM_UPGRADE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x39);
    public static final int LW_EVENT_RESET_BATTERY_ERROR = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 86;

    public static final int LW_EVENT_RESET_BATTERY_TOO_LOW_TO_BOOT = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x47);

    /**
     * Resolves to 0x58c. The bus error, desktop, sanity checking and XPU violation codes below
     * take 0x587, 0x558, 0x574 and 0x586.
     */
    public static final int LW_EVENT_RESET_CACHE_PARITY = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x8c);

    public static final int LW_EVENT_RESET_BUS_ERROR = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x87);
    public static final int LW_EVENT_RESET_DESKTOP = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x58);
    public static final int LW_EVENT_RESET_ECID_UPDATE = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x1a);
    public static final int LW_EVENT_RESET_SANITY_CHECKING = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x74);
    public static final int LW_EVENT_RESET_XPU_VIOLATION = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x86);

    /**
     * The AVENGERS base gives 0x2500 here and 0x2505 on the next line. The latter is distinct from
     * the software-requested reset at 0x505, which adds the same digits to the BBX base.
     */
    public static final int LW_EVENT_BATTERY_LOG = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x500);
    public static final int LW_EVENT_BATTERY_FUEL_GAUGE_LOG = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x505);
    /**
     * Back on the BBX base: 0x50e. The active rapid drain, fuel gauge discrepancy and the two
     * voltage slump codes take 0x559, 0x55a, 0x567 and 0x568.
     */
    public static final int LW_EVENT_BATTERY_RAPID_DRAIN = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x0e;
    public static final int LW_EVENT_BATTERY_ACTIVE_RAPID_DRAIN = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x59;
    public static final int LW_EVENT_BATTERY_FUEL_GAUGE_DISCREPANCY = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x5a;
    public static final int LW_EVENT_BATTERY_VOLTAGE_HIGH_SLUMP = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x67;
    public static final int LW_EVENT_BATTERY_VOLTAGE_LOW_SLUMP = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x68;
    /**
     * Resolves to 0x55c, just after the security wipe code at 0x55b on the line below it.
     */
    public static final int LW_EVENT_RESET_BATTERY_INSERTED_WITH_USB = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x5c);
    /** When the system shuts down for a security wipe. */
    public static final int LW_EVENT_RESET_SECURITY_WIPE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x5b;

    /**
     * Resolves to 0x564. Offsets 0x62 through 0x69 are taken one after another by unrelated
     * groups: network traffic sample, sensor timeout, this code, the PMIC TFT watchdog, emergency
     * call, the two voltage slumps and the video processor failure.
     */
    public static final int LW_EVENT_SECURITY_INTEGRITY_CHECK_FAIL = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x64;

    /**
     * Sensor codes are spread across the BBX range: 0x563, 0x53f, 0x540 and 0x572.
     */
    public static final int LW_EVENT_SENSOR_HARDWARE_TIMEOUT = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x63;
    public static final int LW_EVENT_SENSOR_I2C_RETRY = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x3f;
    public static final int LW_EVENT_SENSOR_I2C_RECOVERY_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x40;
    public static final int LW_EVENT_SENSOR_UNEXPECTED_STATE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x72;

    /**
     * Resolves to 0x5a9, with high idle current on the next line at 0x5a8.
     */
    public static final int LW_EVENT_BATTERY_HIGH_CPU = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xa9;
    public static final int LW_EVENT_BATTERY_HIGH_IDLE_CURRENT = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xa8;

    public static final int LW_EVENT_DIAG_NETWORK_TRAFFIC_SAMPLE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x62);

    /**
     * Bluetooth codes use three numbering schemes: flat 0x110 here and 0x109 on the next line, the
     * BBX base for 0x515, and the AVENGERS base for 0x2535. The HCI transport error further down
     * is the flat 0x104.
     */
    public static final int LW_EVENT_BLUETOOTH_ASSERT = 0x110;
    public static final int LW_EVENT_BLUETOOTH_STACK_LOCK = 0x109;
    /**
     * Resolves to 0x515. While this constant is declared, that value is taken, and giving it to a
     * new code would let two names share one number.
     */
    public static final int LW_EVENT_BLUETOOTH_DEPRECATED_01 = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x15);
    public static final int LW_EVENT_BLUETOOTH_SERIOUS = (LW_EVENT_AVENGERS_RANGE_BEGIN + 0x535);

    /**
     * Emergency call is 0x566 and stale call is 0x541.
     */
    public static final int LW_EVENT_PHONESERVICE_EMERGENCY_CALL = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x66);
    public static final int LW_EVENT_PHONESERVICE_STALE_CALL = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x41);

    public static final int LW_EVENT_VIDEO_PROCESSOR_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x69);
    public static final int LW_EVENT_VIDEO_FATAL = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xa7);
    /**
     * The six GEOLOC codes take 0x56a through 0x56f without gaps. The audio control and DSP codes
     * follow at 0x570 and 0x571.
     */
    public static final int LW_EVENT_GEOLOC_LOCP_ERROR = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x6a);
    public static final int LW_EVENT_GEOLOC_LOCP_BAD_DATA = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x6b);
    public static final int LW_EVENT_GEOLOC_LOCP_UNRESPONSIVE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x6c);
    public static final int LW_EVENT_GEOLOC_AIDING_ERROR = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x6d);
    public static final int LW_EVENT_GEOLOC_GNSS_COMM_ERROR = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x6e);
    public static final int LW_EVENT_GEOLOC_LM_BAD_CLIENT_DATA = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x6f);

    /**
     * Resolves to 0x58a.
     */
    public static final int LW_EVENT_AUDIOMAN_DEVICE_NOT_CONFIGURED = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x8a);

    /**
     * The five audio codes here take 0x55d through 0x561 in order.
     */
    public static final int LW_EVENT_AUDIO_CODEC_FLL_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x5d);
    public static final int LW_EVENT_AUDIO_FRAME_SYNC_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x5e);
    public static final int LW_EVENT_AUDIO_LATENCY_DETECTED = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x5f);
    public static final int LW_EVENT_AUDIO_SERIAL_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x60);
    public static final int LW_EVENT_AUDIO_DPLL_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x61);

    /**
     * The AVENGERS base gives 0x2525, 0x2526 and 0x2527 for the three keypad codes.
     */
    public static final int LW_EVENT_KEYPAD_UNEXPECTED_RESET = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x525;
    public static final int LW_EVENT_KEYPAD_COMM_ERR = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x526;
    public static final int LW_EVENT_KEYPAD_COUNTERS = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x527;

    public static final int LW_EVENT_AUDIO_CTRL_INIT_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x70);
    public static final int LW_EVENT_AUDIO_DSP_ERROR = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x71);
    /**
     * Resolves to 0x51d, between the camera codes ending at 0x51c and the developer reset at
     * 0x51e.
     */
    public static final int LW_EVENT_AUDIO_PCM_LOGGING_USER_REQUESTED = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x1d);

    /**
     * Camera failures take 0x517 through 0x51c in order. Offsets 0x17 to 0x29 are then used
     * without gaps by camera, audio PCM, developer reset and NFC codes.
     */
    public static final int LW_EVENT_CAMERA_CAPTURE_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x17);
    public static final int LW_EVENT_CAMERA_VIEWFINDER_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x18);
    public static final int LW_EVENT_CAMERA_OPEN_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x19);
    public static final int LW_EVENT_CAMERA_SAVE_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x1a);
    public static final int LW_EVENT_CAMERA_SETTING_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x1b);
    public static final int LW_EVENT_CAMERA_LIGHT_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x1c);

    /**
     * Cellular codes are flat literals from 0xa00. They sit above the BBX end at 0x5ff and below
     * the AVENGERS start at 0x2000, so they fall in neither declared range.
     */
    public static final int LW_EVENT_CELLULAR_MODEM_CRASH = 0xa00;
    public static final int LW_EVENT_CELLULAR_CALL_DROP = 0xa01;
    public static final int LW_EVENT_CELLULAR_CALL_RELEASE_FAILURE = 0xa02;
    public static final int LW_EVENT_CELLULAR_NO_SERVICE = 0xa03;
    public static final int LW_EVENT_CELLULAR_DEPRECATED_01 = 0xa04;
    public static final int LW_EVENT_CELLULAR_SIM_CARD_ERROR = 0xa05;
    public static final int LW_EVENT_CELLULAR_SIM_CARD_UNUSABLE = 0xa06;
    public static final int LW_EVENT_CELLULAR_AUDIO_QUALITY_USER_REQUESTED = 0xa07;
    public static final int LW_EVENT_CELLULAR_DATA_QCT_DSS_NET_IFACE_FAIL_OPEN_SESSION = 0xa08;
    public static final int LW_EVENT_CELLULAR_DATA_QCT_DSS_NET_LIB_FAIL = 0xa09;
    public static final int LW_EVENT_CELLULAR_DATA_QCT_DSS_NET_IFACE_FAIL_CLOSE_SESSION = 0xa0a;
    public static final int LW_EVENT_CELLULAR_NETWORK_REJECT = 0xa0b;
    public static final int LW_EVENT_CELLULAR_THERMAL_MITIGATION = 0xa0c;
    public static final int LW_EVENT_CELLULAR_CALL_SETUP_FAILURE = 0xa0d;
    public static final int LW_EVENT_CELLULAR_DSP_RESET = 0xa0e;
    public static final int LW_EVENT_CELLULAR_IMS_REGISTRATION_FAILURE = 0xa0f;
    /**
     * Although listed among the cellular codes, the two VOIP codes use the BBX base: 0x585 here
     * and 0x584 on the next line.
     */
    public static final int LW_EVENT_BBM_VOIP_CALL_SETUP_FAILURE = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x85);
    public static final int LW_EVENT_BBM_VOIP_CALL_DROP = (LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x84);

    /**
     * Declared before 0xa10–0xa12 further down. Counting both runs, the cellular band from 0xa00
     * through 0xa15 has each value used once.
     */
    public static final int LW_EVENT_CELLULAR_IMS_NETWORK_ATTACH_FAILURE = 0xa13;
    public static final int LW_EVENT_CELLULAR_IMS_NETWORK_INITIATED_FAILURE = 0xa14;
    public static final int LW_EVENT_CELLULAR_DEVELOPER_INITIATED = 0xa15;

    public static final int LW_EVENT_CELLULAR_DATA_STALL = 0xa10;

    public static final int LW_EVENT_CELLULAR_RADIO_OFF_FAILURE = 0xa11;
    public static final int LW_EVENT_CELLULAR_MODEM_INIT_FAILURE = 0xa12;

    /**
     * The first three temporary codes are not in name order: 01 is 0xaff, 02 is 0xafd and 03 is
     * 0xafe.
     */
    public static final int LW_EVENT_CELLULAR_TEMPORARY_01 = 0xaff;
    public static final int LW_EVENT_CELLULAR_TEMPORARY_02 = 0xafd;
    public static final int LW_EVENT_CELLULAR_TEMPORARY_03 = 0xafe;
    /**
     * Codes 04 through 08 count down from 02: 0xafd − 1 = 0xafc, down to 0xafd − 5 = 0xaf8. With
     * the three above, the temporary codes fill 0xaf8 through 0xaff, and changing 02 would move
     * all five derived values.
     */
    public static final int LW_EVENT_CELLULAR_TEMPORARY_04 = (LW_EVENT_CELLULAR_TEMPORARY_02 - 1);
    public static final int LW_EVENT_CELLULAR_TEMPORARY_05 = (LW_EVENT_CELLULAR_TEMPORARY_02 - 2);
    public static final int LW_EVENT_CELLULAR_TEMPORARY_06 = (LW_EVENT_CELLULAR_TEMPORARY_02 - 3);
    public static final int LW_EVENT_CELLULAR_TEMPORARY_07 = (LW_EVENT_CELLULAR_TEMPORARY_02 - 4);
    public static final int LW_EVENT_CELLULAR_TEMPORARY_08 = (LW_EVENT_CELLULAR_TEMPORARY_02 - 5);

    /**
     * Another flat literal, 0x104, inside the 0x100 band used by the process and framework codes.
     */
    public static final int LW_EVENT_BLUETOOTH_HCI_TRANSPORT_ERROR = 0x104;

    /**
     * Resolves to 0x599, and the subcomponent termination failure on the next line to 0x575.
     */
    public static final int LW_EVENT_VPN_SESSION_OPERATION_FAILED = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x99;
    public static final int LW_EVENT_VPN_SUBCOMPONENT_TERMINATION_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x75;

    /**
     * Resolves to 0x598.
     */
    public static final int LW_EVENT_FLASH_EXCESSIVE_USE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x98;

    public static final int LW_EVENT_FS_FREE_SPACE_LOW_WARNING = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xa0;
    /**
     * Uses the AVENGERS base, giving 0x2019. The free-space warning before it and the memory
     * warnings after it use the BBX base: 0x5a0 and 0x59d–0x59f.
     */
    public static final int LW_EVENT_DISK_LOW_SPACE = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x19;
    public static final int LW_EVENT_MEMORY_LOW_WARNING = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x9d;
    public static final int LW_EVENT_MEMORY_LOW_SERIOUS = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x9e;
    public static final int LW_EVENT_MEMORY_LOW_CRITICAL = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x9f;
    /**
     * The memory levels take 0x2016, 0x2017 and 0x2018, just below the disk low-space code at
     * 0x2019.
     */
    public static final int LW_EVENT_MEMORY_LEVEL_MODERATE = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x16;
    public static final int LW_EVENT_MEMORY_LEVEL_LOW = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x17;
    public static final int LW_EVENT_MEMORY_LEVEL_CRITICAL = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x18;

    /** App lifecycle and device events. */
    public static final int LW_EVENT_APP_INSTALLED = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x10;
    /**
     * Continues from the installed code at 0x2010, so these five lines take 0x2011 through 0x2015.
     */
    public static final int LW_EVENT_APP_REMOVED = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x11;
    public static final int LW_EVENT_APP_UPDATED = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x12;
    public static final int LW_EVENT_BIDE_REPORT = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x13;
    public static final int LW_EVENT_DEVICE_POWER_OFF = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x14;
    public static final int LW_EVENT_PROCESS_NOT_RESPONDING = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x15;

    /**
     * Resolves to 0x2510, with the payload hash failure at 0x2511.
     */
    public static final int LW_EVENT_DEVICECHECKIN_BAD_REQUEST = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x510;
    public static final int LW_EVENT_DEVICECHECKIN_PAYLOAD_HASH_FAILED = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x511;

    /** Core process and framework events. */
    public static final int LW_EVENT_PROCESS_CRASH = 0x101;
    /**
     * Flat hex literals continuing from the process crash at 0x101. 0x111 through 0x119 are
     * consecutive, and 0x120 is decimal 288, seven above 0x119 (281).
     */
    public static final int LW_EVENT_USER_TRIGGERED = 0x102;
    public static final int LW_EVENT_TEST = 0x103;
    public static final int LW_EVENT_QUIP_EXIT = 0x105;
    public static final int LW_EVENT_QUIP_INVALID_EVENT_CREATION_TIME = 0x106;
    public static final int LW_EVENT_INVALID_EVENT_TYPE = 0x107;
    public static final int LW_EVENT_NET_MULTI_NET_CONNECTED = 0x108;
    public static final int LW_EVENT_PROCESS_CRASH_DURING_SHUTDOWN = 0x111;
    public static final int LW_EVENT_TEMP_INVESTIGATION = 0x112;
    public static final int LW_EVENT_PROCESS_API_BAD_ARGS = 0x113;
    public static final int LW_EVENT_PROCESS_API_UNRESPONSIVE = 0x114;
    public static final int LW_EVENT_PROCESS_ASSERT = 0x115;
    public static final int LW_EVENT_PROCESS_DEADLOCK_SUSPECTED = 0x116;
    public static final int LW_EVENT_PROCESS_INIT_FAILURE = 0x117;
    public static final int LW_EVENT_PROCESS_NONZERO_EXIT = 0x118;
    public static final int LW_EVENT_PROCESS_CRASH_DURING_APP_EXIT = 0x119;
    public static final int LW_EVENT_CSO_BUGREPORT = 0x120;

    /**
     * Crash before startup resolves to 0x58b and the failed termination request to 0x538, both on
     * the BBX base rather than in the flat 0x100 band.
     */
    public static final int LW_EVENT_PROCESS_CRASH_BEFORE_QUIP_STARTUP = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x8b;
    public static final int LW_EVENT_PROCESS_TERMINATION_REQUEST_FAILED = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x38;

    /**
     * The five CSUIFW codes take 0x5a1 through 0x5a5 in order.
     */
    public static final int LW_EVENT_CSUIFW_CLIENT_ASSERT = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xa1;
    public static final int LW_EVENT_CSUIFW_CLIENT_STARTUP_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xa2;
    public static final int LW_EVENT_CSUIFW_SERVER_ASSERT = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xa3;
    public static final int LW_EVENT_CSUIFW_SERVER_STARTUP_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xa4;
    public static final int LW_EVENT_CSUIFW_SERVER_RENDER_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xa5;

    /**
     * Display and rotator codes take 0x530 through 0x535. The NV corruption code ends with the
     * same digits but uses the AVENGERS base, giving 0x2530, so it is a distinct value.
     */
    public static final int LW_EVENT_DISPLAY_DSI_ERROR = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x30;
    public static final int LW_EVENT_DISPLAY_READ_WRITE_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x31;
    public static final int LW_EVENT_ROTATOR_ERROR = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x32;
    public static final int LW_EVENT_ROTATOR_TIMEOUT = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x33;
    public static final int LW_EVENT_DISPLAY_AXI_READ_WRITE_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x34;
    public static final int LW_EVENT_DISPLAY_ERROR_UNKNOWN = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x35;
    public static final int LW_EVENT_DISPLAY_NV_CORRUPTION = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x530;

    /**
     * Resolves to 0x573, while the plain SMMU fault on the next line is 0x50b.
     */
    public static final int LW_EVENT_GRAPHICS_GPU_SMMU_FAULT = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x73;
    public static final int LW_EVENT_SMMU_FAULT = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x0b;

    /**
     * Resolves to 0x53d. Frames dropped is 0x53e and the long spinner code is 0x588.
     */
    public static final int LW_EVENT_LGMON_UI_LAG = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x3d;
    public static final int LW_EVENT_LGMON_FRAMES_DROPPED = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x3e;
    public static final int LW_EVENT_LGMON_UI_LONG_SPINNER = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x88;

    /**
     * The BBX-based codes here are 0x59a, 0x59b, 0x59c and 0x5aa. The counter and proxi codes use
     * the AVENGERS base, giving 0x2520 and 0x2521.
     */
    public static final int LW_EVENT_MTOUCH_FW_UPGRAGE_EXCEEDED_RETRIES = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x9a;
    public static final int LW_EVENT_MTOUCH_EXCEEDED_COMM_RETRIES = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x9b;
    public static final int LW_EVENT_MTOUCH_UNEXPECTED_RESET = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x9c;
    public static final int LW_EVENT_MTOUCH_CONTROLLER_LOCKUP = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0xaa;
    public static final int LW_EVENT_MTOUCH_COUNTER = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x520;
    public static final int LW_EVENT_MTOUCH_PROXI_NOT_READY = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x521;

    /**
     * Resolves to 0x545.
     */
    public static final int LW_EVENT_NET_DEPRECATED_01 = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x45;

    /**
     * NFC codes take 0x51f through 0x529, eleven consecutive values. The remaining NFC codes are
     * 0x542, 0x553 and 0x554.
     */
    public static final int LW_EVENT_NFC_UNEXPECTED_HW_CONFIG = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x1f;
    public static final int LW_EVENT_NFC_FIRMWARE_UPDATE_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x20;
    public static final int LW_EVENT_NFC_DEPRECATED_HW = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x21;
    public static final int LW_EVENT_NFC_DRIVER_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x22;
    public static final int LW_EVENT_NFC_DRIVER_UNEXPECTED_STATE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x23;
    public static final int LW_EVENT_NFC_VENDOR_API_ERROR_CODE_MAJOR = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x24;
    public static final int LW_EVENT_NFC_VENDOR_API_ERROR_CODE_MINOR = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x25;
    public static final int LW_EVENT_NFC_VENDOR_ASSERTION = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x26;
    public static final int LW_EVENT_NFC_VENDOR_PORTING_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x27;
    public static final int LW_EVENT_NFC_VENDOR_PORTING_UNEXPECTED_STATE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x28;
    public static final int LW_EVENT_NFC_CONTROLLER_COMMUNICATION_ERROR = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x29;
    public static final int LW_EVENT_NFC_UNKNOWN_CONTROLLER = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x42;
    public static final int LW_EVENT_NFC_CONTROLLER_EXCEPTION = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x53;
    public static final int LW_EVENT_NFC_CONTROLLER_CRASH = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x54;

    /**
     * These miscellaneous codes resolve to 0x53a, 0x589, 0x544, 0x582 and 0x537.
     */
    public static final int LW_EVENT_NP_PPS_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x3a;
    public static final int LW_EVENT_SDIO_BAD_API_CALL = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x89;
    public static final int LW_EVENT_SLOG2_REGISTRATION_FAILURE = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x44;
    public static final int LW_EVENT_THERMAL_SENSOR_FAILED_READING = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x82;
    public static final int LW_EVENT_USB_ERROR = LW_EVENT_BBX_SYSTEM_RANGE_BEGIN + 0x37;

    /** Java exception events, grouped by package. */
    public static final int LW_EVENT_EXCEPTION_JAVA = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x100;
    /**
     * Java exception codes are 0x2100 plus a per-package index: 0x2100 for the general code, then
     * 0x2101 through 0x2114 in this run.
     */
    public static final int LW_EVENT_EXCEPTION_JAVA_IO = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x101;
    public static final int LW_EVENT_EXCEPTION_JAVA_LANG = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x102;
    public static final int LW_EVENT_EXCEPTION_JAVA_LANG_ANNOTATION = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x103;
    public static final int LW_EVENT_EXCEPTION_JAVA_LANG_REFLECT = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x104;
    public static final int LW_EVENT_EXCEPTION_JAVA_NET = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x105;
    public static final int LW_EVENT_EXCEPTION_JAVA_NIO = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x106;
    public static final int LW_EVENT_EXCEPTION_JAVA_NIO_CHANNELS = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x107;
    public static final int LW_EVENT_EXCEPTION_JAVA_NIO_CHARSET = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x108;
    public static final int LW_EVENT_EXCEPTION_JAVA_SECURITY = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x109;
    public static final int LW_EVENT_EXCEPTION_JAVA_SECURITY_ACL = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x10a;
    public static final int LW_EVENT_EXCEPTION_JAVA_SECURITY_CERT = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x10b;
    public static final int LW_EVENT_EXCEPTION_JAVA_SECURITY_SPEC = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x10c;
    public static final int LW_EVENT_EXCEPTION_JAVA_SQL = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x10d;
    public static final int LW_EVENT_EXCEPTION_JAVA_TEXT = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x10e;
    public static final int LW_EVENT_EXCEPTION_JAVA_UTIL = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x10f;
    public static final int LW_EVENT_EXCEPTION_JAVA_UTIL_CONCURRENT = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x110;
    public static final int LW_EVENT_EXCEPTION_JAVA_UTIL_JAR = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x111;
    public static final int LW_EVENT_EXCEPTION_JAVA_UTIL_PREFS = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x112;
    public static final int LW_EVENT_EXCEPTION_JAVA_UTIL_REGEX = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x113;
    public static final int LW_EVENT_EXCEPTION_JAVA_UTIL_ZIP = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x114;
    /**
     * The javax run starts at its own base, 0x2150, and continues to 0x215a.
     */
    public static final int LW_EVENT_EXCEPTION_JAVAX = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x150;
    public static final int LW_EVENT_EXCEPTION_JAVAX_CRYPTO = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x151;
    public static final int LW_EVENT_EXCEPTION_JAVAX_NET_SSL = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x152;
    public static final int LW_EVENT_EXCEPTION_JAVAX_SECURITY_AUTH = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x153;
    public static final int LW_EVENT_EXCEPTION_JAVAX_SECURITY_AUTH_CALLBACK = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x154;
    public static final int LW_EVENT_EXCEPTION_JAVAX_SECUIRTY_AUTH_LOGIN = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x155;
    public static final int LW_EVENT_EXCEPTION_JAVAX_SECURITY_CERT = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x156;
    public static final int LW_EVENT_EXCEPTION_JAVAX_XML_DATATYPE = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x157;
    public static final int LW_EVENT_EXCEPTION_JAVAX_XML_PARSERS = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x158;
    public static final int LW_EVENT_EXCEPTION_JAVAX_XML_TRANSFORM = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x159;
    public static final int LW_EVENT_EXCEPTION_JAVAX_XML_XPATH = LW_EVENT_AVENGERS_RANGE_BEGIN + 0x15a;

    /** WLAN driver and manager events. */
    public static final int LW_EVENT_WLAN_DRV_FW_RECOVERY = 0x900;
    /**
     * WLAN codes are flat literals outside both declared ranges. The driver codes are 0x900
     * through 0x902 and the manager codes are 0x965 through 0x96d.
     */
    public static final int LW_EVENT_WLAN_DRV_UNABLE_TO_ALLOC_MBUF = 0x901;
    public static final int LW_EVENT_WLAN_DRV_OOB_INTR_TIMEOUT = 0x902;
    public static final int LW_EVENT_WLAN_MNGR_EMC_FAIL = 0x965;
    public static final int LW_EVENT_WLAN_MNGR_MISSED_DISCONNECT = 0x966;
    public static final int LW_EVENT_WLAN_MNGR_MEM_CORRUPT = 0x967;
    public static final int LW_EVENT_WLAN_MNGR_CONNECTIVITY_LOST_PKT_MNT_TIMEOUT = 0x968;
    public static final int LW_EVENT_WLAN_MNGR_CONSECUTIVE_SCAN_TIMEOUTS = 0x969;
    public static final int LW_EVENT_WLAN_MNGR_POWMAN_TIMEOUTS = 0x96a;
    public static final int LW_EVENT_WLAN_MNGR_SCAN_FAILURE = 0x96b;
    public static final int LW_EVENT_WLAN_MNGR_INIT_FAILURE = 0x96c;
    /**
     * The final manager code, 0x96d, closing a run in which each value from 0x965 is used once.
     */
    public static final int LW_EVENT_WLAN_MNGR_CNTRL_INTF_ERROR = 0x96d;

}
