/*
 * Groups small helpers: an extension-to-MIME table filled by each constructor, an MD5 hex digest,
 * and lookup of the first non-loopback network address. It also saves a list's last refresh time
 * to preferences and builds a JSON snapshot of telephony identifiers. saveRefreshTime and
 * getDeviceInfo read context, so they need an instance made with the Context constructor. The
 * no-argument constructor leaves context null.
 */
package com.tordavan.blog.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.tordavan.blog.util.MessageUtil;
import com.tordavan.blog.view.XListView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {

	private final LinkedHashMap mimeTypes;
	/**
	 * Set only by the Context constructor and null otherwise.
	 */
	private Context context;

	/**
	 * Fills the MIME table but leaves context unset.
	 */
	public AppUtils() {

		mimeTypes = new LinkedHashMap();

		mimeTypes.put(".png", "image/*");
		mimeTypes.put(".gif", "image/*");
		mimeTypes.put(".jpg", "image/*");
		mimeTypes.put(".jpeg", "image/*");
		mimeTypes.put(".bmp", "image/*");

		mimeTypes.put(".mp3", "audio/*");
		mimeTypes.put(".wav", "audio/*");
		mimeTypes.put(".ogg", "audio/*");
		mimeTypes.put(".midi", "audio/*");

		mimeTypes.put(".mp4", "video/*");
		mimeTypes.put(".rmvb", "video/*");
		mimeTypes.put(".avi", "video/*");
		mimeTypes.put(".flv", "video/*");

		mimeTypes.put(".ppt", "application/vnd.ms-powerpoint");
		mimeTypes.put(".pptx", "application/vnd.ms-powerpoint");

		mimeTypes.put(".xls", "application/vnd.ms-excel");
		mimeTypes.put(".xlsx", "application/vnd.ms-excel");
	
		mimeTypes.put(".doc", "application/msword");
		mimeTypes.put(".docx", "application/msword");

		mimeTypes.put(".txt", "text/plain");
		mimeTypes.put(".java", "text/plain");
		mimeTypes.put(".c", "text/plain");
		mimeTypes.put(".cpp", "text/plain");
		mimeTypes.put(".py", "text/plain");
		mimeTypes.put(".xml", "text/plain");
		mimeTypes.put(".json", "text/plain");
		mimeTypes.put(".log", "text/plain");

		mimeTypes.put(".pdf", "application/pdf");

		mimeTypes.put(".htm", "text/html");
		mimeTypes.put(".html", "text/html");
		mimeTypes.put(".php", "text/html");
		mimeTypes.put(".jsp", "text/html");

		mimeTypes.put(".jar", "application/vnd.android.package-archive");
		mimeTypes.put(".zip", "application/vnd.android.package-archive");
		mimeTypes.put(".rar", "application/vnd.android.package-archive");
		mimeTypes.put(".gz", "application/vnd.android.package-archive");
		mimeTypes.put(".apk", "application/vnd.android.package-archive");
		mimeTypes.put(".img", "application/vnd.android.package-archive");

	}

	/**
	 * Fills the same table as the no-argument constructor and keeps the Context. The two copies of
	 * the table are separate, so a new extension must be added to both.
	 */
	public AppUtils(Context context) {

		mimeTypes = new LinkedHashMap();

		mimeTypes.put(".png", "image/*");
		mimeTypes.put(".gif", "image/*");
		mimeTypes.put(".jpg", "image/*");
		mimeTypes.put(".jpeg", "image/*");
		mimeTypes.put(".bmp", "image/*");

		mimeTypes.put(".mp3", "audio/*");
		mimeTypes.put(".wav", "audio/*");
		mimeTypes.put(".ogg", "audio/*");
		mimeTypes.put(".midi", "audio/*");

		mimeTypes.put(".mp4", "video/*");
		mimeTypes.put(".rmvb", "video/*");
		mimeTypes.put(".avi", "video/*");
		mimeTypes.put(".flv", "video/*");

		mimeTypes.put(".ppt", "application/vnd.ms-powerpoint");
		mimeTypes.put(".pptx", "application/vnd.ms-powerpoint");

		mimeTypes.put(".xls", "application/vnd.ms-excel");
		mimeTypes.put(".xlsx", "application/vnd.ms-excel");
	
		mimeTypes.put(".doc", "application/msword");
		mimeTypes.put(".docx", "application/msword");

		mimeTypes.put(".txt", "text/plain");
		mimeTypes.put(".java", "text/plain");
		mimeTypes.put(".c", "text/plain");
		mimeTypes.put(".cpp", "text/plain");
		mimeTypes.put(".py", "text/plain");
		mimeTypes.put(".xml", "text/plain");
		mimeTypes.put(".json", "text/plain");
		mimeTypes.put(".log", "text/plain");

		mimeTypes.put(".pdf", "application/pdf");

		mimeTypes.put(".htm", "text/html");
		mimeTypes.put(".html", "text/html");
		mimeTypes.put(".php", "text/html");
		mimeTypes.put(".jsp", "text/html");

		mimeTypes.put(".jar", "application/vnd.android.package-archive");
		mimeTypes.put(".zip", "application/vnd.android.package-archive");
		mimeTypes.put(".rar", "application/vnd.android.package-archive");
		mimeTypes.put(".gz", "application/vnd.android.package-archive");
		mimeTypes.put(".apk", "application/vnd.android.package-archive");
		mimeTypes.put(".img", "application/vnd.android.package-archive");
		
		this.context = context;
	}

	/**
	 * Month, day and 24-hour time with no year or seconds. SimpleDateFormat keeps internal state,
	 * so one instance must not format from several threads at once.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"MM-dd HH:mm");

	/**
	 * Hashes the input's bytes in the platform default charset and renders the 16-byte digest as
	 * 32 hex characters, high nibble first. Null input returns null.
	 */
	static public String md5(String input) {
		if (input == null) {
			return null;
		} else {
			char hexChars[] = new char[16 * 2]; // output string
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(input.getBytes());
				byte digest[] = md.digest();
				int k = 0;
				for (int i = 0; i < 16; i++) {
					byte digestByte = digest[i];
					// The byte is sign-extended to int before the shift, so the mask keeps the
					// index in 0..15. For digest byte 0xA7, the shift gives 0x0FFFFFFA, the mask
					// leaves 10, and the next line yields 7.
					hexChars[k++] = MessageUtil.HEX_DIGITS[digestByte >>> 4 & 0xf];
					hexChars[k++] = MessageUtil.HEX_DIGITS[digestByte & 0xf];
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return new String(hexChars);
		}
	}

	/**
	 * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
	 * address, which may be IPv4 or IPv6. It returns null when every address found is loopback.
	 */
	public String getLocalIpAddress() throws SocketException {
		for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
				.hasMoreElements();) {
			NetworkInterface intf = (NetworkInterface) en.nextElement();
			for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
					.hasMoreElements();) {
				InetAddress inetAddress = (InetAddress) enumIpAddr
						.nextElement();
				if (!inetAddress.isLoopbackAddress()) {
					return inetAddress.getHostAddress().toString();
				}
			}
		}
		return null;
	}

	/**
	 * Stores the current time under mName in the private UPDATETIME preferences file, so each list
	 * keeps its own stamp. commit writes synchronously. An XListView also shows the same string as
	 * its refresh time, while other ListViews only get the stored value.
	 */
	public void saveRefreshTime(ListView mListView, String mName) {
		String currenttime = timeFormat.format(new Date());
		SharedPreferences preferences = context.getSharedPreferences(
				"UPDATETIME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(mName, currenttime);
		editor.commit();
		if (mListView instanceof XListView) {
			((XListView) mListView).setRefreshTime(currenttime);
		}
	}
	
	/**
	 * Keys are sent exactly as spelled. A null returned by TelephonyManager removes that key,
	 * because JSONObject.put drops null values. getDeviceId and getSubscriberId need the
	 * phone-state permission, otherwise they throw SecurityException.
	 */
	public JSONObject getDeviceInfo() throws JSONException
	{
		TelephonyManager telephonyManager= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);	
		JSONObject deviceInfo = new JSONObject();
		deviceInfo.put("DEVICEID", telephonyManager.getDeviceId());
		deviceInfo.put("NETWORKCOUNTRYISO", telephonyManager.getNetworkCountryIso());
		deviceInfo.put("NETWORKOPERATORNAME", telephonyManager.getNetworkOperatorName());
		deviceInfo.put("SIMCOUNITYISO", telephonyManager.getSimCountryIso());
		deviceInfo.put("SUBSCRIBERID", telephonyManager.getSubscriberId());
		return deviceInfo;
	}
}
