/*
 * Static helpers for a media player: decrypting and converting key/value maps, clearing saved
 * per-path preferences, building file URIs and MRLs, checking network state, opening the store
 * listing, hashing to MD5 hex and formatting millisecond durations. cloneBoxForAes256Key runs
 * every key and value through aesDecrypt, and jsonToBoxUsingJackson parses JSON and hands the
 * result to mapToBox. deletePlayPosition looks entries up by the md5 of the path, so whatever
 * stores positions must key them the same way. Both millisToString variants and millisToText share
 * one static StringBuilder and the two-digit DecimalFormat set up in the static block.
 */
package kr.co.belrator.lib.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import app.stream.grid.MultiValueMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayerUtils {
	private final static String TAG = "VLC/Tools";
	/**
	 * Reused by millisToString and cleared at the start of each call; toString copies the text
	 * out, so returned strings do not change when the builder is reused.
	 */
	private static StringBuilder sb = new StringBuilder();
	/**
	 * Locale.US keeps the digits ASCII whatever the device locale; the "00" pattern pads to two
	 * digits, so 5 formats as "05".
	 */
	private static DecimalFormat format = (DecimalFormat) NumberFormat
			.getInstance(Locale.US);
	static {
		format.applyPattern("00");
	}

	/**
	 * Builds a new map in which every key and every value has been AES-decrypted with the same key
	 * string. A null map gives null, and any decryption failure is thrown to the caller, so no
	 * partial map is ever returned.
	 */
	public static MultiValueMap cloneBoxForAes256Key(MultiValueMap encrypted,
			String key) throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		if (encrypted == null) {
			return null;
		}

		MultiValueMap decrypted = new MultiValueMap();

		String tk = null, tv = null;

		for (Object k : encrypted.keySet()) {
			if (encrypted.containsKey(k) == true) {
				// Values go through toString, so a non-string value is decrypted from its text
				// form.
				tv = encrypted.get(k).toString();
			} else {
				tv = "";
			}

			LogUtils.i("belrator1", k.toString() + " : " + tv.toString());

			// Keys are cast to String, so a map with non-String keys throws ClassCastException
			// here.
			tk = aesDecrypt((String) k, key);
			tv = aesDecrypt(tv, key);

			LogUtils.i("belrator2", tk + " : " + tv);

			decrypted.put(tk, tv);
		}

		return decrypted;
	}

	/**
	 * Removes the entry for a path from the "player_pref" preferences, using the md5 hex of the
	 * path as the key. Empty act_id or path returns false without touching the preferences; a null
	 * argument throws before the try. apply writes in the background, so true means the removal
	 * was queued, and any exception inside the try is swallowed and gives false.
	 */
	public static Boolean deletePlayPosition(Activity act, String act_id,
			String path) {
		if (!act_id.isEmpty() && !path.isEmpty()) {
			try {
				SharedPreferences prefs = act.getSharedPreferences(
						"player_pref", Activity.MODE_PRIVATE);
				Objects.requireNonNull(prefs);
				SharedPreferences.Editor editor = prefs.edit();
				path = PlayerUtils.md5(path);

				LogUtils.i("listall : deletePlayPosition", path);
				editor.remove(path);
				editor.apply();

				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Base64-decodes data (flag 0 is the default mode), decrypts it with AES/CBC/PKCS5Padding
	 * using the UTF-8 bytes of sk as the key and a fixed IV, and reads the plaintext as UTF-8.
	 */
	public static String aesDecrypt(String data, String sk)
			throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] seed = Base64.decode(data, 0);

		byte[] iv = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		IvParameterSpec ivspec = new IvParameterSpec(iv);
		// sk must be 16, 24 or 32 bytes in UTF-8; any other length makes cipher.init throw
		// InvalidKeyException.
		SecretKeySpec skeySpec = new SecretKeySpec(sk.getBytes("UTF-8"), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);

		// A wrong key or damaged ciphertext usually surfaces here as BadPaddingException.
		byte[] decrypted = cipher.doFinal(seed);

		return new String(decrypted, "UTF-8");
	}

	public static String base64Decode(String data)
			throws UnsupportedEncodingException {
		return new String(Base64.decode(data, 0), "UTF-8");
	}

	/**
	 * Replaces a leading /sdcard in a file uri with the external storage path
	 * 
	 * @param uri
	 * @return uri
	 */
	public static Uri convertLocalUri(Uri uri) {
		if (TextUtils.equals(uri.getScheme(), "file")) {
			String path = uri.getPath();
			// Only file URIs are touched; replace works on the whole URI string, so every
			// "/sdcard" in it is swapped, and a path such as "/sdcard2/x" also matches the prefix
			// test.
			if (path.startsWith("/sdcard"))
				uri = Uri.parse(uri.toString().replace("/sdcard",
						Environment.getExternalStorageDirectory().getPath()));
		}
		return uri;
	}

	/**
	 * Encode a mrl or file path, prefixing absolute paths with file://
	 * 
	 * @param mrl
	 *            to convert
	 * @return encoded mrl
	 */

	public static String encodeVLCMrl(String mrl) {
		/* prepend file:// scheme if not present */
		if (mrl.startsWith("/")) {
			mrl = "file://" + mrl;
		}

		/* Encode the URL but keep the allowed characters intact. */
		String decoded = Uri.decode(mrl);
		// Decoding first means already-escaped input is not escaped twice: "a%20b" decodes to "a
		// b" and encodes back to "a%20b"; characters outside the allowed list become %XX.
		return Uri.encode(decoded, ".-_~/()&!$*+,;='@:");
	}

	public static String getIpAddr(Context ctx) {
		final WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE); 
        WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
        int ipAddress = wifiInfo.getIpAddress(); 
        return String.format("%d.%d.%d.%d", 
 		(ipAddress & 0xff),
        (ipAddress >> 8 & 0xff),
        (ipAddress >> 16 & 0xff),
        (ipAddress >> 24 & 0xff)); 
	}

	public static void gotoMarket(Activity act, String app, String content) {
		LogUtils.d("gotoMarket", app);

		SharedPreferences sharedPref = act.getSharedPreferences(
				"belratorShared", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("Content", content);
		editor.commit();
		LogUtils.i("JSM", "Shared Content1: "+ sharedPref.getString("Content", null));
		
		try {
			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app)));
		} catch (ActivityNotFoundException anfe) {
			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + app)));
		}
	}

	/**
	 * 3G와 WIFI 연결상태 확인
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean is3GAndWifi(Context context) {
		// Returns true if the mobile, Wi-Fi or type 6 (ConnectivityManager.TYPE_WIMAX) network is
		// connected; a missing WiMAX entry counts as not connected.
		boolean ret = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobileNwInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNwInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		NetworkInfo wiMAXNwInfo = connManager.getNetworkInfo(6);

		boolean b_wiMAXNwInfo = false;
		if (wiMAXNwInfo != null) {
			b_wiMAXNwInfo = wiMAXNwInfo.isConnected();
		}

		// Devices without a mobile radio return null for TYPE_MOBILE, so that branch checks only
		// Wi-Fi and WiMAX.
		if (mobileNwInfo != null) {
			if (mobileNwInfo.isConnected() || wifiNwInfo.isConnected()
					|| b_wiMAXNwInfo == true) {
				ret = true;
			}
		} else {
			if (wifiNwInfo.isConnected() || b_wiMAXNwInfo == true) {
				ret = true;
			}
		}

		return ret;
	}

	public static boolean isArrayEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
	
    /**
     * The JSON must have an object at the top level to map onto Map; otherwise Jackson throws an
     * IOException subclass.
     */
    public static MultiValueMap jsonToBoxUsingJackson(String jsonString) throws IOException {
    	ObjectMapper mapper = new ObjectMapper();
    	// convert JSON string to Map
    	Map map = mapper.readValue(jsonString, Map.class);

        return mapToBox(map);
    }
    
    /**
     * Recursively turns a Map into a MultiValueMap: nested maps become boxes, and lists are copied
     * with their map elements converted. A list inside a list is copied as is, so in
     * {"a":[[{"c":2}]]} the inner map stays a plain Map. Null input gives null.
     */
    public static MultiValueMap mapToBox(Map map) {
        if (map == null) {
          return null;
        }

        MultiValueMap box = new MultiValueMap();

        Object key = null;
        Object value = null;
        for (Object obj : map.keySet())  {
            key = obj;
            value = map.get(key);
            
        	  if (value instanceof Map) {
	              value = mapToBox((Map) value);
	          } else if (value instanceof List) {
	              List array = (List) value;
	              List valueArray = new ArrayList();

	              bigLoop:
	              for (Object element : array) {
	                  if (element instanceof Map) {
	                	  valueArray.add(mapToBox((Map) element));
	                    continue bigLoop;
	                  }
	                  valueArray.add(element);
	              }

	              value = valueArray;
	          }

	          box.put(key, value);
          }
	      
        return box;
  }
    
    /**
     * md5 digest algorithm
     * 
     * @param msg
     *            메시지
     * @return 16진수로 표시된 문자열
     */
    public static String md5(String msg) {
        // Stays empty if the MD5 algorithm is unavailable, so callers get "" rather than an
        // exception.
        String retVal = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(msg.getBytes());
            byte[] m = md.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < m.length; i++) {
                // Adding 0x100 and dropping the first character keeps leading zeros: byte 0x0a
                // gives 266, which is "10a" in hex, and that becomes "0a", so the digest is always
                // 32 hex characters.
                hexString.append(Integer.toString((m[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }

            retVal = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return retVal;
    }

	/**
	 * 밀리초 값을 시/분/초 문자열로 변환합니다.
	 * @param millis
	 * @return 변환문자열
	 */
	public static String millisToString(long millis) {
		// Colon form; forceHours only affects the text form.
		return millisToString(millis, false, true);
	}

	/**
	 * 밀리초 값을 시/분/초 문자열로 변환합니다.
	 * @param millis
	 * @param text
	 * @param forceHours
	 * @return 변환문자열
	 */
	public static String millisToString(long millis, boolean text, boolean forceHours) {
		// The sign is written separately and the value is cut to whole seconds, so -1999 ms
		// becomes "-0:01".
		boolean negative = millis < 0;
		millis = java.lang.Math.abs(millis);
		millis /= 1000;
		
		sb.setLength(0);
		
		if (negative)
			sb.append("-");
		
		int seconds = (int) (millis % 60);
		millis /= 60;
		int minutes = (int) (millis % 60);
		millis /= 60;
		// Hours are not wrapped into days, so 90,000,000 ms gives 25 hours.
		int hours = (int) millis;

		// Text form drops zero parts: 3,723,000 ms gives "1h2min3s". Seconds appear only when
		// forceHours is set or nothing else was written, so 65,000 ms with forceHours false gives
		// "1min", and 0 ms gives "".
		if (text) {
			if (hours > 0)
				sb.append(hours).append('h');
			if (minutes > 0)
				sb.append(minutes).append("min");
			if ((forceHours || sb.length() == 0) && seconds > 0)
				sb.append(seconds).append("s");
		} else {
			// Colon form: 3,723,000 ms gives "1:02:03"; below an hour the hours part is left out
			// and minutes are not padded, so 65,000 ms gives "1:05".
			if (hours > 0)
				sb.append(hours).append(':').append(format.format(minutes))
				.append(':').append(format.format(seconds));
			else
				sb.append(minutes).append(':').append(format.format(seconds));
		}
		return sb.toString();
	}
	
    /**
	 * 밀리초를 사람이 읽기 편한 글로 변환합니다.
	 * @param millis
	 */
	public static String millisToText(long millis)
	{
		return millisToString(millis, true, true);
	}
}
