/*
 * Gathers the shared constants of the configuration framework: system paths built by joining
 * strings, config class names, file name prefixes and suffixes, property keys with their default
 * values, lock settings and archive manifest keys. Nothing is computed beyond constant string
 * joins. Most defaults for property keys are kept as strings, so a reader that needs a number or a
 * boolean has to parse them.
 */
package com.torberel.config.fwk;

public final class ConfigConstant {

	/** Configuration plugin constants : path */
	public static final String CONFIG_PLUGIN_SYSTEM_PATH = "/system";

	/**
	 * Built from the system root, so this resolves to "/system/lock"; the sibling paths below
	 * follow the same pattern, and changing CONFIG_PLUGIN_SYSTEM_PATH moves all of them.
	 */
	public static final String CONFIG_PLUGIN_LOCK_PATH = CONFIG_PLUGIN_SYSTEM_PATH + "/lock";

	public static final String CONFIG_PLUGIN_COMMAND_PATH = CONFIG_PLUGIN_SYSTEM_PATH + "/command";

	public static final String CONFIG_PLUGIN_UPDATE_QUEUE_PATH = CONFIG_PLUGIN_SYSTEM_PATH + "/updateQueue";

	public static final String CONFIG_PLUGIN_WATCHER_PATH = CONFIG_PLUGIN_SYSTEM_PATH + "/watcher";

	public static final String CONFIG_PLUGIN_UI_PATH = CONFIG_PLUGIN_SYSTEM_PATH + "/configui";
	
	public static final String CONFIG_PLUGIN_DEPLOYMENT_PATH = CONFIG_PLUGIN_SYSTEM_PATH + "/deployment";
	/**
	 * Nested one level deeper, giving "/system/deployment/archives", with upgrades alongside at
	 * "/system/deployment/upgrades".
	 */
	public static final String CONFIG_PLUGIN_ARCHIVES_PATH = CONFIG_PLUGIN_DEPLOYMENT_PATH + "/archives";
	public static final String CONFIG_PLUGIN_UPGRADES_PATH = CONFIG_PLUGIN_DEPLOYMENT_PATH + "/upgrades";

	/** Configuration path constants : configclass. */
	public static final String CONFIG_CLASS_CONFIGURATION = "Configuration";
	
	/**
	 * Config class names kept as plain strings, alongside CONFIG_CLASS_CONFIGURATION.
	 */
	public static final String CONFIG_CLASS_UPGRADE = "Upgrade";
	public static final String CONFIG_CLASS_UPGRADE_FAILED = "FailedUpgrade";
	public static final String CONFIG_CLASS_ARCHIVE = "ConfigArchive";
	public static final String CONFIG_CLASS_MIGRATE_COMMAND_MAPPING = "MigrateCommandMapping";
	public static final String CONFIG_CLASS_MERGE_COMMAND_MAPPING = "MergeCommandMapping";

	/** Backup file literals */
	public static final String BACKUP_PREFIX = "backup-";
	public static final String BACKUP_KEEP_SUFFIX = ".keep";

	/** Import and restore report files literal */
	public static final String IMPORT_BACKUP_PREFIX = "backup-";
	/**
	 * IMPORT_BACKUP_PREFIX holds the same "backup-" text as BACKUP_PREFIX, so both kinds of backup
	 * name share one prefix.
	 */
	public static final String IMPORT_REPORT_PREFIX = "import-";
	public static final String IMPORT_REPORT_SUFFIX = ".txt";
	/**
	 * Import and restore reports both end in ".txt" and differ only by their prefix.
	 */
	public static final String RESTORE_REPORT_PREFIX = "restore-";
	public static final String RESTORE_REPORT_SUFFIX = ".txt";

	/** Parameter report file literal */
	public static final String PARAMETER_REPORT_PREFIX = "parameter-";
	/**
	 * Parameter reports use the same ".txt" suffix as the import and restore reports.
	 */
	public static final String PARAMETER_REPORT_SUFFIX = ".txt";

	/** ConfigManager literal. Describe properties of the configmanager */
	public static final String CONFIGMANAGER_HEADER_FILE_NAME = "configmanager.header.properties";

	public static final String CONFIGMANAGER_PROPERTY_CLASS = "configmanager.class";
	public static final String CONFIGMANAGER_PROPERTY_FORMAT_VERSION = "configmanager.format.version";
	public static final String CONFIGMANAGER_PROPERTY_META_CYCLE_STOP = "configmanager.meta.cycle.stop";
	public static final String CONFIGPLUGIN_PROPERTY_MEMORY_LOAD = "configplugin.memory.load.source";

	/** ConfigPlugin literal. describe the plugin.header.properties of a plugin */
	public static final String PLUGIN_HEADER_FILE_NAME = "plugin.header.properties";

	/**
	 * Two format version values, kept as text rather than numbers.
	 */
	public static final String CONFIGMANAGER_FORMAT_VERSION_1 = "1.0";
	public static final String CONFIGMANAGER_FORMAT_VERSION_2 = "2.0";

	public static final String PROPERTY_CONFIGPLUGIN_PROPERTY_CLASS = "plugin.class";
	/**
	 * Holds exactly the same "configmanager.class" key as CONFIGMANAGER_PROPERTY_CLASS, so either
	 * constant names the same property.
	 */
	public static final String PROPERTY_CONFIGMANAGER_PROPERTY_CLASS = "configmanager.class";

	/** Plugin source path constants : Source. */
	public static final String ROOT_SOURCE_SFS = "sfs";
	public static final String ROOT_SOURCE_PCD = "pcd";
	/**
	 * Source root names are short tags; "cms", "sfs" and "pcd" reappear, joined by commas, in
	 * DEFAULT_CONFIGURATION_LOCAL_SOURCES.
	 */
	public static final String ROOT_SOURCE_CMSTORE = "cms";
	public static final String ROOT_SOURCE_BACKUP = "upgrade_backups";
	public static final String ROOT_SOURCE_REPORT = "upgrade_reports";
	public static final String ROOT_SOURCE_UPGRADE = "upgrade_targets";
	/**
	 * Folder names carry no leading slash, unlike the /system paths above.
	 */
	public static final String SOURCE_BACKUP_FOLDER = "backups";
	public static final String SOURCE_REPORT_FOLDER = "reports";
	public static final String ROOT_SOURCE_UNINSTALL = "uninstall_target";

	/**
	 * 60000 ms is 60 s; this one is an int, while the lock and update queue timeouts below are
	 * long.
	 */
	public static final int SOURCE_DEFAULT_POLLING_DELAY_IN_MILLI_SECONDS = 60000; // 1 min.

	public static final String CONFIGURATION_PROPERTIES_FILE = "configuration.properties";

	public static final String PROPERTY_CONFIGURATION_CACHE_CONTEXT_MAX = "configuration.cache.context.max";
	public static final String DEFAULT_CONFIGURATION_CACHE_CONTEXT_MAX = "5";

	/**
	 * From here on each PROPERTY_ key is followed by its DEFAULT_ string. Where a unit is noted,
	 * the numbers are milliseconds, for example 1800000 = 30 × 60 × 1000.
	 */
	public static final String PROPERTY_CONFIGURATION_CACHE_CONTEXT_TIMEOUT = "configuration.cache.context.timeout";
	public static final String DEFAULT_CONFIGURATION_CACHE_CONTEXT_TIMEOUT = "1800000"; // 30 min.

	public static final String PROPERTY_CONFIGURATION_CACHE_WATCH_DELAY = "configuration.cache.delay";
	public static final String DEFAULT_CONFIGURATION_CACHE_WATCH_DELAY = "60000"; // 1 min.

	/**
	 * The DTD check defaults differ: configclass checks default to "true" and configurable checks
	 * to "false".
	 */
	public static final String PROPERTY_CONFIGURATION_CHECK_CONFIGCLASS_DTD = "configuration.dtd.configclass.check";
	public static final String DEFAULT_CONFIGURATION_CHECK_CONFIGCLASS_DTD = "true";

	public static final String PROPERTY_CONFIGURATION_CHECK_CONFIGURABLE_DTD = "configuration.dtd.configurable.check";
	public static final String DEFAULT_CONFIGURATION_CHECK_CONFIGURABLE_DTD = "false";

	/**
	 * Export and import limits both default to "1", and both share the timeout default string
	 * "1800000".
	 */
	public static final String PROPERTY_CONFIGURATION_IMPEXP_EXPORT_MAX = "configuration.impexp.export.max";
	public static final String DEFAULT_CONFIGURATION_IMPEXP_EXPORT_MAX = "1";
	public static final String PROPERTY_CONFIGURATION_IMPEXP_IMPORT_MAX = "configuration.impexp.import.max";
	public static final String DEFAULT_CONFIGURATION_IMPEXP_IMPORT_MAX = "1";
	public static final String PROPERTY_CONFIGURATION_IMPEXP_TIMEOUT = "configuration.impexp.timeout";
	public static final String DEFAULT_CONFIGURATION_IMPEXP_TIMEOUT = "1800000"; // 30 min. 

	public static final String PROPERTY_CONFIGURATION_AUDIT_CATEGORY = "configuration.audit.category";

	public static final String DEFAULT_CONFIGURATION_AUDIT_CATEGORY = "/Applications/Common/Configuration";

	public static final String PROPERTY_CONFIGURATION_JMX_SERVER = "configuration.jmx.agent";
	/**
	 * The JMX default is the word "disabled" rather than a boolean string.
	 */
	public static final String DEFAULT_CONFIGURATION_JMX_SERVER = "disabled";

	public static final String PROPERTY_CONFIGURATION_LOCAL_SOURCES = "configuration.local.sources";
	public static final String DEFAULT_CONFIGURATION_LOCAL_SOURCES = "cms,sfs,pcd";
	/**
	 * The inactive sources default is the word "none" rather than an empty string.
	 */
	public static final String PROPERTY_CONFIGURATION_LOCAL_SOURCES_INACTIVE = "configuration.local.sources.inactive";
	public static final String DEFAULT_CONFIGURATION_LOCAL_SOURCES_INACTIVE = "none";

	public static final String PROPERTY_CONFIGURATION_FORBIDDEN_ID_CHARACTERS = "configuration.forbidden.id.characters";

	/**
	 * Keys for the CTS link, user and password settings; their defaults are declared further down,
	 * after the cache type key.
	 */
	public static final String PROPERTY_LINK_TO_CTS = "configuration.link.to.cts";

	public static final String PROPERTY_CTS_USR = "configuration.cts_user";

	public static final String PROPERTY_CTS_USR_PASS = "configuration.cts_user_pass";

	/**
	 * A one-character string holding a space, so by default the space is the only character listed
	 * as forbidden in ids.
	 */
	public static final String DEFAULT_CONFIGURATION_FORBIDDEN_ID_CHARACTERS = " ";

	public static final String PROPERTY_CONFIGURATION_MONITOR_SOURCE = "configuration.monitor.source";
	
	public static final String DEFAULT_CONFIGURATION_MONITOR_SOURCE = "sap.com/irj";

	public static final String PROPERTY_CONFIGURATION_ARCHIVE_CHECKSUM = "configuration.archive.checksum";
	/**
	 * Archive checksum checking defaults to off, while startup XML validation below defaults to
	 * on.
	 */
	public static final String DEFAULT_CONFIGURATION_ARCHIVE_CHECKSUM = "false";

	public static final String PROPERTY_CONFIGURATION_STARTUP_XML_VALIDATION = "configuration.startup.xml.validation";
	public static final String DEFAULT_CONFIGURATION_STARTUP_XML_VALIDATION = "true";

	public static final String PROPERTY_CONFIGURATION_CACHE_TYPE = "configuration.cache.type";
	/**
	 * The cache type default is the text "1" and must be parsed before numeric use.
	 */
	public static final String DEFAULT_CONFIGURATION_CACHE_TYPE = "1";

	/**
	 * The default CTS link is a full URL that includes its query parameters.
	 */
	public static final String DEFAULT_LINK_TO_CTS = "http://cts.example:8005/sap/bc/webdynpro/sap/cts_browser?sap-client=000&sap-language=EN&SYSID=EPD";

	public static final String DEFAULT_CTS_USER = "CTS_USER_PLACEHOLDER";

	public static final String DEFAULT_CTS_USER_PASS = "CTS_PASSWORD_PLACEHOLDER";

	/**
	 * A long rather than a String, so unlike the property defaults above it can be used without
	 * parsing.
	 */
	public static final long DEFAULT_UPDATE_QUEUE_TIMEOUT = 36000000L; // 10 hours.

	/**
	 * Monitoring is off by default and is held as a real boolean.
	 */
	public static final boolean DEFAULT_MONITORING = false;
	
	/** Alias file format & directory */
	public static final String ALIAS_DIR = "config_parameters";

	/**
	 * Alias files end in ".ca.properties" and property files in ".cp.properties"; both end in
	 * ".properties", so a test on that ending alone matches both.
	 */
	public static final String ALIAS_FILE_EXT = ".ca.properties";

	public static final String PROP_FILE_EXT = ".cp.properties";

	/** Lock Plugin constants : properties. */
	public static final String LOCK_ROOT_DIRECTORY_PROPERTY = "root_directory";
	/**
	 * Lock plugin property keys use underscores instead of the dotted form of the configuration
	 * keys.
	 */
	public static final String LOCK_SERVICE_KEY_PROPERTY = "service_key";
	public static final String LOCK_CLEAN_STORE_PROPERTY = "clean_store";
	public static final String LOCK_PURGE_CACHE_DELAY_PROPERTY = "purge_cache_delay";

	public static final String LOCK_FILE_SUFFIX = ".lock";

	/**
	 * The import lock lasts 1800000 ms (30 min), and waiting for it gives up after 20000 ms (20
	 * s).
	 */
	public static final long LOCK_IMPORT_TIMEOUT = 1800000L;
	public static final long LOCK_IMPORT_WAIT_TIMEOUT = 20000L;

	/**
	 * The meta lock lasts 150000 ms (2.5 min), and the wait for it is 120000 ms (2 min), shorter
	 * than the lock itself.
	 */
	public static final long LOCK_META_TIMEOUT = 150000;
	public static final long LOCK_META_WAIT_TIMEOUT = 120000L;

	public static final String EVENT_STATE_AUTHORITY = "local";
	/**
	 * Resolves to "/system/state", under the same root as the plugin paths.
	 */
	public static final String EVENT_STATE_PATH = CONFIG_PLUGIN_SYSTEM_PATH + "/state";
	
	
	/** Configuration Archive literal. Manifest keys of a Configuration Archive */
	public static final String CA_MANIFEST_KEY_NAME = "CA-Name";
	/**
	 * Every manifest key starts with "CA-".
	 */
	public static final String CA_MANIFEST_KEY_VERSION = "CA-Version";
	public static final String CA_MANIFEST_KEY_DEPENDENCIES = "CA-Dependencies";
	public static final String CA_MANIFEST_KEY_CREATION_TIME = "CA-Creation-Time";
	public static final String CA_MANIFEST_KEY_CREATION_DATE = "CA-Creation-Date";
	public static final String CA_MANIFEST_KEY_CREATION_USER = "CA-Creation-User";
	public static final String CA_MANIFEST_KEY_CREATION_MACHINE = "CA-Creation-Machine";
	public static final String CA_MANIFEST_KEY_CONFIGURABLE_OWNERS = "CA-Configurable-Owners";
	/**
	 * These two are manifest values, not keys, so they carry no "CA-" prefix.
	 */
	public static final String CA_MANIFEST_CONFIGURABLE_OWNERS_FORCE_INSTALL_OWNERS = "forceInstallOwners";
	public static final String CA_MANIFEST_UNKNOW_VALUE = "unknown"; 
	/**
	 * This is again a key, with the "CA-" prefix.
	 */
	public static final String CA_MANIFEST_CHANGES_REQUIRE_RESTART = "CA-Restart-Required";

}
