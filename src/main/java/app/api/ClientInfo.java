/*
 * Process-wide singleton that describes the client for request headers and keeps an offset between
 * the device clock and server time. init must be called with a Context first, since every method
 * except syncServerTime and getServerTime reads it. getUserAgent joins "package/versionName" with
 * a parenthesised run of key:value; pairs built by buildDeviceInfo. syncServerTime stores the gap
 * to a server date, which getServerTime adds back.
 */
package app.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.base.AppStrings;
import app.util.AppUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClientInfo {

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static ClientInfo instance;

	private Context context = null;
	private String appId = "";
	/**
	 * Milliseconds added to the device clock; stays 0 until syncServerTime parses a date.
	 */
	private long timeOffset = 0;

	/**
	 * ("model", "X") gives " model:X;", and the leading space separates this pair from the one
	 * before it.
	 */
	private String formatSpacedPair(String key, String value) {
		return " " + key + ":" + value + ";";
	}

	private String formatPair(String key, String value) {
		return key + ":" + value + ";";
	}

	public static ClientInfo getInstance() {
		if (instance == null) {
			instance = new ClientInfo();
		}

		return instance;
	}

	/**
	 * Returns this so getInstance().init(...) can be chained; a later call replaces the context
	 * and appId.
	 */
	public ClientInfo init(Context context, String appId) {
		this.context = context;
		this.appId = appId;
		return this;
	}

	private String buildDeviceInfo() {
		StringBuilder deviceInfo = new StringBuilder();
		String appPackageName = context.getPackageName();
		TelephonyManager telephonyManager = ((TelephonyManager) (context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)));
		String mccMnc = null;
		// The SIM operator is read only when the SIM state is known; otherwise the mcc and mnc
		// pairs are left out.
		if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN) {
			mccMnc = telephonyManager.getSimOperator();
		}
		PackageInfo packageInfo;

		deviceInfo.append("(");

		try {
			packageInfo = context.getPackageManager().getPackageInfo(appPackageName, 0);
			deviceInfo.append(formatPair("getUserAgent", String.valueOf(packageInfo.versionCode)));
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package info can't be read, the whole block is null, and
			// getUserAgent then appends the text "null".
			return null;
		}

		deviceInfo.append(formatSpacedPair("model", Build.MODEL));
		deviceInfo.append(formatSpacedPair("device", Build.DEVICE));

		// The first three digits are the MCC and the rest the MNC, so at least five characters are
		// expected: "46692" gives mcc:466 and mnc:92, while "310260" gives mcc:310 and mnc:260.
		if (mccMnc != null && !mccMnc.isEmpty()) {
			deviceInfo.append(formatSpacedPair("mcc", mccMnc.substring(0, 3)));
			if (mccMnc.length() < 6) {
				deviceInfo.append(formatSpacedPair("mnc", mccMnc.substring(3, 5)));
			} else {
				deviceInfo.append(formatSpacedPair("mnc", mccMnc.substring(3, 6)));
			}
		}

		deviceInfo.append(formatSpacedPair("os", "Android"));

		// tablet:1 is added only when the resource flag is true; otherwise no tablet pair appears.
		if (AppUtils.readBooleanResource(context)) {
			deviceInfo.append(formatSpacedPair("tablet", "1"));
		}

		deviceInfo.append(formatSpacedPair("osv", Build.FINGERPRINT));

		deviceInfo.append(formatSpacedPair("appId", appId));

		deviceInfo.append(")");

		return deviceInfo.toString();
	}

	private String getAppToken() {
		return context.getPackageName() + "/" + getAppVersionName();
	}

	/**
	 * Returns "" instead of throwing when the package info can't be read.
	 */
	public String getAppVersionName() {
		String appPackageName = context.getPackageName();
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(appPackageName, 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Device clock corrected by the offset from the last successful syncServerTime.
	 */
	public long getServerTime() {
		return System.currentTimeMillis() + timeOffset;
	}

	public String getPlatform() {
		return context.getString(AppStrings.platform);
	}

	public String getUserAgent() {
		StringBuilder networkInfo = new StringBuilder();
		networkInfo.append(getAppToken());
		networkInfo.append(" ");
		networkInfo.append(buildDeviceInfo());
		return networkInfo.toString();
	}

	public void syncServerTime(String serverDate) {
		// Day-name, date and zone pattern as used in HTTP Date headers; Locale.ENGLISH lets day
		// and month names parse whatever the device locale is.
		DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);

		if (serverDate == null || serverDate.isEmpty()) {
			return;
		}

		try {
			Date responseDate = format.parse(serverDate);
			// If the server date is 10000 ms ahead of the device clock, the offset becomes +10000,
			// and getServerTime adds it back.
			timeOffset = responseDate.getTime() - System.currentTimeMillis();
		} catch (ParseException e) {
			// On a parse failure the previous offset is kept.
			e.printStackTrace();
		}
	}
}
