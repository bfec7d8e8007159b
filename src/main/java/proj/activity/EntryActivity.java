/*
 * Launch screen that shows a TestView, keeps the display awake and makes sure the native library
 * in appdata is at least as new as the packaged one. onCreate first passes the application's
 * logger to the helper classes. It then reads the stored library version from LibraryHelper and
 * compares it with the PackageLibVer property. When no version is stored, or the packaged one is
 * newer, it copies the packaged library and records the new version. Later, TestView posts message
 * 10000 to EntryHandler, which opens VerifyActivity with the view's texture compression mask and
 * closes this screen.
 */
package proj.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.entry.Constant;
import proj.entry.LibraryHelper;
import proj.entry.ResourceVersionHelper;
import proj.net.DownloadChecker;
import proj.unions.package_info;
import proj.view.TestView;

public class EntryActivity extends Activity implements Constant
{
    // 收集log前弹出的进度条dialog
    protected static final int DIALOG_PROGRESS_COLLECTING_LOG = 3255;
    
    /** 收集log失败弹出的对话框 */
    protected static final int DIALOG_FAILED_TO_COLLECT_LOGS = 3535122;
    
    /** 发送log的dialog */
    public static final int DIALOG_SEND_LOG = 345350;
    
    private TestView view;
    
    private static Context s_context = null;
    
    private GameApplication application;
    
    private Logger logger;
    
    private Handler handler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        application = (GameApplication)getApplication();
        logger = application.getLogger();
        super.onCreate(savedInstanceState);
        s_context = this;
        
        // 一些工具类需要把logger传进去
        LibraryHelper.setLogger(logger);
        ResourceVersionHelper.setLogger(logger);
        DownloadChecker.setLogger(logger);
        
        // The handler must exist before TestView is built, because the view keeps it in order to
        // post message 10000 back to this activity.
        handler = new EntryHandler();
        view = new TestView(this, handler, logger);
        setContentView(view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // A value of -1 means no library version has been saved in appdata yet. For example, if
        // the package is at 5 and appdata at 3, the library is copied; if appdata is already at 5,
        // the existing copy is kept.
        int appdataLibVersion = LibraryHelper.getInstance().getLibVersion();
        if(appdataLibVersion == -1)
        {
            logger.debug("lib version is -1, unpack lib to appdata");
            copySoForFirstRunGame();
        }
        else 
        {
            // Integer.parseInt throws NumberFormatException if PackageLibVer is absent (null) or
            // is not an integer.
            int packageLibVersion = Integer.parseInt(GameApplication.properties.getProperty("PackageLibVer"));
            logger.debug("package lib version is:" + packageLibVersion);
            logger.debug("appdata lib version is:" + appdataLibVersion);
            if(packageLibVersion > appdataLibVersion)
            {
                logger.debug("package lib version is large than appdata, cover it");
                copySoForFirstRunGame();
            }
            else
            {
                logger.debug("appdata's lib version is equal or large than package, use it");
            }
            
        }
    }

    private void copySoForFirstRunGame()
    {
        String src = package_info.lib_sys_folder + package_info.lib_name;
        String dest = package_info.lib_folder + package_info.lib_name;
        // The version is saved only when the copy succeeds, so after a failure the stored version
        // stays unchanged and the copy is tried again on the next launch.
        if(copyFile(src, dest))
        {
            int packageLibVersion = Integer.parseInt(GameApplication.properties.getProperty("PackageLibVer"));
            LibraryHelper.getInstance().saveLibVersion(packageLibVersion);
            Log.i("cocos2d-x debug info", "unpack lib success : " + packageLibVersion);
        }
        else
        {
            Log.i("cocos2d-x debug info", "unpack lib failed");
        }
        
    }
    
    /**
     * Returns true only when the source exists and is fully copied, overwriting newPath. It
     * returns false when the source is missing or when any exception is thrown. The destination's
     * parent folders are created if needed.
     */
    public static boolean copyFile(String oldPath, String newPath)
    {
        boolean result = false;
        try
        {
            File oldfile = new File(oldPath);
            
            File newFile = new File(newPath);
            if(!newFile.getParentFile().exists())
            {
            	newFile.getParentFile().mkdirs();
            }
            int bytesum = 0;
            int byteread = 0;
            if (oldfile.exists())
            {
                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = new FileOutputStream(newPath);
                // The file is copied in chunks of up to 1,024,000 bytes; each read writes exactly
                // the byteread bytes it returned.
                byte[] buffer = new byte[1024000];
                while ( (byteread = inStream.read(buffer)) != -1)
                {
                    bytesum += byteread;
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    private class EntryHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == 10000)//从TestView传过来的消息，跳转activity到VerifyActivity界面
            {
                Intent intent = new Intent(EntryActivity.this, VerifyActivity.class);
                Bundle bundle = new Bundle();
                // The key comes from Constant, and VerifyActivity receives the mask that TestView
                // held when it sent the message.
                bundle.putLong(BK_TEXTURE_COMPRESS_MASK, view.textureCompressMask);
                intent.putExtras(bundle);  
                startActivity(intent);
                // Finishing removes this screen from the back stack, so pressing back does not
                // return to it.
                EntryActivity.this.finish();
                
            }
        }
    }
    
}
