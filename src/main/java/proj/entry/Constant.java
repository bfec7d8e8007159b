/*
 * Shared constants implemented by the startup states. These are integer SL_ codes used as Handler
 * message what values and dialog ids, Bundle keys (BK_), SharedPreferences key names (SP_),
 * configuration keys read through the application's getString (KEY_), and texture compression bits
 * and suffixes. Step codes are single digits, and each step's UI codes append a second digit, e.g.
 * SL_CHECK_RES_VERSION 7 with 71 to 73. SP_KEY_LIBRARY_FORMAT takes one integer through
 * String.format, so index 3 yields library_prefix_3.
 */
package proj.entry;

public interface Constant {
	// 流程控制
	public static final int SL_EXIT = 0;
	/**
	 * Zero and the negative codes are control signals outside the numbered steps; states post
	 * SL_EXIT from the confirm button of their error dialogs.
	 */
	public static final int SL_DISCONNECTED = -2;
	public static final int SL_FINISH = -1;
	/**
	 * Codes must stay distinct, because states switch on them and two equal constants in one
	 * switch would not compile.
	 */
	public static final int SL_CHECK_NETWORK = 1;
	public static final int SL_CHECK_NETWORK_UI_SETTING = 11;
	public static final int SL_CHECK_STORE_DISK = 2;
	public static final int SL_CHECK_STORE_DISK_UI_NONE = 21;
	public static final int SL_CHECK_APK_VERSION = 3;
	public static final int SL_CHECK_APK_VERSION_UI_CONNECTING = 31;
	public static final int SL_CHECK_APK_VERSION_UI_CONNECT_FAILED = 32;
	public static final int SL_CHECK_APK_VERSION_UI_PARSE_FAILED = 33;
	public static final int SL_CHECK_APK_VERSION_OLD = 34;
	public static final int SL_CHECK_APK_VERSION_IN_BUILD = 35;
	public static final int SL_DOWNLOAD_APK = 4;
	public static final int SL_DOWNLOAD_APK_UI_TIP = 41;
	public static final int SL_DOWNLOAD_APK_UI_PROGRESS = 42;
	public static final int SL_DOWNLOAD_APK_UI_CONNECT_FAILED = 43;
	public static final int SL_DOWNLOAD_APK_UI_UPDATE_PROGRESS = 44;
	public static final int SL_DOWNLOAD_APK_UI_IO_FAILED = 45;
	public static final int SL_DOWNLOAD_APK_UI_IO_INSUFFICIENT = 46;
	public static final int SL_INSTALL_APK = 5;
	public static final int SL_INSTALL_APK_UI_FAILED = 51;
	public static final int SL_APK_UNPACK_TO_SDCARD = 6;
	public static final int SL_LIB_TO_RES = 61;
	public static final int SL_APK_UNPACK_SUCESS = 62;
	public static final int SL_APK_UNPACK_COULD_NOT_CREATE_DIRECTORY = 63;
	public static final int SL_APK_UNPACK_COULD_NOT_READ_ZIP = 64;
	public static final int SL_APK_UNPACK_NO_ENOUGH_SPACE = 65;
	public static final int SL_APK_TO_LIB = 66;
	public static final int SL_CHECK_RES_VERSION = 7;
	public static final int SL_CHECK_RES_VERSION_UI_CONNECTING = 71;
	public static final int SL_CHECK_RES_VERSION_UI_CONNECT_FAILED = 72;
	public static final int SL_CHECK_RES_VERSION_UI_PARSE_FAILED = 73;
	public static final int SL_DOWNLOAD_RES = 8;
	public static final int SL_DOWNLOAD_RES_UI_TIP = 81;
	public static final int SL_DOWNLOAD_RES_NEXT = 82;
	public static final int SL_DOWNLOAD_RES_UI_PROGRESS = 83;
	public static final int SL_DOWNLOAD_RES_UI_PROGRESS_NEXT = 84;
	public static final int SL_DOWNLOAD_RES_UI_CONNECT_FAILED = 85;
	public static final int SL_DOWNLOAD_RES_UI_UPDATE_PROGRESS = 86;
	public static final int SL_DOWNLOAD_RES_UI_IO_FAILED = 87;
	public static final int SL_DOWNLOAD_RES_UI_IO_INSUFFICIENT = 88;
	public static final int SL_DECOMPRESS_RES = 9;
	public static final int SL_DECOMPRESS_RES_UI_PROGRESS = 91;
	public static final int SL_DECOMPRESS_RES_UI_UPDATE_PROGRESS = 92;
	public static final int SL_DECOMPRESS_RES_UI_UPDATE_PROGRESS_UNZIP = 93;
	public static final int SL_DECOMPRESS_RES_UI_UPDATE_ELEMENT_UNZIP = 94;
	public static final int SL_DECOMPRESS_RES_UI_IO_FAILED = 95;
	public static final int SL_DECOMPRESS_RES_UI_IO_INSUFFICIENT = 96;
	public static final int SL_DECOMPRESS_RES_UI_UNZIP_FAILED = 97;
	/**
	 * Not a step code; 50 sits between step 4's UI codes and step 5's, so it matches none of them.
	 */
	public static final int CR_PROGRESS_REFRESH = 50;
	/**
	 * Posted after the resource check when no update is needed; ClearSiteState then posts SL_GAME.
	 */
	public static final int SL_CLEAR_SITE = 101;
	public static final int SL_GAME = 102;
	// 拷贝流程控制
	public static final int SL_COPY_ASSETS = 100;
	/**
	 * Copy UI codes are 100 followed by one digit, which keeps them apart from the two-digit UI
	 * codes.
	 */
	public static final int SL_COPY_ASSETS_UI_PROGRESS = 1001;
	public static final int SL_COPY_ASSETS_UI_UPDATE_PROGRESS = 1002;
	public static final int SL_COPY_ASSETS_UI_UPDATE_ELEMENT = 1003;
	public static final int SL_COPY_ASSETS_UI_IO_FAILED = 1004;
	public static final int SL_COPY_ASSETS_UI_TIP = 1005;
	public static final int SL_COPY_ASSETS_GO_UNZIP = 1006;

	// SharedPreferences参数键名格式串
	public static final String SP_KEY_LIBRARY_FORMAT = "library_prefix_%1$d";
	// SharedPreferences参数键名设置全部资源库
	public static final String SP_KEY_LIBRARY_COUNT = "library_count";
	// SharedPreferences参数键名设置全部资源库版本号
	public static final String SP_KEY_LIBRARY_VERSION = "library_version_";
	// SharedPreferences参数键名是否需要拷贝assets的内容
	public static final String SP_KEY_NEED_COPY_ASSETS = "need_copy_assets";
	// 资源库文件
	public static final String LIBRARY_FILE_ZIP = "libsyjt.smf";

	// BUNDLE参数
	public static final String BK_APK_PATH = "apk_path";
	public static final String BK_APK_DOWNLOAD_VERSION = "apk_download_version";
	public static final String BK_LIB_DOWNLOAD_VERSION = "library_download_version";
	public static final String BK_RES_DOWNLOAD_VERSION = "resource_download_version";
	/**
	 * Carries the parsed UpdateElement from the resource check to the download step.
	 */
	public static final String BK_UPDATE_ELEMENT = "update_element";
	public static final String BK_PROGRESS = "progress";
	public static final String BK_FULL_SIZE = "full_size";
	/**
	 * Holds the device's texture compression mask in the activity bundle; the resource check reads
	 * it and sends it to the server.
	 */
	public static final String BK_TEXTURE_COMPRESS_MASK = "texture_compress_mask";

	// 游戏配置文件参数键名
	public static final String KEY_HOST_URL = "HOST_URL";
	public static final String KEY_LIBRARY_DIR = "LIBRARY_DIR";
	public static final String KEY_UNION_ID = "UNION_ID";
	public static final String KEY_UNION_CLASS = "UNION_CLASS";
	public static final String KEY_CHECK_LIB_URL = "CHECK_LIB_URL";
	/**
	 * Names a URL template in the configuration that the resource check fills with its request
	 * parameters.
	 */
	public static final String KEY_CHECK_RES_URL = "CHECK_RES_URL";
	public static final String KEY_CHECK_APK_URL = "CHECK_APK_URL";
	public static final String KEY_UPDATE_DIR = "UPDATE_DIR";
	public static final String KEY_RES_VER_PATH = "RES_VER_PATH";

	public static final String KEY_LOG_PATH = "LOG_PATH";

	public static final String KEY_CRASH_REPORT_MODE = "CRASH_REPORT_MODE";
	public static final String KEY_CRASH_REPORT_MAIL = "CRASH_REPORT_MAIL";

	public static final String KEY_TESTIN = "YOUR_TESTIN_APP_KEY";

	public static final String KEY_MAX_DOWNLOAD_THREAD = "MAX_DOWNLOAD_THREAD";
	public static final String KEY_MAX_RETRY_CONNECT = "MAX_RETRY_CONNECT";
	public static final String KEY_PARTITION_CRITICAL = "PARTITION_CRITICAL";

	public static final String KEY_LOCAL_RUN = "LOCAL_RUN";
	public static final String KEY_DEBUG_SWITCH = "DEBUG_SWITCH";

	// 资源包放置要删除的文件列表的后缀
	public static final String WANNA_DELETE_FILES_LISTS = "delete.del";

	// 需要寻找自己的纹理压缩格式的资源文件的文件后缀
	public static final String SUFFIX_TOBEFOUND = "gnp";

	/**
	 * Each flag occupies its own bit, so any set of formats fits in one long; ETC1 together with
	 * PVRTC gives 2 | 8 = 10.
	 */
	public static final long TEXTURE_COMPRESS_ATTIC = 1;
	public static final long TEXTURE_COMPRESS_ETC1 = 1 << 1;
	public static final long TEXTURE_COMPRESS_DXTC1 = 1 << 2;
	public static final long TEXTURE_COMPRESS_PVRTC = 1 << 3;

	/**
	 * Format names matching the flags above; the ETC1 name is the same string as
	 * TEXTURE_COMPRESS_def_NAME and TEXTURE_COMPRESS_SUFFIX_PKM.
	 */
	public static final String TEXTURE_COMPRESS_ATTIC_NAME = "attic";
	public static final String TEXTURE_COMPRESS_ETC1_NAME1 = "pkm";
	public static final String TEXTURE_COMPRESS_DXTC1_NAME = "dxt1";
	public static final String TEXTURE_COMPRESS_PVRTC_NAME = "pvrtc";
	/**
	 * The same string as SUFFIX_TOBEFOUND.
	 */
	public static final String TEXTURE_COMPRESS_PNG_NAME = "gnp";

	public static final String TEXTURE_COMPRESS_def_NAME = "pkm";
	public static final String TEXTURE_COMPRESS_SUFFIX_CCZ = "ccz";

	// 自定义纹理压缩后缀
	public static final String[] TEXTURE_COMPRESS_SUFFIX_ARRAY = { "pkm"
			, "ccz" };
	/**
	 * Single-suffix constants; pkm and ccz also appear together in TEXTURE_COMPRESS_SUFFIX_ARRAY.
	 */
	public static final String TEXTURE_COMPRESS_SUFFIX_PKM = "pkm";
	public static final String TEXTURE_COMPRESS_SUFFIX_DXT1 = "dxt1";
	public static final String TEXTURE_COMPRESS_SUFFIX_DXT3 = "dxt3";
	public static final String TEXTURE_COMPRESS_SUFFIX_PVR = "pvr";
	public static final String BK_RES_ARRAYLIST = "resource_array_list";
	public static final String BK_URL = "url";
	public static final String BK_ELEMENT = "element";
	
	/**
	 * File-check codes in the 201 range, which no other code here uses.
	 */
	public static final int SL_CHECK_FILES = 201;
	public static final int SL_CHECK_FILES_VIEW = 202;
	public static final int SL_Get_File = 203;
	
	/**
	 * Network type codes 111 to 114; SL_NET_NULL is listed first but has the highest value, 114.
	 */
	public static final int SL_NET_NULL = 114;
	public static final int SL_NET_WIFI_3G = 111;
	public static final int SL_NET_WIFI = 112;
	public static final int SL_NET_3G = 113;
	
	public static final int SL_START_GAME = 115;
}
