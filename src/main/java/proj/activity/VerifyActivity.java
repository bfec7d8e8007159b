/*
 * Drives the startup update sequence before the game starts, as a chain of states run by the
 * StateManager singleton and steered by Handler messages. Each state gets the current handler and
 * posts message codes back; the handler either starts the next state, shows a managed dialog whose
 * content StateManager supplies, or passes the message to the active state. Three handlers run in
 * turn: APPHandler (network, disk, APK version, assets), then LIBHandler (library update), then
 * RESHandler (resource update), each swapping itself in on a stage-change message. A polling
 * thread starts the game activity once the resource stage reaches SL_GAME and the update view has
 * ended.
 */
package proj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

import org.cocos2dx.lua.AppActivity;

import proj.core.GameApplication;
import proj.core.StateManager;
import proj.debug.Logger;
import proj.entry.AssetsHelper;
import proj.entry.CheckAPKVersionState;
import proj.entry.CheckLIBVersionState;
import proj.entry.CheckNetworkState;
import proj.entry.CheckRESVersionState;
import proj.entry.CheckStoreDiskState;
import proj.entry.ClearSiteState;
import proj.entry.Constant;
import proj.entry.CopyAPK2SDCard;
import proj.entry.CopyAssetsState;
import proj.entry.DecompressRESState;
import proj.entry.DownloadAPKState;
import proj.entry.DownloadRESState;
import proj.entry.InstallAPKState;
import proj.entry.LibraryHelper;
import proj.entry.ResouceEntity;
import proj.entry.ResourceVersionHelper;
import proj.entry.WaitingHelper;
import proj.json.UpdateElement;
import proj.net.HttpConnector;
import proj.net.MultiThreadRetryBrokenHttpConnector;
import proj.net.NetworkMonitor;
import proj.net.RetryBrokenHttpConnector;
import proj.unions.package_info;
import proj.util.AssetsUtil;
import proj.util.I18n;
import proj.util.Resources;
import proj.util.UnzipChecker;
import proj.util.Util;
import proj.view.ResUpdateView;

/**
 * Implements Constant to use its message codes (SL_*), bundle keys (BK_*) and KEY_LIBRARY_DIR
 * unqualified.
 */
public class VerifyActivity extends Activity implements Constant
{
    /**
     * Set when the NetworkMonitor registration is made in SL_CHECK_STORE_DISK, and cleared by
     * whichever of RESHandler's SL_GAME or onDestroy unregisters first, so the unregister call
     * runs at most once.
     */
    public boolean needReleaseNetwork = false;
    
    /**
     * once s_bEnterGame is true and the update view has ended, the game activity is started
     */
    private static boolean s_bEnterGame = false;
    
    /**
     * application object, hold some globle informations
     */
    private GameApplication application;
    
    /**
     * Decides whether onDestroy tells StateManager to exit: true only on SL_EXIT, false on
     * SL_FINISH, which is used after the game activity has been launched.
     */
    private boolean needExit;
    
    /**
     * the logger to logger debug/info/warn/error messages
     */
    private Logger logger;
    
    /**
     * message handler of app
     */
    private Handler handler;
    
    /**
     * Extras of the launching intent, an empty Bundle when it has none. They are handed to
     * CopyAssetsState and forwarded to the game activity.
     */
    private Bundle bundle;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The logger is fetched before super.onCreate because the lines below, and the debug lines
        // here, use it at once.
        application = (GameApplication) this.getApplication();
        logger = application.getLogger();
        needExit = false;
        logger.debug("create");
        logger.debug("SDcard:" + Util.getSdCardPath());
        
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must run before setContentView, or Android rejects the feature
        // request; the window flags make the update screen fullscreen and keep the display on
        // during long downloads.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Falling back to an empty Bundle keeps getBundle, CopyAssetsState and the later putExtras
        // call in SL_START_GAME free of null checks.
        bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        Resources.setAssetManager(this.getAssets());
        Resources.setResourceManager(this.getResources());
        
        setContentView(new ResUpdateView(this, logger),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Created on the main thread, so every state's posted message is handled on the UI thread,
        // where showDialog and finish may be called.
        handler = new APPHandler();
        
        // The shared logger is given to each static helper, and the handler to NetworkMonitor,
        // before the first message is handled, so the first state finds them set.
        StateManager.setLogger(logger);
        HttpConnector.setLogger(logger);
        RetryBrokenHttpConnector.setLogger(logger);
        MultiThreadRetryBrokenHttpConnector.setLogger(logger);
        ResourceVersionHelper.setLogger(logger);
        LibraryHelper.setLogger(logger);
        AssetsHelper.setLogger(logger);
        WaitingHelper.setContext(this);
        NetworkMonitor.setHandler(handler);
        NetworkMonitor.setLogger(logger);
        UnzipChecker.setLogger(logger);
        AssetsUtil.setLogger(logger);
        
        // start with the network check
        handler.sendEmptyMessage(SL_CHECK_NETWORK);
        
        logger.debug(application.getDir(application.getString(KEY_LIBRARY_DIR), MODE_PRIVATE).getPath());
        
        // Starts the poller that waits for the end of the resource stage; it reads the handler
        // field on each pass, so it posts to whatever handler is current at that moment.
        Thread thread = new Thread(new ThreadSendHandler());
        thread.start();
    }
    
    /**
     * Exposes the launch extras to the states, which receive this activity as their context.
     */
    public Bundle getBundle()
    {
        return this.bundle;
    }
    
    @Override
    protected void onPause()
    {
        // Pausing and resuming forward to the active state through StateManager, so a running
        // state can react to the activity going to the background.
        StateManager.getInstance().pause();
        logger.debug("pause");
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        StateManager.getInstance().resume();
        logger.debug("resume");
    }
    
    @Override
    protected void onDestroy()
    {
        // Only an SL_EXIT path sets needExit, so a normal finish after launching the game leaves
        // StateManager running.
        if (needExit)
        {
            StateManager.getInstance().exit();
        }
        if (needReleaseNetwork)
        {
            needReleaseNetwork = false;
            NetworkMonitor.getInstance().unregister(this);
        }
        logger.debug("destroy");
        super.onDestroy();
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog ids are the SL_* codes passed to showDialog by the handlers; StateManager builds
        // the dialog for the active state, and an id it does not know falls back to Activity's
        // default, which returns null. Managed dialogs are created once per id and reused by
        // Activity afterward.
        Dialog dialog = StateManager.getInstance().showDialog(id);
        if (dialog == null)
        {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        // Only the first press of Back opens the quit confirmation; repeats from holding the key
        // go to the default handling. Returning true consumes the press, so Back never simply
        // finishes this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            dialog();
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    /**
     * Builds a fresh confirmation on each call; confirming kills the whole process at once,
     * skipping finish and onDestroy, and cancelling only dismisses the dialog so the update keeps
     * running.
     */
    protected void dialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(I18n.c("confirm_dialog_negetive"));
        
        builder.setPositiveButton(I18n.c("ensure"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.setNegativeButton(I18n.c("cancel"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    /**
     * Handles the first stage: network check, disk check, APK version check, optional APK download
     * or copy and install, then asset copy, ending with SL_APK_TO_LIB.
     */
    private class APPHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SL_EXIT:
                {
                    // finish only schedules destruction, and killProcess ends the process at once,
                    // so onDestroy is called directly here to run StateManager's exit and the
                    // network unregister before the kill.
                    needExit = true;
                    finish();
                    onDestroy();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                }
                case SL_FINISH:
                {
                    needExit = false;
                    finish();
                    break;
                }
                case SL_CHECK_NETWORK:
                {
                    StateManager.getInstance().entry(new CheckNetworkState(VerifyActivity.this, handler, logger));
                    break;
                }
                case SL_CHECK_STORE_DISK:
                {
                    // Network monitoring starts here, after the network check, and stays
                    // registered until the resource stage reaches SL_GAME or the activity is
                    // destroyed.
                    NetworkMonitor.getInstance().register(VerifyActivity.this);
                    needReleaseNetwork = true;
                    StateManager.getInstance().entry(new CheckStoreDiskState(VerifyActivity.this, handler, logger));
                    break;
                }
                case SL_CHECK_APK_VERSION:
                {
                    StateManager.getInstance().entry(new CheckAPKVersionState(VerifyActivity.this, handler, logger));
                    break;
                }
                case SL_APK_UNPACK_TO_SDCARD:
                {
                    // Source and destination come from package_info constants, not from message
                    // data.
                    String fileName = package_info.assets_folder;
                    String dstName = package_info.sd_card_save_path;
                    StateManager.getInstance().entry(
                            new CopyAPK2SDCard(VerifyActivity.this, application.getAssets(),
                                    handler, fileName, dstName));
                    break;
                }
                case SL_DOWNLOAD_APK:
                {
                    // Bundle lookups yield null for a missing URL and 0 for a missing version, and
                    // those values reach DownloadAPKState unchanged.
                    String url = msg.getData().getString(BK_URL);
                    int version = msg.getData().getInt(BK_APK_DOWNLOAD_VERSION);
                    StateManager.getInstance().entry(
                            new DownloadAPKState(VerifyActivity.this, version, url, handler, logger));
                    break;
                }
                case SL_INSTALL_APK:
                {
                    String apkPath = msg.getData().getString(BK_APK_PATH);
                    StateManager.getInstance().entry(
                            new InstallAPKState(VerifyActivity.this, apkPath, handler, logger));
                    break;
                }
                case SL_COPY_ASSETS:
                {
                    StateManager.getInstance().entry(
                            new CopyAssetsState(VerifyActivity.this, bundle, handler, logger));
                    break;
                }
                case SL_APK_TO_LIB:
                {
                    // switch to the library update stage
                    logger.info("SL_APK_TO_LIB start");
                    // Replacing the field means later states and the two static helpers post to
                    // LIBHandler. States built earlier still hold the APPHandler they were given,
                    // and messages they post are still handled by it.
                    handler = new LIBHandler();
                    NetworkMonitor.setHandler(handler);
                    UnzipChecker.setHandler(handler);
                    // The same code SL_CHECK_RES_VERSION starts different states per stage:
                    // LIBHandler maps it to CheckLIBVersionState, RESHandler to
                    // CheckRESVersionState.
                    handler.sendEmptyMessage(SL_CHECK_RES_VERSION);
                    break;
                }
                // These progress and unzip messages are meant for the running state, so they go to
                // StateManager.handle instead of starting a new state.
                case SL_COPY_ASSETS_UI_UPDATE_PROGRESS:
                case SL_COPY_ASSETS_UI_UPDATE_ELEMENT:
                case SL_COPY_ASSETS_GO_UNZIP:
                    StateManager.getInstance().handle(msg);
                    break;
                // Each of these codes opens the managed dialog with the same id, which
                // onCreateDialog gets from StateManager.
                case SL_DISCONNECTED:
                case SL_CHECK_NETWORK_UI_SETTING:
                case SL_CHECK_STORE_DISK_UI_NONE:
                case SL_CHECK_APK_VERSION_UI_CONNECTING:
                case SL_CHECK_APK_VERSION_UI_CONNECT_FAILED:
                case SL_CHECK_APK_VERSION_UI_PARSE_FAILED:
                case SL_CHECK_APK_VERSION_OLD:
                case SL_CHECK_APK_VERSION_IN_BUILD:
                case SL_DOWNLOAD_APK_UI_TIP:
                case SL_DOWNLOAD_APK_UI_PROGRESS:
                case SL_DOWNLOAD_APK_UI_CONNECT_FAILED:
                case SL_DOWNLOAD_APK_UI_UPDATE_PROGRESS:
                case SL_DOWNLOAD_APK_UI_IO_FAILED:
                case SL_DOWNLOAD_APK_UI_IO_INSUFFICIENT:
                case SL_INSTALL_APK_UI_FAILED:
                case SL_COPY_ASSETS_UI_PROGRESS:
                case SL_COPY_ASSETS_UI_IO_FAILED:
                case SL_COPY_ASSETS_UI_TIP:
                    showDialog(msg.what);
                    break;
                // Unknown codes are logged and dropped, including SL_START_GAME, which only
                // RESHandler acts on.
                default:
                    logger.warn("APPHandler receive Unknow msg:" + msg.what);
                    break;
            }
        }
    }
    
    /**
     * Handles the library stage: version check, download, decompress and optional clear, then
     * hands over to RESHandler when the stage reaches SL_GAME.
     */
    private class LIBHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SL_EXIT:
                {
                    needExit = true;
                    finish();
                    onDestroy();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                }
                case SL_FINISH:
                {
                    needExit = false;
                    finish();
                    break;
                }
                case SL_CHECK_RES_VERSION:
                {
                    StateManager.getInstance().entry(
                            new CheckLIBVersionState(VerifyActivity.this, handler, logger));
                    break;
                }
                case SL_DOWNLOAD_RES:
                {
                    // The UpdateElement travels as a Serializable in the message data; a missing
                    // key gives null to DownloadRESState.
                    UpdateElement updateElement = (UpdateElement) msg.getData().getSerializable(
                            BK_UPDATE_ELEMENT);
                    StateManager.getInstance().entry(
                            new DownloadRESState(VerifyActivity.this, updateElement, handler, logger));
                    break;
                }
                case SL_DECOMPRESS_RES:
                {
                    // The list is cast without a type check; a key missing from the data gives
                    // null, and the two versions default to 0.
                    @SuppressWarnings("unchecked")
                    ArrayList<ResouceEntity> array = (ArrayList<ResouceEntity>) msg.getData().getSerializable(
                            BK_RES_ARRAYLIST);
                    
                    int resDownloadVersion = msg.getData().getInt(BK_RES_DOWNLOAD_VERSION);
                    int libDownloadVersion = msg.getData().getInt(BK_LIB_DOWNLOAD_VERSION);
                    
                    StateManager.getInstance().entry(
                            new DecompressRESState(VerifyActivity.this, libDownloadVersion, resDownloadVersion, array,
                                    handler, logger));
                    break;
                }
                // In this stage SL_GAME does not enter the game; it only moves on to the resource
                // stage.
                case SL_GAME:
                {
                    handler.sendEmptyMessage(SL_LIB_TO_RES);
                    break;
                }
                case SL_CLEAR_SITE:
                {
                    StateManager.getInstance().entry(
                            new ClearSiteState(VerifyActivity.this, handler, logger));
                    break;
                }
                case SL_LIB_TO_RES:
                {
                    // switch to the resource update stage
                    logger.info("SL_LIB_TO_RES start");
                    // Same handover as SL_APK_TO_LIB: the field, NetworkMonitor and UnzipChecker
                    // all switch to RESHandler before the first resource-stage message is queued.
                    handler = new RESHandler();
                    NetworkMonitor.setHandler(handler);
                    UnzipChecker.setHandler(handler);
                    handler.sendEmptyMessage(SL_CHECK_RES_VERSION);
                    break;
                }
                case SL_DISCONNECTED:
                case SL_CHECK_RES_VERSION_UI_CONNECTING:
                case SL_CHECK_RES_VERSION_UI_CONNECT_FAILED:
                case SL_CHECK_RES_VERSION_UI_PARSE_FAILED:
                case SL_DOWNLOAD_RES_UI_TIP:
                case SL_DOWNLOAD_RES_UI_PROGRESS:
                case SL_DOWNLOAD_RES_UI_PROGRESS_NEXT:
                case SL_DOWNLOAD_RES_UI_CONNECT_FAILED:
                case SL_DOWNLOAD_RES_UI_UPDATE_PROGRESS:
                case SL_DOWNLOAD_RES_UI_IO_FAILED:
                case SL_DOWNLOAD_RES_UI_IO_INSUFFICIENT:
                case SL_DECOMPRESS_RES_UI_PROGRESS:
                case SL_DECOMPRESS_RES_UI_UPDATE_PROGRESS:
                case SL_DECOMPRESS_RES_UI_IO_FAILED:
                case SL_DECOMPRESS_RES_UI_IO_INSUFFICIENT:
                case SL_DECOMPRESS_RES_UI_UNZIP_FAILED:
                {
                    showDialog(msg.what);
                    break;
                }
                // These messages drive the state already running, such as moving to the next
                // download or reporting unzip progress.
                case SL_DOWNLOAD_RES_NEXT:
                case SL_DECOMPRESS_RES_UI_UPDATE_PROGRESS_UNZIP:
                case SL_DECOMPRESS_RES_UI_UPDATE_ELEMENT_UNZIP:
                {
                    StateManager.getInstance().handle(msg);
                    break;
                }
                default:
                    logger.warn("LIBHandler receive Unknow msg:" + msg.what);
                    break;
            }
        }
    }
    
    /**
     * Handles the final resource stage; it mirrors LIBHandler except that SL_GAME marks the update
     * as done and SL_START_GAME launches the game activity.
     */
    private class RESHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SL_EXIT:
                {
                    needExit = true;
                    
                    finish();
                    onDestroy();
                    
                    // Same order as the other handlers: the direct onDestroy call runs cleanup
                    // before the process is killed.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                }
                case SL_FINISH:
                {
                    needExit = false;
                    finish();
                    break;
                }
                case SL_CHECK_RES_VERSION:
                {
                    StateManager.getInstance().entry(
                            new CheckRESVersionState(VerifyActivity.this, handler, logger));
                    break;
                }
                case SL_DOWNLOAD_RES:
                {
                    
                    UpdateElement updateElement = (UpdateElement) msg.getData().getSerializable(
                            BK_UPDATE_ELEMENT);
                    
                    StateManager.getInstance().entry(
                            new DownloadRESState(VerifyActivity.this, updateElement, handler, logger));
                    
                    break;
                }
                case SL_DECOMPRESS_RES:
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<ResouceEntity> array = (ArrayList<ResouceEntity>) msg.getData().getSerializable(
                            BK_RES_ARRAYLIST);
                    
                    int resDownloadVersion = msg.getData().getInt(BK_RES_DOWNLOAD_VERSION);
                    int libDownloadVersion = msg.getData().getInt(BK_LIB_DOWNLOAD_VERSION);
                    
                    StateManager.getInstance().entry(
                            new DecompressRESState(VerifyActivity.this, libDownloadVersion, resDownloadVersion, array,
                                    handler, logger));
                    
                    break;
                }
                case SL_CLEAR_SITE:
                {
                    StateManager.getInstance().entry(
                            new ClearSiteState(VerifyActivity.this, handler, logger));
                    break;
                }
                case SL_GAME:
                {
                    
                    // The flag is cleared before the call, and an IllegalArgumentException from
                    // unregister is caught and dropped, so the game still starts.
                    if (VerifyActivity.this.needReleaseNetwork)
                    {
                        VerifyActivity.this.needReleaseNetwork = false;
                        try
                        {
                            NetworkMonitor.getInstance().unregister(VerifyActivity.this);
                        }
                        catch(IllegalArgumentException e)
                        {
                        }
                    }
                    
                    // Marks the update as complete for the polling thread. The field is static, so
                    // it outlives this activity instance.
                    VerifyActivity.s_bEnterGame = true;
                    break;
                }
                case SL_START_GAME:
                {
                    logger.debug("startActivity:Game");
                    // The launch extras are passed on, so the game activity sees the same intent
                    // data this activity was started with.
                    Intent intent = new Intent(VerifyActivity.this, AppActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    
                    // The activity is finished through SL_FINISH, which leaves needExit false so
                    // StateManager is not told to exit.
                    handler.sendEmptyMessage(SL_FINISH);
                    break;
                }
                
                case SL_DISCONNECTED:
                case SL_CHECK_RES_VERSION_UI_CONNECTING:
                case SL_CHECK_RES_VERSION_UI_CONNECT_FAILED:
                case SL_CHECK_RES_VERSION_UI_PARSE_FAILED:
                case SL_DOWNLOAD_RES_UI_TIP:
                case SL_DOWNLOAD_RES_UI_PROGRESS:
                case SL_DOWNLOAD_RES_UI_PROGRESS_NEXT:
                case SL_DOWNLOAD_RES_UI_CONNECT_FAILED:
                case SL_DOWNLOAD_RES_UI_UPDATE_PROGRESS:
                case SL_DOWNLOAD_RES_UI_IO_FAILED:
                case SL_DOWNLOAD_RES_UI_IO_INSUFFICIENT:
                case SL_DECOMPRESS_RES_UI_PROGRESS:
                case SL_DECOMPRESS_RES_UI_UPDATE_PROGRESS:
                case SL_DECOMPRESS_RES_UI_IO_FAILED:
                case SL_DECOMPRESS_RES_UI_IO_INSUFFICIENT:
                case SL_DECOMPRESS_RES_UI_UNZIP_FAILED:
                {
                    showDialog(msg.what);
                    break;
                }
                // Same delegation as in LIBHandler.
                case SL_DOWNLOAD_RES_NEXT:
                case SL_DECOMPRESS_RES_UI_UPDATE_PROGRESS_UNZIP:
                case SL_DECOMPRESS_RES_UI_UPDATE_ELEMENT_UNZIP:
                {
                    StateManager.getInstance().handle(msg);
                    break;
                }
                default:
                    logger.warn("RESHandler receive Unknow msg:" + msg.what);
                    break;
            }
        }
    }
    
    /**
     * Polls every 200 ms until both the update flag and the view's end flag are set, then posts
     * SL_START_GAME once and stops the thread.
     */
    class ThreadSendHandler implements Runnable
    {
        public void run()
        {
            while (true)
            {
                try
                {
                    // wait until the update is finished and the view has ended, then start the game
                    if (s_bEnterGame && ResUpdateView.isEnd())
                    {
                        // handler is read from the outer field at this moment, so the message
                        // reaches RESHandler, the only handler that handles SL_START_GAME, once
                        // the resource stage is active.
                        handler.sendEmptyMessage(SL_START_GAME);
                        break;
                    }
                    Thread.sleep(200);
                }
                catch(Exception e)
                {
                    // An exception, including an interrupt during sleep, is printed and the loop
                    // continues, so only the start condition ends the thread.
                    e.printStackTrace();
                    System.out.print("ThreadSendHandler error...");
                }
            }
        }
    }
    
}
