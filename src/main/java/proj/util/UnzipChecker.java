/*
 * Watchdog that runs on its own thread and sends SL_DECOMPRESS_RES_UI_UNZIP_FAILED to the shared
 * Handler once 30 seconds pass since it was created or last restarted, unless it is finished
 * first. check creates and starts one, keeping it in a static list so finishAll can stop every
 * watcher. setHandler and setLogger must be called before check.
 */
package proj.util;

import android.os.Handler;

import java.util.LinkedList;

import proj.debug.Logger;
import proj.entry.Constant;

/** 解压缩工作监察者
 */
public class UnzipChecker implements Runnable, Constant
{
	/**
	 * Both fields are volatile so that restart and finish, called from other threads, are seen by
	 * the checking loop.
	 */
	private volatile long start;
	private volatile boolean runnable;
	
	private final static int INTERVAL = 500;	//检测间隔
	private final static long TIME_OUT = 30000;
	private static Handler handler = null;
	private static Logger logger = null;
	private static LinkedList<UnzipChecker> list = new LinkedList<UnzipChecker>();
	
	public static void setHandler(Handler handler)
	{
		UnzipChecker.handler = handler;
	}
	
	public static void setLogger(Logger logger)
	{
		UnzipChecker.logger = logger;
	}
	
	private UnzipChecker()
	{
		this.start = System.currentTimeMillis();
		this.runnable = true;
	}
	
	public void run() 
	{
		logger.debug("unzip checker"+ this +" start");
		try
		{
			long now;
			while(true)
			{
				now = System.currentTimeMillis();
				// now is read before the sleep, so a timeout is noticed up to one INTERVAL late,
				// at about 30.5 seconds.
				Thread.sleep(INTERVAL);
				if(!(now - start < TIME_OUT && runnable))
					break;
			}
			if(runnable && now - start >= TIME_OUT) 
			{
				logger.error("check decompressing zip file exceed "+ TIME_OUT +" seconds!");
				handler.sendEmptyMessage(SL_DECOMPRESS_RES_UI_UNZIP_FAILED);
			}
		}
		catch(InterruptedException e) { logger.error(e.toString()); }
		logger.debug("unzip checker"+this+" finished");
	}
	
	//重置计时
	public void restart()
	{
		start = System.currentTimeMillis();
	}
	
	//结束检测
	public void finish()
	{
		runnable = false;
	}
	
	public static void finishAll()
	{
		for(UnzipChecker c : list)
		{
			c.finish();
		}
	}
	
	public static UnzipChecker check()
	{
		UnzipChecker checker = new UnzipChecker();
		(new Thread(checker)).start();
		list.add(checker);
		return checker;
	}
}
