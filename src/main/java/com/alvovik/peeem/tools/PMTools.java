/*
 * Static utilities shared across the app, grouped by concern. The wire-format helpers turn numbers
 * and byte lengths into fixed-width, zero-padded decimal or hex text. The icon helpers keep a
 * lock-guarded memory cache, on-disk copies and a download queue on a two-thread pool, and show
 * finished icons on the main thread. The media helpers fetch and POST over HttpURLConnection and
 * move files into the chat folders, and toasts from any thread are posted to the main looper.
 */
package com.alvovik.peeem.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Patterns;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.global.Messages;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.util.Util;

/**
 * Static helpers: wire-format text, toasts, connection, bitmaps, contact icons, media files and
 * uploads.
 */
public class PMTools {

	final static String TAG = "PMTools";

	// Contact icons: GET ICON_URL + <pmid hex> + ".jpg" (the avatar the server keeps from STI).
	static final String ICON_URL = "http://upload.media-host.example/icons/";
	// Tells the upload server a fetched media can go: GET DELETE_URL?type=<2|4|6>&md5=<md5>.
	static final String DELETE_URL = "http://upload.chatapp.example/delete-media.php";

	public static Random rand = new Random();

	/** Base folder of the app's files on external storage, ending in "/". */
	public static String rootPath = Environment.getExternalStorageDirectory() + "/PeeeM/";

	// ---------------------------------------------------------------- wire format

	private static String pad(String s, int width, char c) {
		// Left-pads s with c up to width; a longer s is returned whole, not cut. Example:
		// pad("1f", 8, '0') gives "0000001f".
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < width; i++)
			sb.append(c);
		return sb.append(s).toString();
	}

	private static int byteLength(String s) {
		try {
			// The UTF-8 byte count is what goes on the wire: "é" counts 2. The catch covers
			// UnsupportedEncodingException, which is an IOException, and falls back to the char
			// count.
			return s.getBytes("UTF-8").length;
		} catch (IOException e) {
			return s.length();
		}
	}

	/** 8 hex digits, lower case. */
	public static String toHexString(long value) {
		// A negative value, or one above 0xffffffff, comes out with more than 8 digits, since pad
		// does not cut.
		return hexString(value, 8);
	}

	public static String hexString(long value, int width) {
		// Example: hexString(255, 4) gives "00ff".
		return pad(Long.toHexString(value), width, '0');
	}

	/** Byte length of s (UTF-8, as sent) in width decimal digits. */
	public static String getLength(String s, int width) {
		// Example: "aé" with width 4 gives "0003".
		return intToFormatString(byteLength(s), width);
	}

	public static String getLength(byte[] b, int width) {
		return intToFormatString(b.length, width);
	}

	/** n itself in width decimal digits. */
	public static String getLength(int n, int width) {
		return intToFormatString(n, width);
	}

	public static String intToFormatString(long n, int width) {
		// Example: intToFormatString(42, 5) gives "00042".
		return pad(String.valueOf(n), width, '0');
	}

	public static String getLengthInHex(String s, int width) {
		// Byte length in hex: a 300-byte string with width 4 gives "012c".
		return hexString(byteLength(s), width);
	}

	public static String getPMIDSize(Long[] pmids, int width) {
		// The count of pmids, not their bytes, in decimal.
		return intToFormatString(pmids.length, width);
	}

	public static String PMIDHexString(Long[] pmids) {
		// Each pmid becomes 8 hex digits, concatenated with no separator: {1, 255} gives
		// "00000001000000ff". An empty array gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (Long pmid : pmids)
			sb.append(toHexString(pmid));
		return sb.toString();
	}

	// ---------------------------------------------------------------- messages to the user

	private static void onMainThread(Runnable r) {
		// Runs r at once when already on the main thread, else posts it to the main looper; toasts
		// and view updates need the main thread.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	public static void showToastMessage(final Context context, final String message) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToastMessage(Context context, int resId) {
		showToastMessage(context, context.getString(resId));
	}

	/** The string with arg formatted in; a string without a placeholder gets "arg: " in front. */
	public static void showToastMessage(Context context, int resId, String arg) {
		String text = context.getString(resId, arg);
		// With arg "x1", a string "Sent to %1$s" gives "Sent to x1", while a string "Done" ignores
		// the extra argument and becomes "x1: Done". A null arg adds no prefix.
		if (arg != null && !text.contains(arg))
			text = arg + ": " + text;
		showToastMessage(context, text);
	}

	public static String format(int resId, String a, String b) {
		// Formats with the application context, so it works without an activity.
		return PeeeM.getAppContext().getString(resId, a, b);
	}

	public static void Alert(Context context, String message) {
		// Needs an activity context: a dialog cannot be shown from the application context.
		new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	// ---------------------------------------------------------------- system

	/** quiet false: tells the user when there is no connection. */
	public static boolean IsConnectionAvailable(Context context, boolean quiet) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both count as disconnected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected && !quiet)
			showToastMessage(context, Messages.noInternetConnection);
		return connected;
	}

	public static boolean isPeeeMServiceRunning() {
		ActivityManager am = (ActivityManager) PeeeM.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Matches by class name among the services the system reports as running;
		// Integer.MAX_VALUE asks for all of them.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo s : services) {
				if (PeeeMService.class.getName().equals(s.service.getClassName()))
					return true;
			}
		}
		return false;
	}

	public static boolean isEmailValid(String email) {
		// Null is invalid rather than an error.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Exactly 8 hex digits in either case, nothing else: "0000ABcd" matches, while "abc" and
	 * "0x12345678" do not.
	 */
	private static final Pattern HEX8 = Pattern.compile("[0-9A-Fa-f]{8}");

	public static boolean isValid8HexDigit(String s) {
		return s != null && HEX8.matcher(s).matches();
	}

	/** First non-loopback IPv4 address of the device, else the loopback one (a device with no network), or null. */
	public static String getLocalIpAddress() {
		try {
			// Interfaces and addresses are taken in the order the system lists them, so with
			// several networks the first IPv4 address found wins. Any exception is logged and
			// gives null.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (!a.isLoopbackAddress() && a instanceof Inet4Address)
						return a.getHostAddress();
				}
			}
			return InetAddress.getLoopbackAddress().getHostAddress();
		} catch (Exception e) {
			PMLog.e(TAG, "getLocalIpAddress", e);
		}
		return null;
	}

	/** Display size. */
	public static Point bounds() {
		WindowManager wm = (WindowManager) PeeeM.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Point p = new Point();
		wm.getDefaultDisplay().getSize(p);
		return p;
	}

	public static int dpToPixel(Context context, int dp) {
		// Rounded to the nearest pixel: 12 dp at density 1.5 gives 18 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	// ---------------------------------------------------------------- presence (0 online, 1 busy, 2 offline)

	public static int getImageForMode(int status) {
		// Any status other than 0 or 1, including unknown ones, shows as offline.
		switch (status) {
		case 0:
			return R.drawable.presence_online;
		case 1:
			return R.drawable.presence_busy;
		default:
			return R.drawable.presence_offline;
		}
	}

	/** String id naming the presence. */
	public static int getMode(int status) {
		// Same mapping as getImageForMode: anything but 0 or 1 is offline.
		switch (status) {
		case 0:
			return R.string.pm_presence_online;
		case 1:
			return R.string.pm_presence_busy;
		default:
			return R.string.pm_presence_offline;
		}
	}

	// ---------------------------------------------------------------- bitmaps (null in, null out)

	public static Bitmap decodeFile(File f) {
		return decodeFile(f, 1024, 1024);
	}

	/** Decodes f sampled down by powers of 2 while it stays at least maxWidth x maxHeight. */
	public static Bitmap decodeFile(File f, int maxWidth, int maxHeight) {
		if (f == null || !f.exists())
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		// The first decode reads only the size. The sample size then doubles while both halved
		// sides stay at or above the bound. Example: 4000 x 3000 with 1024 x 1024 gives sample 2
		// (2000 x 1500), since 4 would give 1000 x 750.
		int sample = 1;
		while (o.outWidth / (sample * 2) >= maxWidth && o.outHeight / (sample * 2) >= maxHeight)
			sample *= 2;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = sample;
		return BitmapFactory.decodeFile(f.getPath(), o2);
	}

	public static Bitmap scaleDown(Bitmap image, int maxSize, boolean filter) {
		if (image == null)
			return null;
		// Uses the ratio of the tighter side: 2000 x 1000 with maxSize 500 gives 0.25, so 500 x
		// 250. A ratio of 1 or more returns the same bitmap, not a copy.
		float ratio = Math.min((float) maxSize / image.getWidth(), (float) maxSize / image.getHeight());
		if (ratio >= 1)
			return image;
		return Bitmap.createScaledBitmap(image, Math.round(ratio * image.getWidth()),
				Math.round(ratio * image.getHeight()), filter);
	}

	public static Bitmap scaleToFill(Bitmap image, int width, int height) {
		if (image == null)
			return null;
		// Stretches to exactly width x height, ignoring the aspect ratio, with filtering on.
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	/** Centre crop to a square. */
	public static Bitmap squareImage(Bitmap image) {
		if (image == null)
			return null;
		int size = Math.min(image.getWidth(), image.getHeight());
		// Example: 300 x 200 gives the 200 x 200 square starting at x 50, y 0.
		return Bitmap.createBitmap(image, (image.getWidth() - size) / 2, (image.getHeight() - size) / 2, size, size);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		if (bitmap == null)
			return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps the bitmap's pixels
		// only where the mask is, leaving the corners transparent in the ARGB_8888 output. radius
		// is in pixels.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Writes bitmap as a JPEG under <root>/temp and returns its path. */
	public static String saveTempImage(Bitmap bitmap, Long pmid) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/PeeeM/temp");
		dir.mkdirs();
		// The file name is the pmid's 8 hex digits plus the current time in milliseconds, so saves
		// for the same pmid get different names. JPEG quality is 90; an I/O failure gives null.
		File f = new File(dir, toHexString(pmid) + "_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return f.getPath();
		} catch (IOException e) {
			PMLog.e(TAG, "saveTempImage", e);
			return null;
		}
	}

	public static void deleteTempImageDirectory(File dir) {
		Util.DeleteRecursive(dir);
	}

	// ---------------------------------------------------------------- contact icons

	private static final Object iconLock = new Object();
	/**
	 * Holds 64 icons: no sizeOf is given, so each entry counts as one whatever its bitmap size.
	 */
	private static final LruCache<Long, Bitmap> icons = new LruCache<Long, Bitmap>(64);
	// pmids fetched (or being fetched) in this run, and the notifications to post for those in flight
	private static final HashSet<Long> iconsTried = new HashSet<Long>();
	private static final HashMap<Long, ArrayList<String>> iconsInFlight = new HashMap<Long, ArrayList<String>>();
	// the pmid last asked for each view: a finished download shows there if it still matches
	private static final WeakHashMap<ImageView, Long> iconViews = new WeakHashMap<ImageView, Long>();
	/**
	 * Two threads shared by icon downloads, profile pictures and media delete requests; further
	 * tasks wait their turn.
	 */
	private static final ExecutorService worker = Executors.newFixedThreadPool(2);

	private static File iconFile(Long pmid) {
		File dir = new File(PeeeM.getAppContext().getFilesDir(), "icons");
		dir.mkdirs();
		// Icons live in the app's private files under icons/, named by the pmid's 8 hex digits
		// with no extension.
		return new File(dir, toHexString(pmid));
	}

	/**
	 * The contact's icon, or null. When there is none yet it is downloaded once; when that ends,
	 * notificationName (if any) is posted on the main thread with the pmid.
	 */
	public static Bitmap getIconForPMiD(Long pmid, String notificationName, ImageView view) {
		if (pmid == null)
			return null;
		boolean download;
		synchronized (iconLock) {
			// Recording the view here lets a later download show in it; rebinding the view to
			// another pmid overwrites the entry.
			if (view != null)
				iconViews.put(view, pmid);
			// Memory is checked first, then the file; a decoded file goes back into memory.
			Bitmap b = icons.get(pmid);
			File f = iconFile(pmid);
			if (b == null && f.exists()) {
				b = BitmapFactory.decodeFile(f.getPath());
				if (b != null)
					icons.put(pmid, b);
			}
			if (b != null)
				return b;
			// A pmid is fetched once per run: after a failed try the icon is not asked for again
			// until deleteUserProfielPic clears it. While a download runs, the call still goes
			// through so notificationName joins that download's list.
			download = !iconsTried.contains(pmid) || iconsInFlight.containsKey(pmid);
		}
		if (download)
			downloadIconForPmid(pmid, notificationName);
		return null;
	}

	public static void downloadIconForPmid(final Long pmid, String notificationName) {
		synchronized (iconLock) {
			iconsTried.add(pmid);
			// The first caller for a pmid starts the download; later callers only add their
			// notification name, without duplicates, to the running one.
			ArrayList<String> names = iconsInFlight.get(pmid);
			boolean running = names != null;
			if (!running) {
				names = new ArrayList<String>();
				iconsInFlight.put(pmid, names);
			}
			if (notificationName != null && !names.contains(notificationName))
				names.add(notificationName);
			if (running)
				return;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap b = null;
				try {
					// Any I/O failure, including a non-200 reply, leaves b null; the in-flight
					// entry is still removed and the notifications are still posted.
					b = storeIcon(pmid, httpGet(ICON_URL + toHexString(pmid) + ".jpg"));
				} catch (IOException e) {
					PMLog.d(TAG, "No icon for " + toHexString(pmid) + ": " + e.getMessage());
				}
				ArrayList<String> names;
				synchronized (iconLock) {
					// Removing the entry under the lock ends the in-flight state, so a call made
					// after this point starts no new download.
					names = iconsInFlight.remove(pmid);
				}
				iconDownloadEnded(pmid, b, names);
			}
		});
	}

	/** Saves and caches data as pmid's icon; null if data is no image. */
	private static Bitmap storeIcon(Long pmid, byte[] data) throws IOException {
		// Data that does not decode as an image is neither written nor cached.
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (b == null)
			return null;
		FileOutputStream out = new FileOutputStream(iconFile(pmid));
		// The raw downloaded bytes are written, not a re-encoded bitmap.
		out.write(data);
		out.close();
		synchronized (iconLock) {
			icons.put(pmid, b);
		}
		return b;
	}

	/** On the main thread: shows icon in the views still waiting for pmid, then posts names. */
	private static void iconDownloadEnded(final Long pmid, final Bitmap icon, final List<String> names) {
		final ArrayList<ImageView> views = new ArrayList<ImageView>();
		synchronized (iconLock) {
			// Views are collected under the lock and only when there is an icon; a failed download
			// touches no view but still posts the notifications.
			if (icon != null) {
				for (Map.Entry<ImageView, Long> e : iconViews.entrySet()) {
					if (pmid.equals(e.getValue()))
						views.add(e.getKey());
				}
			}
		}
		onMainThread(new Runnable() {
			@Override
			public void run() {
				for (ImageView v : views) {
					synchronized (iconLock) {
						// Checked again on the main thread: a view rebound to another pmid since
						// the download began is skipped.
						if (!pmid.equals(iconViews.get(v)))
							continue;
					}
					// Shown with 10 px rounded corners; the cached bitmap itself stays square.
					v.setImageBitmap(getRoundedCornerBitmap(icon, 10));
				}
				if (names != null) {
					for (String name : names)
						PMNotification.getInstance().postNotification(name, pmid);
				}
			}
		});
	}

	/** Drops the cached icon (the contact changed it). */
	public static void deleteUserProfielPic(Long pmid) {
		synchronized (iconLock) {
			// Also removes the pmid from iconsTried, so the next getIconForPMiD downloads the new
			// icon.
			icons.remove(pmid);
			iconsTried.remove(pmid);
			iconFile(pmid).delete();
		}
	}

	/** Own icon, just sent with STI. */
	public static void setMyIcon(byte[] image) {
		try {
			// Stored like a downloaded icon; bytes that are not an image are ignored.
			storeIcon(PMMyself.getInstance().getPmid(), image);
		} catch (IOException e) {
			PMLog.e(TAG, "setMyIcon", e);
		}
	}

	/**
	 * Fetches the Facebook or Google+ picture of socialId, stores it as pmid's icon, sends it with
	 * STI when pmid is the user's own, then posts notificationName.
	 */
	public static void downloadProfilePic(final String socialId, final Long pmid, final String notificationName,
			final boolean isFacebook) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap icon = null;
				try {
					// The id is URL-encoded before it goes into the path.
					String id = URLEncoder.encode(socialId, "UTF-8");
					String url = isFacebook ? "https://graph.facebook.com/" + id + "/picture?type=large"
							: "https://plus.google.com/s2/photos/profile/" + id + "?sz=200";
					byte[] data = httpGet(url);
					// Centre-cropped to a square and stretched to 200 x 200. squareImage and
					// scaleToFill pass null through, so undecodable data skips storing.
					Bitmap b = scaleToFill(squareImage(BitmapFactory.decodeByteArray(data, 0, data.length)), 200, 200);
					if (b != null) {
						ByteArrayOutputStream png = new ByteArrayOutputStream();
						// Re-encoded as PNG, where the quality value has no effect. The same bytes
						// are cached, saved and, for the user's own pmid, sent with STI.
						b.compress(Bitmap.CompressFormat.PNG, 90, png);
						icon = storeIcon(pmid, png.toByteArray());
						if (pmid.equals(PMMyself.getInstance().getPmid()))
							PMOutProtocol.STI(png.toByteArray());
					}
				} catch (Exception e) {
					PMLog.e(TAG, "downloadProfilePic", e);
				}
				// The notification is posted whether or not the picture arrived.
				List<String> names = new ArrayList<String>();
				if (notificationName != null)
					names.add(notificationName);
				iconDownloadEnded(pmid, icon, names);
			}
		});
	}

	// ---------------------------------------------------------------- media

	private static byte[] httpGet(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		try {
			// Only 200 counts as success; any other code, other 2xx codes included, throws.
			// Connecting times out after 15 s and reading after 30 s.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(con.getInputStream(), out);
			return out.toByteArray();
		} finally {
			con.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		// Closes the input only; callers close the output.
		in.close();
	}

	private static boolean copyFile(File src, File dst) {
		try {
			FileOutputStream out = new FileOutputStream(dst);
			copy(new FileInputStream(src), out);
			out.close();
			return true;
		} catch (IOException e) {
			PMLog.e(TAG, "copy " + src + " -> " + dst, e);
			return false;
		}
	}

	private static boolean moveFile(File src, File dst) {
		// Renaming is tried first, which is immediate on one filesystem. Otherwise the file is
		// copied and the source deleted, and the source is kept if the copy fails.
		if (src.renameTo(dst))
			return true;
		return copyFile(src, dst) && src.delete();
	}

	/**
	 * Multipart POST: a pair whose value names a file sends that file under the pair's name, any
	 * other pair a text field. Returns the server's reply (the md5 of the stored media).
	 */
	public static String upload(String url, List<NameValuePair> params) throws IOException {
		// The boundary comes from the clock in hex, so it differs per call.
		String boundary = "PeeeM" + Long.toHexString(System.nanoTime());
		List<byte[]> heads = new ArrayList<byte[]>();
		List<File> files = new ArrayList<File>();
		long length = 0;
		for (NameValuePair p : params) {
			File f = p.getValue() == null ? null : new File(p.getValue());
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getName() + "\"";
			if (f != null && f.isFile()) {
				head += "; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
				length += f.length();
			} else {
				// A null value is sent as an empty text field.
				head += "\r\n\r\n" + (p.getValue() == null ? "" : p.getValue());
				f = null;
			}
			byte[] h = head.getBytes("UTF-8");
			heads.add(h);
			files.add(f);
			// Each part is its head, then the file bytes if any, then CRLF: the + 2 counts that
			// CRLF. The total must equal the bytes written, since fixed-length streaming mode
			// sends that length before the body.
			length += h.length + 2;
		}
		byte[] end = ("--" + boundary + "--\r\n").getBytes("UTF-8");
		length += end.length;

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(60000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		con.setFixedLengthStreamingMode((int) length);
		try {
			OutputStream out = con.getOutputStream();
			for (int i = 0; i < heads.size(); i++) {
				out.write(heads.get(i));
				if (files.get(i) != null)
					copy(new FileInputStream(files.get(i)), out);
				out.write("\r\n".getBytes());
			}
			out.write(end);
			out.close();
			// Any 2xx status is accepted; the reply is read as UTF-8 and trimmed.
			if (con.getResponseCode() / 100 != 2)
				throw new IOException("Upload failed: HTTP " + con.getResponseCode());
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			copy(con.getInputStream(), reply);
			return reply.toString("UTF-8").trim();
		} finally {
			con.disconnect();
		}
	}

	/** Tells the upload server that a media (type 2 image, 4 video, 6 memo) was fetched. */
	public static void deleteMediaFromServer(final int type, final String md5) {
		// Fire and forget on the shared pool: a failure is only logged, and the caller learns
		// nothing.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					httpGet(DELETE_URL + "?type=" + type + "&md5=" + URLEncoder.encode(md5, "UTF-8"));
				} catch (IOException e) {
					PMLog.e(TAG, "deleteMediaFromServer", e);
				}
			}
		});
	}

	/** The uploaded temp image becomes the chat's image file. */
	public static void moveImageTo(Long pmid, String tmpPath, String md5) {
		if (tmpPath == null || md5 == null)
			return;
		// Nothing happens without a temp path or md5. The temp file is moved, so after a
		// successful move it no longer exists.
		moveFile(new File(tmpPath), Util.getImgFile(toHexString(pmid), md5));
	}

	/** Copies the sent video to the chat's video file (the original stays). */
	public static void moveVideoTo(Long pmid, String srcPath, String md5) {
		if (srcPath == null || md5 == null)
			return;
		// Copied, not moved, so the user's video stays where it was.
		copyFile(new File(srcPath), Util.getVdoFile(toHexString(pmid), md5));
	}

	/** The recorded vocal note becomes the chat's memo file. */
	public static Boolean moveMEOTo(Long pmid, String md5) {
		if (md5 == null)
			return false;
		File src = new File(Environment.getExternalStorageDirectory() + "/PeeeM/tempRecoring.pmv");
		// False when md5 is null, the recording file is missing or the move fails.
		return src.exists() && moveFile(src, Util.getMeoFile(toHexString(pmid), md5));
	}

	/** File path of a file:// or content:// uri (or a plain path), null if unknown. */
	public static String getPathFromURI(Uri uri) {
		if (uri == null)
			return null;
		String scheme = uri.getScheme();
		// A uri with no scheme is taken as a plain path.
		if (scheme == null || "file".equals(scheme))
			return uri.getPath();
		if (!"content".equals(scheme))
			return null;
		String path = null;
		// Asks the content provider for the DATA column; a provider without it, an empty result or
		// a null cursor gives null. A returned cursor is closed.
		Cursor c = PeeeM.getAppContext().getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (c != null) {
			int idx = c.getColumnIndex(MediaStore.MediaColumns.DATA);
			if (idx >= 0 && c.moveToFirst())
				path = c.getString(idx);
			c.close();
		}
		return path;
	}

	/** Opens the file in an app that views its type. */
	public static void openFile(String path) {
		Context context = PeeeM.getAppContext();
		File f = new File(path);
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
		String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(f), mime != null ? mime : "*/*");
		// NEW_TASK is required because the start comes from the application context, not an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no app for the type, the error is logged and nothing is shown to the user.
			PMLog.e(TAG, "No viewer for " + path, e);
		}
	}

	public static void updateGallery(String path) {
		// Asks the media scanner to index the file so gallery apps list it; no callback is given.
		MediaScannerConnection.scanFile(PeeeM.getAppContext(), new String[] { path }, null, null);
	}
}
