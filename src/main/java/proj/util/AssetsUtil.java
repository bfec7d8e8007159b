/*
 * Copies a tree from the Android asset store to the file system, recursing through directories and
 * skipping any path equal to an exclude entry. countFiles walks the same tree to get a file total.
 * The progress variant of copyFiles takes such a total as count, so that each copied file posts a
 * Handler message with a scaled progress value. setLogger must be called first, because
 * exclusions, directory creation and copies all log through the static logger.
 */
package proj.util;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import proj.debug.Logger;

public class AssetsUtil
{
	private static Logger logger;
	public static void setLogger(Logger logger)
	{
		AssetsUtil.logger = logger;
	}
	
	/**
	 * A path counts as a file only if it opens as an asset stream; asset directories fail to open,
	 * so they return false.
	 */
	private static boolean isFile(AssetManager assetMgr, String path)
	{
		boolean result = false;
        try
        {
            InputStream is = assetMgr.open(path);
            is.close();
            result = true;
        }
        catch(Exception e) { }
		return result;
	}
	
	/**
	 * Returns the number of files under source, where an empty source means the asset root. An
	 * excluded path counts as 0 and a file as 1. For example, a root holding a.png and a directory
	 * res with two files gives 3.
	 */
	public static int countFiles(AssetManager assetMgr, String source, String[] excludes) throws IOException
	{
		for(int i = 0; excludes!=null && i<excludes.length; ++i)
		{
			if(source.equals(excludes[i]))
			{
				logger.debug("exclude:"+ source);
				return 0;
			}
		}
		
		if(isFile(assetMgr, source))
		{
			return 1;
		}
		
		int count = 0;
		String[] files = assetMgr.list(source);
		// Children of the root are used bare, because prefixing them with the empty root and a
		// separator would produce paths starting with a separator.
		for(int i=0; i<files.length; ++i)
		{
			if(source.equals(""))	//根目录下文件
				count += countFiles(assetMgr, files[i], excludes);
			else
				count += countFiles(assetMgr, source+File.separator+files[i], excludes);
		}
		return count;
	}
	
	/**
	 * Follows the same walk as countFiles, with target mirroring source. Each directory is created
	 * with mkdirs before its children are copied into it, and a copied file replaces any existing
	 * file at its target.
	 */
	public static void copyFiles(AssetManager assetMgr, String source, String target, String[] excludes) throws IOException
	{
		for(int i = 0; excludes!=null && i<excludes.length; ++i)
		{
			if(source.equals(excludes[i]))
			{
				logger.debug("exclude:"+ source);
				return;
			}
		}
		
		if(isFile(assetMgr, source))
		{
			copyFile(assetMgr, source, target);
			logger.debug("copy File:"+ source);
		}
		else	//目录
		{
			File targetFile = new File(target);
			if(!targetFile.exists())
			{
				targetFile.mkdirs();
				logger.debug("mkdirs:"+targetFile.getAbsolutePath());
			}
			
			String[] files = assetMgr.list(source);
			for(int i=0; i<files.length; ++i)
			{
				if(source.equals(""))	//根目录下文件
					copyFiles(assetMgr, files[i], target+File.separator+files[i], excludes);
				else
					copyFiles(assetMgr, source+File.separator+files[i], target+File.separator+files[i], excludes);
			}
		}
	}
	
	/**
	 * Tracks the files copied so far (num) out of count and maps that onto the progressStart to
	 * progressEnd range. It is a non-static inner class, so an AssetsUtil instance is needed to
	 * construct it.
	 */
	private class Counter
	{
		private int num;
		private int count;
		private int progressStart;
		private int progressEnd;
		private Handler handler;
		private int msg;
		private String key;
		
		Counter(int start, int end, int num, int count, Handler handler, int msg, String key)
		{
			this.progressStart = start;
			this.progressEnd = end;
			this.handler = handler;
			this.msg = msg;
			this.key = key;
			
			this.count = count;
			this.num = num;
		}
		
		/**
		 * Sends msg to the handler with the progress stored in its Bundle under key, so the
		 * receiver must read it back with the same key.
		 */
		void notifyProgress(int progress)
        {
            Message message = handler.obtainMessage(msg);
            Bundle bundle = new Bundle();
            bundle.putInt(key, progress);
            message.setData(bundle);
            handler.sendMessage(message);
        }
		
		void incNum()
		{
			++num;
			// Uses integer math, multiplying before dividing. For example, start 10, end 90, count
			// 40 and num 20 give 20*80/40+10 = 50. count must be non-zero.
			notifyProgress(num*(progressEnd-progressStart)/count+progressStart);
		}
	}
	
	/**
	 * num is the number already counted, so several calls can share one progress range by passing
	 * the running total. count is the total the range is spread over, for example a value from
	 * countFiles.
	 */
	public static void copyFiles(AssetManager assetMgr, String source, int progressStart, int progressEnd, int num, int count, String target, String[] excludes, Handler handler, int msg, String key) throws IOException
	{
		AssetsUtil assets = new AssetsUtil();
		AssetsUtil.Counter counter = assets.new Counter(progressStart, progressEnd, num, count, handler, msg, key);
		recurseCopyFiles(assetMgr, source, counter, target, excludes);
	}
	
	private static void recurseCopyFiles(AssetManager assetMgr, String source, Counter counter, String target, String[] excludes) throws IOException
	{
		for(int i = 0; excludes!=null && i<excludes.length; ++i)
		{
			if(source.equals(excludes[i]))
			{
				return;
			}
		}
		
		if(isFile(assetMgr, source))
		{
			copyFile(assetMgr, source, target);
			// Counted only after the copy finishes, so progress reaches progressEnd only once num
			// equals count.
			counter.incNum();
			logger.debug("copy File:"+ source);
		}
		else	//目录
		{
			File targetFile = new File(target);
			if(!targetFile.exists())
			{
				targetFile.mkdirs();
				logger.debug("mkdirs:"+targetFile.getAbsolutePath());
			}
			
			String[] files = assetMgr.list(source);
			for(int i=0; i<files.length; ++i)
			{
				// the asset root's children are used bare, as in copyFiles above
				recurseCopyFiles(assetMgr, source.equals("") ? files[i] : source+File.separator+files[i], counter, target+File.separator+files[i], excludes);
			}
		}
	}
	
    /**
     * Copies in 1 KB chunks. The parent folder must already exist, which the directory branch
     * ensures with mkdirs before recursing.
     */
    private static void copyFile(AssetManager assetMgr, String in, String out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        InputStream is = assetMgr.open(in);
        new File(out).createNewFile();
        FileOutputStream fout = new FileOutputStream(out);
        while((read = is.read(buffer)) != -1) 
        {
            fout.write(buffer, 0, read);
        }
        is.close();
        fout.close();
    }
}
