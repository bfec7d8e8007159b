/*
 * Launches the system installer for the APK at apkPath when the state is entered, after clearing
 * the assets-copied flag. If the file is missing, it only logs. onResume posts
 * SL_INSTALL_APK_UI_FAILED, which showDialog answers with a non-cancelable confirm dialog whose
 * positive button posts SL_EXIT. handle claims no messages.
 */
package proj.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.elmebex.bc.taptap.R;

import java.io.File;

import proj.core.State;
import proj.debug.Logger;
import proj.ui.ConfirmDialog;

public class InstallAPKState implements Constant, State
{
    private Activity            context;
    private Logger              logger;
    private Handler             handler;
    private String              apkPath;

    public InstallAPKState(Activity context, String apkPath, Handler handler, Logger logger)
    {
        this.context            = context;
        this.logger             = logger;
        this.apkPath            = apkPath;
        this.handler            = handler;
    }

    /**
     * Marks assets as not copied in AssetsHelper, so whatever reads that flag later sees them as
     * needing a copy.
     */
    private void resetStates()
    {
        AssetsHelper.getInstance().setAssetsCopied(false);
    }

    @Override
    public void onEntry() 
    {
        File apkfile = new File(apkPath);
        logger.debug("start install apk:" + apkfile.getAbsolutePath());

        // do/while(false) lets a missing file break out before the flag is reset or the installer
        // is launched.
        do
        {
            if(apkfile.exists() == false)
            {
                logger.warn("do not exist apk:" + apkfile.getAbsolutePath()+",skip installation");
                break;
            }

            resetStates();
            Intent i = new Intent(Intent.ACTION_VIEW);  
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");  
            context.startActivity(i);
            logger.debug("finish install apk:" + apkfile.getAbsolutePath());
        }while(false);
    }

    @Override
    public void onPause() 
    {
    }

    @Override
    public void onResume() 
    {
        // returning from the installer means the install did not take over
        handler.sendEmptyMessage(SL_INSTALL_APK_UI_FAILED);
    }

    @Override
    public void onExit() 
    {
    }

    @Override
    public boolean handle(Message message) 
    {
        // Claims no message; every id returns false.
        return false;
    }

    @Override
    public Dialog showDialog(int id) 
    {
        Dialog dialog = null;

        switch(id)
        {
        // The only id that gets a dialog; any other id returns null.
        case SL_INSTALL_APK_UI_FAILED:
            {
                // The positive button posts SL_EXIT; the negative one returns true with no other
                // action.
                ConfirmDialog confirmDialog = new ConfirmDialog(context)
                {
                    @Override
                    public boolean onClickPositive() 
                    {
                        handler.sendEmptyMessage(SL_EXIT);

                        return true;
                    }

                    @Override
                    public boolean onClickNegative() 
                    {
                        return true;
                    }
                };
                confirmDialog.setPositiveString(context.getString(R.string.confirm_dialog_positive));
                confirmDialog.setTitle(context.getString(R.string.confirm_dialog_title_install_apk_title));
                confirmDialog.setMessage(context.getString(R.string.confirm_dialog_title_install_apk_failed));
                confirmDialog.setCancelable(false);
                dialog = confirmDialog.create();
            }
            break;
        }

        return dialog;
    }
}
