package proj.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import proj.entry.Constant;

public class Util implements Constant {

    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return the full path of each entry of dir, or null when dir is not a readable folder
     */
    public static String[] fileList(String dir) {
        File folder = new File(dir);
        String[] names = folder.list();
        if (names == null) {
            return null;
        }
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            paths[i] = new File(folder, names[i]).getPath();
        }
        return paths;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return the first IPv4 address of this device that is not a loopback one, or ""
     */
    public static String getLocalIP() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }
        return "";
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static String getLocalMacAddress(Context context) {
        return getWifiManager(context).getConnectionInfo().getMacAddress();
    }

    /**
     * @return the DHCP information of the Wi-Fi network; all zeros where the system gives none
     */
    public static DhcpInfo getDHCPInfo(Context context) {
        DhcpInfo info = getWifiManager(context).getDhcpInfo();
        return info != null ? info : new DhcpInfo();
    }

    public static String getIMEI(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static String getIMSI(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    /**
     * e.g. 512 gives "512B", 1536 "1.5K", 3145728 "3.0M".
     */
    public static String getFormatSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return String.format("%.1fK", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format("%.1fM", size / (1024.0 * 1024));
        }
        return String.format("%.1fG", size / (1024.0 * 1024 * 1024));
    }

    /**
     * @return the bytes free for this app under path
     */
    public static long getAvailableStore(String path) {
        StatFs stat = new StatFs(path);
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static long getTotalStore(String path) {
        StatFs stat = new StatFs(path);
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /**
     * @return true when the SD card has room for size more bytes
     */
    public static boolean hasEnoughStore(long size) {
        return getAvailableStore(getSdCardPath()) > size;
    }

    /**
     * @return the folder name of the texture format to use of those in the mask: a vendor's format
     *         first, then ETC1; TEXTURE_COMPRESS_def_NAME when the mask has none
     */
    public static String getCompress(long mask) {
        if ((mask & TEXTURE_COMPRESS_ATTIC) != 0) {
            return TEXTURE_COMPRESS_ATTIC_NAME;
        } else if ((mask & TEXTURE_COMPRESS_DXTC1) != 0) {
            return TEXTURE_COMPRESS_DXTC1_NAME;
        } else if ((mask & TEXTURE_COMPRESS_PVRTC) != 0) {
            return TEXTURE_COMPRESS_PVRTC_NAME;
        } else if ((mask & TEXTURE_COMPRESS_ETC1) != 0) {
            return TEXTURE_COMPRESS_ETC1_NAME1;
        }
        return TEXTURE_COMPRESS_def_NAME;
    }

    public static String expandException(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * @return the 8 bytes of num, most significant first
     */
    public static byte[] longToByte(long num) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) num;
            num >>>= 8;
        }
        return bytes;
    }

    public static long byteToLong(byte[] bytes) {
        long num = 0;
        for (int i = 0; i < 8; i++) {
            num = (num << 8) | (bytes[i] & 0xff);
        }
        return num;
    }
}
