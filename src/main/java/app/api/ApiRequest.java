/*
 * Base for JSON API requests. The constructor adds common headers that describe the client app,
 * device, OS and carrier. On success, validateResponse stores the status and passes the "data"
 * object to the subclass's parseData. On error, shouldDeliverError parses the error body into the
 * same response field, and for 503 maintenance or service-down statuses it posts an event and
 * holds the error back. The response field is shared by both paths and by getResponse.
 */
package app.api;

import android.os.Build;

import api.ApiError;
import api.ApiStatus;
import api.HttpMethod;
import api.HttpRequest;
import eventbus.EventBus;
import app.media.LanguagePrefs;
import app.util.DeviceIdProvider;
import app.util.Logger;
import network.NetworkStatusHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of all API requests.
 */
public abstract class ApiRequest extends HttpRequest {

	/**
	 * Holds a default status until validateResponse or shouldDeliverError replaces it with the
	 * status of the latest reply.
	 */
	protected ApiStatus response = new ApiStatus();


	public ApiRequest(HttpMethod httpMethod, String path) {
		super(httpMethod, path);

		addHeader("Accept-Encoding", "gzip, deflate");
		addHeader("Content-Type", "application/json");
		// ClientInfo.init must have run before any request is built, because these calls read its
		// context.
		addHeader("User-Agent", ClientInfo.getInstance().getUserAgent());
		addHeader("X-Device-ID", DeviceIdProvider.Companion.getInstance().getDeviceId());
		addHeader("X-KKTV-Platform", ClientInfo.getInstance().getPlatform());
		addHeader("X-KKTV-App-Version", ClientInfo.getInstance().getAppVersionName());
		addHeader("X-KKTV-OS", ClientInfo.getInstance().getPlatform());
		addHeader("X-KKTV-OS-VERSION", android.os.Build.VERSION.RELEASE);

		// Device strings are URL-encoded so spaces and non-ASCII characters fit in a header value;
		// if encoding throws, that header is simply left out.
		try {
			addHeader("X-KKTV-DEVICE-BRAND", URLEncoder.encode(Build.BOARD, "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}

		try {
			addHeader("X-KKTV-DEVICE-MANUFACTURER", URLEncoder.encode(Build.MANUFACTURER, "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}

		try {
			addHeader("X-KKTV-DEVICE-MODEL", URLEncoder.encode(Build.MODEL, "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}

		try {
			addHeader("X-KKTV-CARRIER", URLEncoder.encode(NetworkStatusHelper
					.getInstance().getCarrierName(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}

	@Override
	protected final boolean validateResponse(JSONObject object) {
		boolean result = false;

		// The status is stored before the data is checked, so getResponse reflects this reply even
		// when "data" is absent.
		response = new ApiStatus(object);

		JSONObject data = object.optJSONObject("data");

		// A missing "data" object still counts as valid; parseData is then not called, and the
		// subclass keeps whatever state it had.
		if (data != null) {
			parseData(data);
			result = true;
		} else {
			result = true;
			Logger.warn("Data object not exist");
		}

		return result;
	}

	protected abstract void parseData(JSONObject data);



	public ApiStatus getResponse() {
		return response;
	}

	/**
	 * Reads type and subtype from response, so the result is only meaningful after
	 * shouldDeliverError has replaced response with the error body's status.
	 */
	protected boolean isServiceDown(ApiError error) {
		return error.getCode() == 503
				&& response.getType().equals("ServiceUnavailable")
				&& response.getSubtype().equals("ServiceDown");
	}

	protected boolean isMaintenance(ApiError error) {
		return error.getCode() == 503
				&& response.getType().equals("ServiceUnavailable")
				&& response.getSubtype().equals("Maintenance");
	}

	@Override
	protected boolean shouldDeliverError(ApiError error) {
		try {
			// An empty message skips parsing and the error is delivered; a message that is not
			// JSON is logged and also delivered.
			if (!error.getMessage().isEmpty()) {
				JSONObject object = new JSONObject(error.getMessage());
				response = new ApiStatus(object);

				// Maintenance is checked before service-down; in either case the event is posted
				// and false keeps the error from reaching the caller.
				if (isMaintenance(error)) {
					LanguagePrefs.saveLanguage(response.getMessage());
					EventBus.Companion.getInstance().post(LanguagePrefs.ServiceState.MAINTAIN);
					return false;
				} else if (isServiceDown(error)){
					EventBus.Companion.getInstance().post(LanguagePrefs.ServiceState.DOWN);
					return false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.warn("The error response is not valid JSON");
		}

		// Any other error, including a 503 with another subtype, is delivered.
		return true;
	}

	public static String getBaseUrl() {
		return "https://api.streaming.example/";
	}
}
