/*
 * Authenticated GET of the service status endpoint. Its data object becomes an Update, sets a
 * process-wide release stage, and may carry a notice and an announcement that are shown right
 * away.
 */
package app.api;

import com.belvodex.kktv.sharelibrary.library.model.server.Update;

import org.json.JSONObject;

import api.HttpMethod;
import app.announcement.Announcement;
import app.notice.Notice;
import app.util.JsonUtils;

public class ServiceStatusRequest extends AuthorizedRequest {

	public enum Stage {
		BETA,
		REVIEW,
		ON_BOARD
	}

	/**
	 * Static, so it is shared by all instances and outlives each request; it is BETA until a
	 * status response sets it.
	 */
	private static Stage currentStage = Stage.BETA;
	private Update update;

	public ServiceStatusRequest() {
		super(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/service_status");
	}

	public static void setStage(Stage stage) {
		currentStage = stage;
	}

	@Override
	protected void parseData(JSONObject object) {
		update = new Update(object);

		String stage = JsonUtils.getString(object, "stage");

		// Only "review" and "public_beta" are matched; any other value, including ones this client
		// does not know, maps to ON_BOARD.
		switch (stage) {
			case "review":
				setStage(Stage.REVIEW);
				break;
			case "public_beta":
				setStage(Stage.BETA);
				break;
			default:
				setStage(Stage.ON_BOARD);
				break;
		}

		// Notice and announcement are optional, and each is shown only when present as an object.
		JSONObject noticeObject = object.optJSONObject("notice");
		if (noticeObject != null) {
			Notice.show(JsonUtils.getString(noticeObject, "message"),
					JsonUtils.getString(noticeObject, "id"));
		}

		JSONObject announcementObject = object.optJSONObject("announcement");
		if (announcementObject != null) {
			Announcement.show((JsonUtils.getString(announcementObject, "title")),
					(JsonUtils.getString(announcementObject, "image")),
					(JsonUtils.getString(announcementObject, "message")),
					(JsonUtils.getString(announcementObject, "url")),
					(JsonUtils.getString(announcementObject, "id")));
		}
	}

	/**
	 * Null until parseData has run on a successful response.
	 */
	public Update getUpdate() {
		return update;
	}
}
