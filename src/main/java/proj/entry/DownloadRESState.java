/*
 * Downloads each file listed in an UpdateElement one at a time, then applies a delete list and
 * hands the collected packs on for decompression. onEntry posts SL_DOWNLOAD_RES_UI_TIP, which
 * showDialog answers by posting the progress notice and then SL_DOWNLOAD_RES_NEXT. handle then
 * builds a DownloadEntity for the file at fileIndex and starts MultiThreadRetryBrokenHttpConnector
 * with a DownloadCallback. Each completion goes through next(), which records the pack, advances
 * fileIndex and posts SL_DOWNLOAD_RES_NEXT again until the index reaches the file count, when
 * SL_DECOMPRESS_RES is sent. Each failure dialog first calls onExit, which clears runnable and so
 * stops a running copy loop.
 */
package proj.entry;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.exception.NotEnoughSpaceException;
import proj.json.FileElement;
import proj.json.UpdateElement;
import proj.net.BaseStreamProcessor;
import proj.net.Callback;
import proj.net.DownloadEntity;
import proj.net.MultiThreadRetryBrokenHttpConnector;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;
import proj.view.ResUpdateView;

public class DownloadRESState implements Constant, State
{
    private Activity            context;
    private Handler             handler;
    private Logger              logger;
    private GameApplication     application;

    /**
     * Cleared by onExit; the copy loop in DownloadStreamProcessor checks it after every read and
     * stops once it is false.
     */
    private boolean             runnable;
    private ProgressDialog      progressDialog;
    /**
     * Zero-length array used only as the monitor guarding progressDialog in onExit.
     */
    private byte[]              progressLock = new byte[0];

    /**
     * Version of the file being downloaded, shown in the notice text; stays -1 until the first
     * SL_DOWNLOAD_RES_NEXT picks a file.
     */
    private int                 elementVersion;
    private UpdateElement       update;
    /**
     * Index into update's file list; it equals update.getFileSize() once every file is done.
     */
    private int                 fileIndex;

    /**
     * Non-null while a failure dialog is up; DownloadCallback checks it so a further failure does
     * not post another dialog.
     */
    private ConfirmDialog       confirmDialog;

    /**
     * Entity for the file at fileIndex, replaced on each SL_DOWNLOAD_RES_NEXT and shared by
     * next(), rename() and the stream processor.
     */
    private DownloadEntity      entity;
    /**
     * Packs finished so far, each paired with its file type, sent on with SL_DECOMPRESS_RES.
     */
    private ArrayList<ResouceEntity> resources;

    /**
     * Last reported percent, reset to 0 for each file.
     */
    private int                 progress;

    public DownloadRESState(Activity context, UpdateElement update, Handler handler, Logger logger)
    {
        this.context            = context;
        this.handler            = handler;
        this.logger             = logger;
        this.application        = (GameApplication)context.getApplication();
        this.runnable           = true;
        this.progressDialog     = null;
        this.update             = update;
        this.fileIndex          = 0;
        this.progress           = 0;
        this.entity             = null;
        this.resources          = new ArrayList<ResouceEntity>();
        this.confirmDialog      = null;

        this.elementVersion     = -1;
    }

    @Override
    public void onEntry() 
    {
        // start the download flow
        handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_TIP);
    }

    @Override
    public void onPause() 
    {
    }

    @Override
    public void onResume() 
    {
    }

    /**
     * Also called before each failure dialog; the null check means a repeat call only clears
     * runnable again.
     */
    @Override
    public void onExit() 
    {
        // cancel any pending progress dialog
        synchronized(progressLock)
        {
            if(progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        runnable = false;
    }

    /**
     * Records the finished pack and moves on. It reads update.getFile(fileIndex) before the
     * increment, so the type belongs to the file just downloaded. It posts SL_DOWNLOAD_RES_NEXT
     * rather than recursing, so a run of already downloaded files advances one message per file.
     */
    private void next()
    {
        // the delete list is applied and deleted at the end (82), not extracted as a pack
        if( entity.isAlreadyDownloaded() && !WANNA_DELETE_FILES_LISTS.equals(entity.getRealName()) )
            resources.add(new ResouceEntity(  new File(entity.getRealPath())   , update.getFile(fileIndex).getType() ) );
        fileIndex ++;

        progress = 0;
        handler.sendEmptyMessage(SL_DOWNLOAD_RES_NEXT);
    }

    /**
     * Moves the finished temp file onto the real path, deleting any existing real file first so
     * the new download replaces it. Returns false and logs an error when renameTo fails; the
     * processor then posts the IO failure.
     */
    private boolean rename()
    {
        boolean renamed = true;
        File tmp        = new File(entity.getTempPath());
        File real       = new File(entity.getRealPath());
        if(real.exists() == true)
            real.delete();
        if(  tmp.renameTo(real) == false )
        {
            renamed = false;

            logger.error("rename res from:" + entity.getTempName() + " to:" + entity.getRealName() + " failed");
        }
        else
        {
            logger.debug("rename res from:" + entity.getTempName() + " to:" + entity.getRealName());
        }

        return renamed;
    }

    /**
     * True only when target's canonical path lies under base. Canonical form resolves ".." and
     * links, and the trailing separator keeps a sibling such as /game2/a from matching base /game.
     * Example: base /data/game with line "../x" resolves to /data/x, which lacks the prefix
     * /data/game/ and is rejected. Base itself also fails, since /data/game lacks the trailing
     * separator.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException
    {
        String basePath   = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix     = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Only SL_DOWNLOAD_RES_NEXT is handled here; any other id is logged and returns false.
     */
    @Override
    public boolean handle(Message message) 
    {
        boolean handled = true;

        switch(message.what)
        {
        case SL_DOWNLOAD_RES_NEXT:    // verify: download the next file or finish
            {
                if(fileIndex == update.getFileSize())
                {
                	//删除related资源
                	String path = application.getGamePath()+"/updates/"+update.getNewestVersion(1);
                	// The delete list is read from the updates folder named by
                	// getNewestVersion(1), the same value sent below under
                	// BK_RES_DOWNLOAD_VERSION.
                	File file = new File(path+"/"+ WANNA_DELETE_FILES_LISTS);
                	logger.debug("game path:"+path+"/"+ WANNA_DELETE_FILES_LISTS);
                	if(file.exists()){
                		try{
                			InputStream instream = new FileInputStream(file);
                			InputStreamReader inputreader = new InputStreamReader(instream);
                			BufferedReader buffreader =new BufferedReader(inputreader);
                			//分行读取
                			String line = null;
                			// Each line is a path relative to the game path; lines that resolve
                			// outside it are skipped, and files that do not exist are passed over.
                			while(( line = buffreader.readLine()) != null){
                				logger.debug("deleting file:"+(application.getGamePath())+"/"+line);
                				File toBeDeletedFile = new File(application.getGamePath()+"/"+line);
                				if(!isInsideDirectory(new File(application.getGamePath()), toBeDeletedFile)){
                					logger.warn("skip deleting file outside game path:"+line);
                					continue;
                				}
                				if(toBeDeletedFile.exists()){
                					toBeDeletedFile.delete();
                				}
                			}
                			instream.close();
                		}catch (IOException e) {
                			logger.warn(e.toString());
                		}
                		
                		// Once the list is deleted, a later pass finds no file and skips this
                		// block.
                		file.delete();
                	}

                    // Hands over every pack collected by next(), with the lib version (index 0)
                    // and res version (index 1) of the update.
                    Message msg = handler.obtainMessage(SL_DECOMPRESS_RES);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(BK_RES_ARRAYLIST, resources);
                    bundle.putInt(BK_LIB_DOWNLOAD_VERSION, update.getNewestVersion(0));
                    bundle.putInt(BK_RES_DOWNLOAD_VERSION, update.getNewestVersion(1));
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
                else
                {
                    FileElement element = update.getFile(fileIndex);
                    elementVersion = element.getVersion();
                    String url      = element.getUrl();
                    // The file name is the last path segment of the URL.
                    String filename = new File(url).getName(); 
                    // The save folder is derived from the game path and this file's version;
                    // mkdirs creates it before the entity's temp and real paths are written.
                    String saveDir  = application.getString(KEY_UPDATE_DIR, application.getGamePath(), String.valueOf(elementVersion) );
                    logger.debug("saveDir:" + saveDir);
                    new File(saveDir).mkdirs();
                    entity = new DownloadEntity(url,saveDir,filename);
                    logger.debug("entity=new DownloadEntity("+ url +")");

                    // do/while(false) lets break skip the connect call once a file is found
                    // already downloaded.
                    do
                    {
                        if(  entity.isAlreadyDownloaded()  )
                        {
                            logger.debug(entity.getRealName() + " already downloaded(" +
                                    entity.getFullSize() + "), skip it!");
                            // next() posts SL_DOWNLOAD_RES_NEXT, so a skipped file still advances
                            // through the message queue.
                            next();
                            break;
                        }

                        // A partial temp file from an earlier attempt seeds the downloaded size
                        // with its length, so the count continues from the bytes already on disk.
                        if(  entity.isDownloading() )
                        {
                            entity.addDownloadedSize(
                                    new File(entity.getTempPath()).length() 
                                    ,true);
                            logger.debug(entity.getRealName() + " is downloading(" + 
                                    entity.getDownloadedSize() + "), continue it!");
                        }

                        // begin to download
                        DownloadStreamProcessor processor = new DownloadStreamProcessor();
                        processor.setLogger(logger);
                        DownloadCallback        callback  = new DownloadCallback();

                        // Starts the download; setup, progress, completion and failure come back
                        // through callback.
                        MultiThreadRetryBrokenHttpConnector.connect(application,entity,callback);
                    }while(false);
                }
            }
            break;
        default:
            {
                logger.warn("Unknown handle(" + message.what + ")");
                handled = false;
            }
            break;
        }

        return handled;
    }

    /**
     * Builds a dialog for the failure ids and returns null for the tip and progress ids, which
     * only post messages or update ResUpdateView.
     */
    @Override
    public Dialog showDialog(int id) 
    {
        Dialog dialog = null;

        switch(id)
        {
        // Network failure or disconnect; onExit first dismisses the progress dialog and clears
        // runnable so an ongoing copy stops.
        case SL_DISCONNECTED:
        case SL_DOWNLOAD_RES_UI_CONNECT_FAILED:    // network failure
            {
                onExit();

                // Only the positive button acts, by clearing confirmDialog and posting SL_EXIT;
                // the negative handler returns true with no other action, and the dialog is built
                // non-cancelable.
                confirmDialog = new ConfirmDialog(context)
                {
                    @Override
                    public boolean onClickPositive() 
                    {
                        confirmDialog = null;

                        handler.sendEmptyMessage(SL_EXIT);

                        return true;
                    }

                    @Override
                    public boolean onClickNegative() 
                    {
                        return true;
                    }
                };
                confirmDialog.setPositiveString(I18n.c("confirm_dialog_positive"));
                confirmDialog.setTitle(I18n.c("confirm_dialog_title_failed"));
                confirmDialog.setMessage(I18n.c("confirm_dialog_content_failed_network"));
                confirmDialog.setCancelable(false);
                logger.debug("res show connect failed");
                dialog = confirmDialog.create();

            }
            break;
        // Same flow as the network case, with the IO failure message.
        case SL_DOWNLOAD_RES_UI_IO_FAILED:    // io failure
            {
                onExit();

                confirmDialog = new ConfirmDialog(context)
                {
                    @Override
                    public boolean onClickPositive() 
                    {
                        confirmDialog = null;

                        handler.sendEmptyMessage(SL_EXIT);

                        return true;
                    }

                    @Override
                    public boolean onClickNegative() 
                    {
                        return true;
                    }
                };
                confirmDialog.setPositiveString(I18n.c("confirm_dialog_positive"));
                confirmDialog.setTitle(I18n.c("confirm_dialog_title_failed"));
                confirmDialog.setMessage(I18n.c("confirm_dialog_content_failed_io"));
                confirmDialog.setCancelable(false);
                logger.debug("res show io failed");
                dialog = confirmDialog.create();
            }
            break;
        // Same flow with the storage message, posted when the processor's space check fails or the
        // callback reports insufficient space.
        case SL_DOWNLOAD_RES_UI_IO_INSUFFICIENT:    // not enough storage
            {
                onExit();

                confirmDialog = new ConfirmDialog(context)
                {
                    @Override
                    public boolean onClickPositive() 
                    {
                        confirmDialog = null;

                        handler.sendEmptyMessage(SL_EXIT);

                        return true;
                    }

                    @Override
                    public boolean onClickNegative() 
                    {
                        return true;
                    }
                };
                confirmDialog.setPositiveString(I18n.c("confirm_dialog_positive"));
                confirmDialog.setTitle(I18n.c("confirm_dialog_title_failed"));
                confirmDialog.setMessage(I18n.c("confirm_dialog_content_failed_io_insufficient"));
                confirmDialog.setCancelable(false);
                dialog = confirmDialog.create();
            }
            break;
        case SL_DOWNLOAD_RES_UI_TIP:    // confirm: show notice, then verify
            {
                // The progress notice is posted before SL_DOWNLOAD_RES_NEXT, so the view is set up
                // before the first file starts.
                handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_PROGRESS);
                handler.sendEmptyMessage(SL_DOWNLOAD_RES_NEXT);
            }
            break;
        case SL_DOWNLOAD_RES_UI_PROGRESS:    // show notice
            {
                // Runs before the first SL_DOWNLOAD_RES_NEXT, so no file name is known yet and
                // elementVersion is still -1 here.
                ResUpdateView.noticString = I18n.c("progress_dialog_title_download_res","",elementVersion);
                ResUpdateView.updateBarString = I18n.c("progress_dialog_content_download","","","");
                ResUpdateView.setState(0);
            }
            break;
        case SL_DOWNLOAD_RES_UI_PROGRESS_NEXT:    // preloading
            {                
                // Posted by DownloadCallback.doSetup; shows the current entity's real name and
                // version.
                ResUpdateView.noticString = I18n.c("progress_dialog_title_download_res", entity.getRealName(),elementVersion);
                ResUpdateView.updateLoading(entity);
            }
            break;
        case SL_DOWNLOAD_RES_UI_UPDATE_PROGRESS:    // running
            {
                // The view reads progress from entity itself; the percent in the message bundle is
                // not used here.
                ResUpdateView.setState(1);
                ResUpdateView.updateLoading(entity);
            }
            break;
        default:
            logger.warn("Unknown show dialog(" + id + ")");
            break;
        }

        return dialog;
    }

    /**
     * Copies a response stream into the entity's temp file from a given offset, reports progress
     * through the callback and maps each failure to a dialog id posted to the handler.
     */
    class DownloadStreamProcessor extends BaseStreamProcessor
    {
        private static final int BUFFER_SIZE = 2 * 1024;

        @Override
        public boolean process(InputStream is, OutputStream os,
                long offset, long length, Callback callback) 
        {
            boolean result = true;
            do
            {
                byte[]                  buffer = new byte[BUFFER_SIZE];
                int                     byteReaded;
                RandomAccessFile        raf = null;

                try 
                {
                    // Checks space for the whole length before opening the file, so a shortage
                    // ends with the storage dialog.
                    if( Util.hasEnoughStore(length) == false)
                        throw new NotEnoughSpaceException("sd card has no enough space for:" + Util.getFormatSize(length));

                    File     tmp = new File(entity.getTempPath());
                    logger.debug("tmp:"+tmp.getAbsolutePath());
                    // Mode "rws" writes content and metadata synchronously; seeking to offset lets
                    // a resumed download append after the bytes already in the file.
                    raf = new RandomAccessFile(tmp,"rws");
                    raf.seek(offset);
                    progress = 0;

                    int i = 0;
                    // Loops until read returns -1 or onExit clears runnable; a read of zero bytes
                    // just loops again.
                    do
                    {
                        try 
                        {
                            // Read errors are wrapped as NetworkErrorException so they lead to the
                            // network dialog, while write errors stay IOException and lead to the
                            // IO dialog.
                            byteReaded = is.read(buffer);
                        } 
                        catch(IOException e) 
                        {
                            throw new NetworkErrorException(e);
                        }

                        if(byteReaded > 0)
                        {
                            raf.write(buffer, 0, byteReaded);

                            entity.addDownloadedSize(byteReaded,false);

                            // i starts at 0, so the first chunk and every 50th after it report
                            // progress; the 100L keeps the product in long arithmetic. Example:
                            // 300000 of 1200000 bytes gives 25.
                            if(i++ % 50 == 0)
                            {
                                progress = (int)(entity.getDownloadedSize() * 100L / length);
                                callback.doRunning(progress);
                            }
                        }
                    }while(byteReaded != -1 && runnable);
                    logger.debug("write res successfully:" + entity.getTempName()+"(" + Util.getFormatSize(length) + ")");
                } 
                catch (FileNotFoundException e) 
                {
                    logger.error(e.toString());
                    handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_IO_FAILED);
                    result = false;
                } 
                catch (NetworkErrorException e) 
                {
                    logger.error(e.getMessage());
                    handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_CONNECT_FAILED);
                    result = false;
                } 
                catch(IOException e)
                {
                    logger.error(e.toString());
                    handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_IO_FAILED);
                    result = false;
                } 
                catch(NotEnoughSpaceException e)
                {
                    logger.error(e.getMessage());
                    handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_IO_INSUFFICIENT);
                    result = false;
                }
                catch(Exception e)
                {
                    logger.error(e.toString());
                    handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_IO_FAILED);
                    result = false;
                }
                finally
                {
                    // The file is closed whatever happened; a close error is only logged and does
                    // not change result.
                    if(raf != null)
                        try 
                    {
                            raf.close();
                    } 
                    catch (IOException e) 
                    {
                        logger.error(e.toString());
                    }
                }

                // only a finished download counts as success
                if( result == true )
                {
                    // A copy stopped through runnable, or a stream that ends early, leaves the
                    // entity unfinished, so false is returned without posting any dialog.
                    if( entity.finished() )
                    {
                        // A rename failure posts the IO dialog here, since no exception carries
                        // it.
                        result = rename();
                        if(result == false)
                            handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_IO_FAILED);
                    }
                    else
                        result = false;
                }
            }while(false);

            return result;
        }

    }

    /**
     * Turns connector events for one file's download into handler messages; handle creates a new
     * one for each file.
     */
    class DownloadCallback implements Callback
    {
        /**
         * Set by the first doInsufficient or doFailed, so only one of them posts a dialog for this
         * download.
         */
        private boolean failed;

        public DownloadCallback()
        {
            failed = false;
        }

        @Override
        public void doTimeout() 
        {
            // Not guarded by failed, so each timeout posts the network dialog id unless a failure
            // dialog is already up.
            if(confirmDialog == null)
                handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_CONNECT_FAILED);
        }

        @Override
        public void doInsufficient()
        {
            if(failed == false)
            {
                failed = true;
                if(confirmDialog == null)
                    handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_IO_INSUFFICIENT);
            }
        }

        @Override
        public void doFailed()
        {
            if(failed == false)
            {
                failed = true;
                if(confirmDialog == null)
                {
                    logger.debug("res doFailed");
                    handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_IO_FAILED);
                }
            }
        }

        @Override
        public void doRunning(int progress)
        {
            // Sends the percent under BK_PROGRESS.
            Message msg = handler.obtainMessage(SL_DOWNLOAD_RES_UI_UPDATE_PROGRESS);
            Bundle bundle = new Bundle();
            bundle.putInt(BK_PROGRESS, progress);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        @Override
        public void doCompleted()
        {
            // Advances to the next file through next().
            next();
        }

        @Override
        public void doSetup()
        {
            // Asks for the notice showing the current entity's name.
            handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_PROGRESS_NEXT);
        }
    }
}
