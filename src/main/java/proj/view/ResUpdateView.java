/*
 * Draws a full-screen resource-update view on a SurfaceView: first a scaled logo image, then a
 * background with a centred notice and, once in the run state, a progress bar and download text.
 * The constructor records the screen size and loads the scaled images into static fields.
 * surfaceCreated builds an off-screen RGB_565 bitmap and Graphics, starts the render thread and
 * lays out the bar. That thread calls logic and forcePaint about every 20 ms under lock until
 * surfaceDestroyed clears conti and drops the images. Static setters let other code change the
 * state, the progress and the texts being drawn.
 */
package proj.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.elmebex.bc.taptap.R;

import proj.debug.Logger;
import proj.net.DownloadEntity;
import proj.util.Font;
import proj.util.Graphics;
import proj.util.GraphicsAndroid2D;
import proj.util.Image;
import proj.util.Util;

/**
 * Most state is static, so the static setters can change what the running instance draws without
 * holding a reference to it.
 */
public class ResUpdateView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	public static Context context = null;
	public static Activity activity = null;
	public static int screenHeight = 0;
	public static int screenWidth = 0;
	public static final int STATE_READY = 0; // 准备状态
	public static final int STATE_RUN = 1; // 加载状态

	/**
	 * Recomputed in loadImage as screenHeight * 0.8 / 640; a 1280-pixel-high screen gives 1.6.
	 */
	private static float SCALE = 0.8F;
	private static final int BAR_SHIRFT = 0;
	/**
	 * Set in initBar to the bar image width minus the scaled shift; with a shift of 0 it equals
	 * the bar width.
	 */
	private static int VIRTUAL_BAR_LENGTH = 0;

	private static int pos_BarBgX = 0;
	private static int pos_BarBgY = 0;
	private static int pos_BarX = 0;
	private static int pos_BarY = 0;
	private static int pos_BarH = 0; // 加载条的高
	private static int pos_BarW = 0; // 加载条的宽

	// 转轮坐标和大小
	private static int pos_GearX = 0;
	private static int pos_GearY = 0;
	private static int pos_GearH = 0; // 转轮的高

	// 加载百分比
	private static int pos_NumX = 0;
	private static int pos_NumY = 0;
	private static int pos_NumW = 0;
	private static int pos_NumH = 0;

	private static int state = STATE_READY;

	public static int getState() {
		return state;
	}

	public static void setState(int s) {
		state = s;
	}

	public static SurfaceHolder holder = null;

	public static Graphics grap = null;
	public static Bitmap bitmap = null;
	public static int f_count;
	public static boolean conti = true;

	public static Image loading_bar_img = null;
	public static Image loading_point_img = null;
	public static Image loading_bg_image = null;
	public static String noticString = "";
	public static String updateBarString = "";
	public static int loadBarCount = 0;
	static int round_count = 0;
	/**
	 * Guards loadImage against reloading, and run paints nothing while it is false.
	 */
	private static boolean inited = false;
	private static boolean m_bEnd = false;
	static int barbreak = 10;
	
	private Logger logger = null;
	/**
	 * Zero-length array used only as the monitor shared by run, start and surfaceDestroyed.
	 */
	private byte[] lock;

	public ResUpdateView(Context c, Logger logger) {
		super(c);
		// The Context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) c;
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		ResUpdateView.screenWidth = display.getWidth();
		ResUpdateView.screenHeight = display.getHeight();
		lock = new byte[0];
		
		context = c;
		this.logger = logger;
		holder = getHolder();
		holder.addCallback(this);
		
		// Called again in surfaceCreated, where it reloads only if resetImage cleared inited after
		// a destroyed surface.
		loadImage();
	}

	private void loadImage() {
		if (!inited) {
			SCALE = screenHeight * 0.8F / 640;
			m_iFontSize = (int) (FONT_SIZE * SCALE);
			pos_GearH = 64;
			round_count = 0;

			loading_bar_img = Image.createImage("/UpdateRes/downing/loading_bar.png");
			loading_bar_img = loading_bar_img.scaledInstance((int) (loading_bar_img.getWidth() * SCALE), (int) (loading_bar_img
					.getHeight() * SCALE));
			loading_point_img = Image.createImage("/UpdateRes/downing/loading_point.png");
			loading_point_img = loading_point_img.scaledInstance((int) (loading_point_img.getWidth() * SCALE),
					(int) (loading_point_img.getHeight() * SCALE));
			// The bar height comes from the scaled point image, so initBar can centre the fill
			// inside the bar frame.
			pos_BarH = loading_point_img.getHeight();
			pos_BarW = loading_point_img.getWidth();
			loading_bg_image = Image.createImage(context.getString(R.string.app_update_bg));
			loading_bg_image = loading_bg_image.scaledInstance(screenWidth, screenHeight);
			m_imgLogo = Image.createImage("/UpdateRes/downing/CopLogo_W.jpg");
			m_imgLogo = m_imgLogo.scaledInstance(screenWidth, screenHeight);

			inited = true;
		}

	}

	private void resetImage() {
		inited = false;
		round_count = 0;
		loading_bar_img = null;
		loading_point_img = null;
		loading_bg_image = null;
		m_imgLogo = null;
	}

	/**
	 * 压缩图片
	 */
	public Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		// Scales each axis separately, so a 100x50 bitmap zoomed to 200x200 uses factors 2 and 4
		// and is distorted.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = (float) w / width;
		float scaleHeight = (float) h / height;
		matrix.postScale(scaleWidht, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * Reads loading_bar_img, so loadImage must run first. For a 720x1280 screen and a 400x20 bar
	 * image, the bar sits at x=160 and y=1152-10=1142, centred on 90% of the height.
	 */
	private void initBar() {
		int width = loading_bar_img.getWidth();
		int height = loading_bar_img.getHeight();

		// Slider
		pos_BarBgX = (screenWidth - width) / 2;
		pos_BarBgY = (int) (0.9 * screenHeight - height / 2);

		pos_BarX = (int) (pos_BarBgX + (SCALE * BAR_SHIRFT));
		pos_BarY = pos_BarBgY + (height - pos_BarH) / 2;

		// Gear
		pos_GearX = pos_BarBgX + width;
		// Puts the gear just right of the bar, bottom-aligned with it.
		pos_GearY = pos_BarBgY + height - pos_GearH;

		// 加载数字
		pos_NumX = pos_BarBgX - 120;

		pos_NumY = pos_BarY;
		VIRTUAL_BAR_LENGTH = width - (int) (SCALE * BAR_SHIRFT);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

	}

	/**
	 * grap is created before start so the thread never paints without it; until loadImage sets
	 * inited, the loop skips painting.
	 */
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
		grap = new GraphicsAndroid2D(bitmap);
		start();
		grap.setFont(Font.getDefaultFont());
		logger.debug("ResUpdateView" + screenWidth + ":" + this.getWidth() + ":" + this.getHeight());
		loadImage();
		initBar();

	}

	/**
	 * Holding the lock means no frame can be painting while the images are set to null; run sees
	 * conti false on its next pass and ends.
	 */
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		synchronized (lock) {
			conti = false;
			resetImage();
		}
	}

	/**
	 * Binds the off-screen Graphics to the locked canvas, draws, then posts; a null canvas skips
	 * the frame.
	 */
	public final void forcePaint() {
		if (holder != null) {
			Canvas c = holder.lockCanvas();
			if (c != null) {
				grap.update(c);
				print(grap);
				holder.unlockCanvasAndPost(c);
			}
		}
	}

	/**
	 * The logo phase ends only when the state is STATE_RUN and the logo timer has expired, so in
	 * STATE_READY the logo stays on screen indefinitely.
	 */
	private void print(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clearScreen(0, 0, screenWidth, screenHeight);
		if (m_bShowLogo) {
			printLogo(g);
			if (state == STATE_RUN && m_bEnd) {
				m_bShowLogo = false;
			}
		} else {
			// the background first: drawn after the notice, it covered the text
			printBgImg(g);
			printNotic(g);
			if (state == STATE_RUN) {
				printBar(g);
				printNum(g);
				printLoadingString(g);
			}
		}
	}

	private void printNotic(Graphics g) {
		if (noticString != null && !"".equals(noticString)) {
			g.setFont(m_iFontSize);
			int iX = screenWidth / 2;
			int iY = screenHeight / 2;
			// The black shadow is offset 2 pixels right and 2 up and drawn first, so the white
			// text stays on top.
			if (m_bNeedShadow) {
				g.setColor(0, 0, 0, 255);
				g.drawString(noticString, iX + 2, iY - 2, 1);
			}
			g.setColor(255, 255, 255, 255);
			g.drawString(noticString, iX, iY, 1);
		}
	}

	private void printLoadingString(Graphics g) {
		if (updateBarString != null && !"".equals(updateBarString)) {
			g.setFont(m_iFontSize);
			int iX = screenWidth / 2;
			// The text baseline sits 10 pixels above the bottom edge.
			int iY = screenHeight - 10;
			if (m_bNeedShadow) {
				g.setColor(0, 0, 0, 255);
				g.drawString(updateBarString, iX + 2, iY - 2, 1);
			}
			g.setColor(255, 255, 255, 255);
			g.drawString(updateBarString, iX, iY, 1);
		}
	}
	
	public static void updateLoading(DownloadEntity entity) {
		updateBarString = activity.getString(R.string.progress_dialog_content_download, entity.getDownloadedSizeString(),
				entity.getFullSizeString(), entity.getDownloadSpeedString());
		// Stores half the integer percentage: 30 of 120 bytes gives 25%, and 25 / 2 gives 12.
		loadBarCount = (int) (entity.getDownloadedSize() * 100L / entity.getFullSize()) / 2;
	}

	private void printNum(Graphics g) {
	}

	private void printBar(Graphics g) {
		g.drawImage(loading_bar_img, pos_BarBgX, pos_BarBgY);

		// loadBarCount holds half of the percentage
		int iLong = (int) (VIRTUAL_BAR_LENGTH * (loadBarCount * 2 / 100.0f));

		g.drawImage(loading_point_img, pos_BarX, pos_BarY, iLong, pos_BarH);
	}

	private void printBgImg(Graphics g) {
		g.drawImage(loading_bg_image, 0, 0);
	}

	private Image m_imgLogo = null;
	/**
	 * All three times are fixed when the view is constructed; logic compares only against the hide
	 * time, 3 seconds later.
	 */
	private long m_logoShowTime = System.currentTimeMillis() + 2000;
	private long m_logoHideTime = System.currentTimeMillis() + 3000;
	private long m_downShowTime = System.currentTimeMillis() + 3500;
	private boolean m_bShowLogo = true;
	private boolean m_bNeedUpgrade = false;
	/**
	 * Base size for a 640-pixel-high screen, scaled by SCALE in loadImage.
	 */
	private static final int FONT_SIZE = 24;
	private int m_iFontSize = FONT_SIZE;
	private boolean m_bNeedShadow = false;

	private void printLogo(Graphics g) {
		g.drawImage(m_imgLogo, 0, 0);
	}

	/**
	 * Sets m_bEnd once, so isEnd reports that the logo's minimum display time has passed.
	 */
	private void logic() {
		long timeNow = System.currentTimeMillis();
		// also past m_downShowTime: a surface created after it must still end the logo
		if (timeNow > m_logoHideTime) {
			if (!m_bEnd) {
				m_bEnd = true;
			}
		}
	}

	/**
	 * The image is a strip of digit glyphs, each charWidth wide, indexed by digit value (character
	 * code minus 48). A single digit is drawn one width right of x. Longer numbers go left to
	 * right from x, so for 47 the '4' glyph is drawn at x and the '7' at x + charWidth.
	 */
	public static void drawNum(Graphics g, Image image, int num, int x, int y, int style) {
		if (num < 0)
			return;
		short charRow = 0;
		short charCor = 0;
		byte charWidth = (byte) pos_NumW;
		byte charHieght = (byte) pos_NumH;

		g.save();

		if (num < 10 && num >= 0) {
			g.drawRegionImage(g, image, x + charWidth, y, charCor + num * charWidth, charRow, charWidth, charHieght, 0);

		} else {
			int abs = Math.abs(num);
			StringBuffer sb = new StringBuffer();
			sb.append(abs);

			for (int i = 0; i < sb.length(); i++) {
				g.drawRegionImage(g, image, x, y, charCor + (sb.charAt(i) - 48) * charWidth, charRow, charWidth, charHieght, 0);
				x += charWidth;
			}

		}

	}

	/**
	 * Loops until conti is false; each frame runs logic then paints under lock and sleeps outside
	 * it, so surfaceDestroyed can get the lock between frames.
	 */
	public void run() {
		while (true) {
			synchronized (lock) {
				if (conti) {
					try {
						f_count++;
						if (!inited) {
							continue;
						}
						logic();
						forcePaint();
					} catch (Exception e) {
						logger.warn(Util.expandException(e));
					}
				} else {
					break ;
				}
			}
			try {
				Thread.sleep(20);
			} catch (Exception e) {
				logger.warn(Util.expandException(e));
			}
		}
	}

	private final void start() {
		synchronized (lock) {
			Thread gameThread = new Thread(this);
			// conti is set before the thread starts, so its first check finds the loop enabled.
			conti = true;
			gameThread.start();
		}
	}

	public static void incLoadBar() {

		// Each step adds 2% of the bar, because the count holds half the percentage.
		loadBarCount++;
	}

	/**
	 * Takes the same half-percent unit: 50 draws a full bar.
	 */
	public static void setLoadBar(int value) {
		loadBarCount = value;

	}

	public static boolean isEnd() {
		return m_bEnd;
	}
}
