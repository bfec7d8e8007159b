/*
 * Fixed names and on-device paths for the app: package identifiers in dotted and slash form, its
 * private data folders for libraries, an SD card folder name, a log tag, and the file names of the
 * native library and the bundled resource archive.
 */
package proj.unions;

public class package_info
{
	public final static String package_name = "com.elmebex.bc.taptap";
	public final static String package_folder = "com.elmebex.bc.taptap/";
	public final static String package_folder_x = "com/elmebex/bc/taptap";
	public final static String lib_folder = "/data/data/com.elmebex.bc.taptap/app_libs/";
	public final static String lib_sys_folder = "/data/data/com.elmebex.bc.taptap/lib/";
	public final static String app_folder = "/data/data/com.elmebex.bc.taptap/";
	public final static String sd_card_save_path = "billionairecitytaptap";
	public final static String app_tag = "billionairecity";
	public final static String lib_name = "libcocos2dlua.so";
	public final static String assets_folder = "GameRes.zip";
	
}
