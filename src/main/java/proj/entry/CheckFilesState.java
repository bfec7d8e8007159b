/*
 * Checks that every resource listed in a server-supplied index exists under the game directory,
 * then downloads the missing ones. onEntry starts GetFileList on a background thread. It fetches
 * or reuses the index file files.txt and posts SL_Get_File with the missing paths. handle() then
 * starts GetFile for a non-empty list or posts SL_GAME directly. GetFile downloads each path,
 * updates the ResUpdateView notice and progress bar, and always ends by posting SL_GAME. The
 * static firstVer must be set, as CheckLIBVersionState.onEntry does, before this state is
 * constructed, since the constructor builds the check URL from it.
 */
package proj.entry;

import android.accounts.NetworkErrorException;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import proj.activity.VerifyActivity;
import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.util.I18n;
import proj.util.Util;
import proj.view.ResUpdateView;

public class CheckFilesState implements Constant, State {

	private GameApplication application;
	private Handler handler;
	private Logger logger;
	
	/** 版本地址*/
	private String checkUrl = null;
	/**
	 * 当前资源版本
	 */
	public static String firstVer = null;
	/**
	 * 纹理压缩格式
	 */
	private String img;
	
	/**
	 * GetFile reads this before each download and leaves its loop once it is false; the
	 * constructor sets it to true.
	 */
	public boolean stop = true;
	
	public CheckFilesState(VerifyActivity context, Handler handler, Logger logger){
		application = (GameApplication) context.getApplication();
		
		this.handler = handler;
		this.logger = logger;
		
		long textureFlag = context.getBundle().getLong(BK_TEXTURE_COMPRESS_MASK);
		img = Util.getCompress(textureFlag);
		
		String strPlatform = application.getString(KEY_UNION_ID);
		// Union id is passed twice, once as the platform and once as itself; a null firstVer at
		// this point goes into the URL as given.
		checkUrl = application.getString("CHECK_FILES_URL", application.getString(KEY_HOST_URL), strPlatform, application.getString(KEY_UNION_ID), img,firstVer);
		stop = true;
	}
	

	@Override
	public void onEntry() {
		// The notice text is set through the handler, while the index check runs off the calling
		// thread so network and disk work do not block it.
		handler.sendEmptyMessage(SL_CHECK_FILES_VIEW);
		Thread getList = new Thread(new GetFileList());
		getList.start();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onExit() {
		logger.debug("CheckFilesState.onExit");
	}

	@Override
	public Dialog showDialog(int id) {
		return null;
	}

	@Override
	public boolean handle(Message msg) {
		// Any exception here falls back to SL_GAME, so a failure in this step never stops the game
		// from starting.
		try {
			switch(msg.what){
				case SL_CHECK_FILES_VIEW:
					/*
				    *  正在检查资源
				    */
					ResUpdateView.noticString = I18n.c("check_file");
				break;
			case SL_Get_File:
				ArrayList<String> list = msg.getData().getStringArrayList("notExistsFiles");
				// A null list arrives when GetFileList posts SL_Get_File without data (the 404
				// case); both null and empty go straight to the game.
				if(list != null && list.size() != 0){
					Thread getFile = new Thread(new GetFile(list));
					getFile.start();
				}else{
					handler.sendEmptyMessage(SL_GAME);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(SL_GAME);
		}
		// Always returns false, whatever the message.
		return false;
	}
	
	/**
	 * Produces the list of relative paths whose files are absent, using the server index when
	 * redirected and the cached files.txt otherwise.
	 */
	class GetFileList implements Runnable{

		@Override
		public void run() {
			ArrayList<String> notExists = new ArrayList<String>();
			try {
				System.out.println("checkUrl:"+checkUrl);
				String dest = application.getGamePath()+"/";
				
				URL url = new URL(checkUrl);//创建url对象
		        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();//创建http连接对象
		        httpConnection.setConnectTimeout(5*1000);//设置服务器连接超时5秒
		        httpConnection.setRequestMethod("GET");//设置使用"GET"方式获取响应信息
		        // Redirects are turned off so a 302 can be seen here; the Location target is then
		        // fetched by hand.
		        httpConnection.setInstanceFollowRedirects(false);//设置是否重定向（默认true）
		        httpConnection.connect();//与服务器建立连接
		        
		        if(httpConnection.getResponseCode() == 302){
		        	String newUrl = httpConnection.getHeaderField("Location");
		        	HttpGet getMethod = new HttpGet(newUrl);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(getMethod);
					int statusCode = response.getStatusLine().getStatusCode();
					
					// A 404 on the redirected index sends SL_Get_File with no bundle, which
					// handle() treats as nothing to download.
					if(statusCode == 404){
						handler.sendEmptyMessage(SL_Get_File);
						return;
					}
					
					String s = EntityUtils.toString(response.getEntity(), "utf-8");
					
					// The previous index is replaced so the non-302 branch on a later launch reads
					// this newest copy.
					File df = new File(dest+"files.txt");
					if(df.exists())
					{
						df.delete();
					}
					
					BufferedWriter bw = new BufferedWriter(new FileWriter(df));
					bw.write(s);
					bw.flush();
					bw.close();
					System.out.println("write finshed ");
					
					StringReader sr = new StringReader(s);
					BufferedReader br = new BufferedReader(sr);
					String file = ""; 
					while((file = br.readLine()) != null){
						// Each line is tab-separated and its second column is the path relative to
						// the game directory; a line without a tab throws, and the outer catch
						// then ends the scan.
						String[] files = file.split("\t");
						if(!checkExists(dest+files[1])){
							notExists.add(files[1]);
						}
					}
					br.close();
		        }else{
					BufferedReader fileReader = new BufferedReader(new FileReader(dest+"files.txt"));
					String file = "";
					while((file = fileReader.readLine()) != null){
						String[] files = file.split("\t");
						if(!checkExists(dest+files[1])){
							notExists.add(files[1]);
						}
					}
					fileReader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(SL_Get_File);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("notExistsFiles", notExists);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
		
		/**
		 * A missing texture file still counts as present when a file with the same base name
		 * exists under another texture suffix or SUFFIX_TOBEFOUND. For "tex/a." + S, where S is in
		 * the array, every "tex/a." + suffix is tried.
		 */
		public boolean checkExists(String file){
			boolean exists = true;
			File f = new File(file);
			if(!f.isDirectory() && !f.exists()){
				if(file.endsWith(SUFFIX_TOBEFOUND) || indexOfArray(TEXTURE_COMPRESS_SUFFIX_ARRAY, file)){
					// Keeps the trailing dot, so the suffixes are appended directly after it.
					String toBeDeletedName = file.substring(0, file.lastIndexOf(".") + 1);
					for(int i = 0; i < TEXTURE_COMPRESS_SUFFIX_ARRAY.length; ++i){
						File tmpFile = new File(toBeDeletedName + TEXTURE_COMPRESS_SUFFIX_ARRAY[i]);
						if(tmpFile.exists()){
							return exists;
						}
					}
					File tmpFile = new File(toBeDeletedName + SUFFIX_TOBEFOUND);
					if(tmpFile.exists()){
						return exists;
					}
				}
				exists = false;
			}
			return exists;
		}
	}
	
	
	/**
	 * Downloads each listed path into the game directory. One failed file is logged and skipped,
	 * and the run continues with the next.
	 */
	class GetFile implements Runnable{
		ArrayList<String> list = null;
		
		public GetFile(ArrayList<String> list){
			this.list = list;
		}

		@Override
		public void run() {
			String dest = application.getGamePath()+"/";
			try {
				byte[] buffer = new byte[2048];
				int size = list.size();
				int now = 0;
				// State 1 is set before the loop and 0 after it, bracketing the download phase.
				ResUpdateView.setState(1);
				for(String path : list){
					if(!stop){
						break;
					}
					try{
						// Canonical paths resolve ".." and links, so an entry such as "../x" that
						// lands outside the game directory is skipped.
						if(!isInside(new File(dest), new File(dest+path))){
							System.out.println("skip file : "+path);
							continue;
						}
						String url = application.getString("DOWN_FILES_URL",img,path);
					
						System.out.println("download file : "+url);
						// Keeps the leading "/" of the last path segment, for display only.
						String fileName = url.substring(url.lastIndexOf("/"));
						ResUpdateView.noticString = I18n.c("check_file_download_file", fileName, now+1, size);
						
						HttpGet getMethod = new HttpGet(url);
						HttpClient httpClient = new DefaultHttpClient();
						HttpResponse response = httpClient.execute(getMethod);
						int statusCode = response.getStatusLine().getStatusCode();
						
						// Only a 200 writes a file; other statuses are skipped silently, and now
						// is not advanced.
						if(statusCode == 200){
							InputStream is = response.getEntity().getContent();
							File f = new File(dest+path);
							if(f.exists())
							{
								f.delete();
							}
							if(!f.getParentFile().exists())
							{
								f.getParentFile().mkdirs();
							}
							f.createNewFile();
							FileOutputStream fos = new FileOutputStream(f);
							
							int byteReaded;
							do {
			                    try {
			                        byteReaded = is.read(buffer);
			                    } catch (IOException e) {
			                        fos.close();
			                        f.delete();
			                        throw new NetworkErrorException(e);
			                    }

			                    if (byteReaded > 0){
			                        fos.write(buffer, 0, byteReaded);
			                    }
			                    fos.flush();
			                } while (byteReaded != -1);
							fos.close();
							System.out.println("finshed file : "+dest+path);
							now++;
							// The bar fills to at most 50: with 6 files, after 3 it shows 3*50/6 =
							// 25. size is never zero because handle() only starts this for a
							// non-empty list.
							ResUpdateView.setLoadBar(now*50/size);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
				ResUpdateView.setState(0);
			}catch (Exception e){
				e.printStackTrace();
			}
			// Sent even after errors or an early stop, so the flow always moves on to the game.
			handler.sendEmptyMessage(SL_GAME);
		}
		
		/**
		 * 判断文件是否存在
		 */
		public boolean checkExists(String file){
			// Unlike GetFileList.checkExists, there is no fallback to other texture suffixes here.
			File f = new File(file);
			return f.isDirectory() || f.exists();
		}
		
		private boolean isInside(File base, File f) throws IOException {
			String basePath = base.getCanonicalPath();
			String filePath = f.getCanonicalPath();
			// Appending the separator stops a sibling such as "/game2" from matching the base
			// "/game".
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		}
	}


	/**
	 * Returns true when s ends with any entry of suffixes; an empty array gives false.
	 */
	static public boolean indexOfArray(String[] suffixes, String s) {
		boolean found = false;
		for(String suffix : suffixes) {
			if(s.endsWith(suffix)) {
				found = true;
				break;
			}
		}
		return found;
	}
}
