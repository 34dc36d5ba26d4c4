/*
 * Holds the shared string and integer constants for DDT configuration. These cover the JSON field
 * names that ConfigJSONConverter reads and writes, the parameter keys and values passed through
 * ConfigurationUtils, on-device folder paths, bug report states, and intent actions and ids. Every
 * member is a static final primitive or String with a constant initializer, concatenations
 * included, so Java copies the values into the classes that use them. A changed value therefore
 * takes effect only once those classes are recompiled.
 */
package com.garrobex.ddt.config;

/**
 * Constants used for DDT configuration
 * 
 */
public final class ConfigConstants {

	/**
	 * The private constructor keeps the class from being instantiated; it exists only to hold
	 * static fields.
	 */
	private ConfigConstants() {
	}

	//JSON parameters
	public static final String CONFIGURATION_PARAM_NAME = "configuration";
	public static final String NAME_PARAM_NAME = "name";
	public static final String VALUE_PARAM_NAME = "value";
	public static final String CODE_PARAM_NAME = "code";
	public static final String MESSAGE_PARAM_NAME = "message";
	public static final String RET_CODE_PARAM_NAME = "ret_code";

	// possible values for any parameter
	public static final String DDT_CONFIG_PARAM_VALUE_ENABLE = "enable";
	public static final String DDT_CONFIG_PARAM_VALUE_DISABLE = "disable";


	public static final String CFG_PARAMETER_GENERAL_SHOW_NOTIFICATION = "show_notification";

	
	// SURVEY file name
	public static final String SURVEY_FILE_NAME = "triage.xml";
	/**
	 * This path is DEFAULT_DDT_DATA_FOLDER plus "/storage", written out as a literal, and both
	 * repeat DDT_FOLDER, so changing one path means editing the others by hand. Unlike
	 * DEFAULT_RAMDUMP_FOLDER, these folders have no trailing slash, so callers add "/" themselves.
	 */
	public static final String DEFAULT_STRING_MESSAGE_FOLDER_NAME = "/data/data/com.garrobex.ddt/ss/storage";
	public static final String DEFAULT_DDT_DATA_FOLDER = "/data/data/com.garrobex.ddt/ss";
	/**
	 * This is a bare folder name, not a path; DEVICE_LOG_STREAMING_FOLDER_PATH joins it to
	 * DEFAULT_DDT_DATA_FOLDER.
	 */
	public static final String DEFAULT_LOG_STREAMING_FOLDER_NAME = "StreamLogs";
	/**
	 * Equals "/data/data/" followed by DDT_PKG_NAME, but it is spelled out rather than built from
	 * it.
	 */
	public static final String DDT_FOLDER = "/data/data/com.garrobex.ddt";
	/**
	 * Resolves to "/data/data/com.garrobex.ddt/ss/StreamLogs".
	 */
	public static final String DEVICE_LOG_STREAMING_FOLDER_PATH = DEFAULT_DDT_DATA_FOLDER + "/" + DEFAULT_LOG_STREAMING_FOLDER_NAME;
 
	// Default ramdump folder
	public static final String DEFAULT_RAMDUMP_FOLDER = "/data/data/com.garrobex.ddt/ss/storage/ramdump/";
	
	
	// Global config constants
	public static final boolean GLOBAL_VERBOSE = false;
	/**
	 * Because these are constant booleans, a branch guarded by GLOBAL_VERBOSE is known to be false
	 * at compile time and can be left out of the compiled class.
	 */
	public static final boolean GLOBAL_DEBUG = true;
	
	/**
	 * The package name also appears inside several path and class-name literals in this class, and
	 * renaming the package requires updating each of them.
	 */
	public static final String DDT_PKG_NAME = "com.garrobex.ddt";
        public static final String DDT_CSO_UPD_BUGREPORT_NOTIFICATION_GROUP_NAME = "DDT_CSO_UPD_BUGREPORT_NOTIFICATION_GROUP_NAME";
        public static final int DDT_CSO_UPD_BUGREPORT_NOTIFICATION_ID = 1192737;

	/**
	 * Resolves to "/data/data/com.garrobex.ddt/ss/storage/bugreports".
	 */
	public static final String DDT_BUGREPORTS_STORAGE = DEFAULT_STRING_MESSAGE_FOLDER_NAME + "/bugreports";

	/**
	 * This is the package prefix shared by DDT_BUGREPORT_SERVICE and the literal in
	 * DDT_BUGREPORTER_EMAIL_ACTIVITY.
	 */
	public static final String DDT_BUGREPORT_PKG = "com.garrobex.ddt.bugreporter";
	/**
	 * Resolves to "com.garrobex.ddt.bugreporter.BugReporterService".
	 * DDT_BUGREPORTER_EMAIL_ACTIVITY repeats the same package as a literal, so keep both in step.
	 */
	public static final String DDT_BUGREPORT_SERVICE =  DDT_BUGREPORT_PKG + ".BugReporterService";
	/**
	 * Each of these string values is identical to its own constant's name.
	 */
	public static final String DDT_BUGREPORT_STATE_PARAMETER =  "DDT_BUGREPORT_STATE_PARAMETER";
	public static final String DDT_BUGREPORT_EMAIL_PARAMETER =  "DDT_BUGREPORT_EMAIL_PARAMETER";
	public static final String DDT_BUGREPORT_EMAIL_UPDATED =  "DDT_BUGREPORT_EMAIL_UPDATED";
	public static final String DDT_BUGREPORT_NOTIFICATION_GROUP_NAME =  "DDT_BUGREPORT_NOTIFICATION_GROUP_NAME";
	public static final int DDT_BUGREPORT_NOTIFICATION_ID =  3281187;
	public static final String DDT_BUGREPORT_EUID_PARAMETER =  "DDT_BUGREPORT_EUID_PARAMETER";
	public static final String DDT_BUGREPORT_INCIDENT_NUMBER_PARAMETER =  "DDT_BUGREPORT_INCIDENT_NUMBER_PARAMETER";
	public static final String DDT_BUGREPORTER_EMAIL_DIALOG_TYPE =  "DDT_BUGREPORTER_EMAIL_DIALOG_TYPE";
        
        
        //configuration parameter names
        public static final String CFG_PARAMETER_CSO_EMAIL_ADDRESS = "cso_email_address";
        public static final String CFG_PARAMETER_CSO_INCIDENT_NUMBER = "cso_incident_number";
        
        public static final String CFG_PARAMETER_GENERAL_OFFLINE_MODE = "offline_mode";
        public static final String CFG_PARAMETER_GENERAL_OFFLINE_MODE_BACKUP = "offline_mode_backup";
        public static final String CFG_PARAMETER_GENERAL_CAPTURE = "general_capture";
        public static final String CFG_PARAMETER_SHOW_DDT_MODAL_DIALOGS = "show_ddt_modal_dialogs";
        public static final String CFG_PARAMETER_SEND_RAMDUMPS_VIA_WIFI= "send_ramdumps_via_wifi";
        /**
         * The stored key differs from the constant name: this one is stored as
         * "notify_over_cellular". Search by the string value when tracing the setting.
         */
        public static final String CFG_PARAMETER_SEND_OVER_CELLULAR = "notify_over_cellular";
        public static final String CFG_PARAMETER_SEND_OVER_CELLULAR_IN_ROAMING = "notify_over_cellular_in_roaming";
        /**
         * This key is stored as "logs_over_cellular", and its value is one of the
         * DDT_CELLULAR_PAYLOAD_* strings.
         */
        public static final String CFG_PARAMETER_MAX_SIZE_OVER_CELLULAR = "logs_over_cellular";
        public static final String CFG_PARAMETER_RAMDUMP_CAPTURE = "ramdump";
        public static final String CFG_PARAMETER_TRAFFIC_SAMPLING = "traffic_sampling";
        /**
         * The value is one of DDT_TRAFFIC_SAMPLING_PERIOD_*, a number of hours held as a string,
         * for example "4" for four hours.
         */
        public static final String CFG_PARAMETER_TRAFFIC_SAMPLING_PERIOD_IN_HOURS = "traffic_sampling_period";
        public static final String CFG_PARAMETER_LOGS_QUOTA = "logs_quota";
        
        
        //default values for fields
        public static final String CSO_EMAIL_ADDR_DEFAULT_VALUE = "Unknown";
        public static final String CSO_INCIDENT_NUMBER_DEFAULT_VALUE = "0000000000";
        
        //possible values for maximum size of logs to be send over cellular
        public static final String DDT_CELLULAR_PAYLOAD_NEVER = "0";
        public static final String DDT_CELLULAR_PAYLOAD_512KB = "512";
        public static final String DDT_CELLULAR_PAYLOAD_1MB = "1024";
        public static final String DDT_CELLULAR_PAYLOAD_3MB = "3072";
        public static final String DDT_CELLULAR_PAYLOAD_5MB = "5120";
        public static final String DDT_CELLULAR_PAYLOAD_10MB = "10240";
        public static final String DDT_CELLULAR_PAYLOAD_ALL = "10000000";
        
        //possible values for log quota
        public static final String DDT_LOGS_QUOTA_LESS_320MB = "320";
        public static final String DDT_LOGS_QUOTA_UP_TO_3GB = "3276";
        public static final String DDT_LOGS_QUOTA_UP_TO_8GB = "8192";
        public static final String DDT_LOGS_QUOTA_UP_TO_10GB = "10240";
        
        //possible values for ramdump copying behavior
        public static final String DDT_RAMDUMP_COPY_NO_COPY = "0";
        public static final String DDT_RAMDUMP_COPY_TO_SECURE_STORAGE = "1";
        
        //possible values for traffic sampling options
        public static final String DDT_TRAFFIC_SAMPLING_PERIOD_1H = "1";
        public static final String DDT_TRAFFIC_SAMPLING_PERIOD_2H = "2";
        public static final String DDT_TRAFFIC_SAMPLING_PERIOD_4H = "4";
        public static final String DDT_TRAFFIC_SAMPLING_PERIOD_8H = "8";


        // Bugreporter dialog constants
        public static final int DDT_BUGREPORTER_EMAIL_OK_DIALOG = 111;
        public static final int DDT_BUGREPORTER_EMAIL_OK_CANCEL_DIALOG = 222;

        public static final int DDT_BUGREPORTER_EMAIL_RESULT_OK = 11;
        public static final int DDT_BUGREPORTER_EMAIL_RESULT_CANCEL = 12;

        public static final String DDT_BUGREPORTER_EMAIL_ACTIVITY = "com.garrobex.ddt.bugreporter.BugReporterEmailActivity";


        /**
         * Bug report states are consecutive integers from 0 to 11. MIN_ and
         * MAX_DDT_BUGREPORT_STATE_VALUE below equal the first and last, so adding a state means
         * raising MAX_DDT_BUGREPORT_STATE_VALUE as well.
         */
        public static final int DDT_BUGREPORT_STATE_NEW = 0;
        public static final int DDT_BUGREPORT_STATE_SENT_OK = 1;
        public static final int DDT_BUGREPORT_STATE_RETRY = 2;
        public static final int DDT_BUGREPORT_STATE_SHOW_RETRY = 3;
        public static final int DDT_BUGREPORT_STATE_INCORRECT_INC_NUMBER = 4;
        public static final int DDT_BUGREPORT_STATE_SHOW_INCORRECT_INC_NUMBER = 5;
        public static final int DDT_BUGREPORT_STATE_DONT_HAVE_CONNECTION = 6;
        public static final int DDT_BUGREPORT_STATE_SEND_RETRY = 7;
        public static final int DDT_BUGREPORT_STATE_SEND_UPDATE = 8;
        public static final int DDT_BUGREPORT_STATE_SEND_CANCEL = 9;
        public static final int DDT_BUGREPORT_STATE_CANCEL = 10;
        public static final int DDT_BUGREPORT_STATE_SENDING = 11;

        public static final int MIN_DDT_BUGREPORT_STATE_VALUE = 0;
        public static final int MAX_DDT_BUGREPORT_STATE_VALUE = 11;

        /**
         * The show action is a bare string, while the state-changed action is a full dotted action
         * name.
         */
        public static final String DDT_INTENT_ACTION_BUGREPORTER_EMAIL_SHOW =  "DDT_INTENT_ACTION_BUGREPORTER_EMAIL_SHOW";
        public static final String DDT_INTENT_ACTION_BUGREPORT_STATE_CHANGED =  "com.garrobex.intent.action.ddt.BUGREPORT_STATE_CHANGED";
        
        /**
         * Role ids are not contiguous: 0, 1, 3 and 4 are defined and no role uses 2.
         */
        public static final int USER_ROLE_ID_INTERNAL_EMPLOYEE = 0;
        public static final int USER_ROLE_ID_TESTING_PARTNER = 1;
        public static final int USER_ROLE_ID_EXTERNAL_BETA = 3;
        public static final int USER_ROLE_ID_END_CUSTOMER = 4;

        //actions for counters
        public static final String COUNTERS_ACTION_CACHE = "com.garrobex.ddt.COUNTERS_CACHE";
        public static final String COUNTERS_ACTION_SEND = "com.garrobex.ddt.COUNTERS_SEND";
        
        public static final int INTENT_ID_COUNTERS_BOOT = 1;
        public static final int INTENT_ID_COUNTERS_2 = 2;
        public static final int INTENT_ID_COUNTERS_3 = 3;
        public static final int INTENT_ID_COUNTERS_REPEAT = 5;
        public static final int INTENT_ID_COUNTERS_CACHE = 9;
        
        // User consent for RAW MEM GATHERING
        public static final String USER_CONSENT_DIALOG_FLAG_NAME = "DDT_User_Consent_Dialog_Accepted_Flag";
        public static final String RAW_MEM_CONSENT_DIALOG_INTENT = "com.garrobex.intent.action.ddt.RAW_MEM_CONSENT_DIALOG_SHOW";
        public static final String DDT_RAW_MEM_CONSENT_ACTIVITY = "com.garrobex.ddt.ui.dialogs.DdtRawMemoryConsentActivity";
        /**
         * The extra key value "EVENT_ID" carries no DDT prefix, unlike most keys here.
         */
        public static final String RAW_MEM_CONSENT_DIALOG_EXTRA_PARENT_EVENT_ID = "EVENT_ID";


        // resend and process action constants
        public static final String TA_ACTION_RESEND = "com.garrobex.ddt.RESEND";
        public static final String TA_ACTION_PROCESS = "com.garrobex.ddt.PROCESS";
        public static final String TA_ACTION_PROCESS_RESEND = "com.garrobex.ddt.PROCESS_RESEND";
        /**
         * The key's value drops the "TA_" prefix that its constant name carries.
         */
        public static final String TA_ACTION_RESEND_PARAMETER_EUID = "ACTION_RESEND_PARAMETER_EUID";

        
        // Service return codes
        
	public static final int RETURN_CODE_OK = 0;
	
}
