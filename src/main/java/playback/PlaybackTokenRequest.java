/*
 * Requests a playback token by POSTing a JSON body with the title and episode ids, and optionally
 * a medium, to a fixed endpoint. The constructor and setMedium fill the body, but it is turned
 * into the request body only in execute(), so setMedium has to be called before execute() to be
 * sent. On success, parseData keeps the token and a PlayZone read from the response; on an error
 * the PlayZone is built from the error message instead.
 */
package playback;

import com.belvodex.kktv.sharelibrary.library.model.player.PlayZone;

import app.api.AuthorizedRequest;

import api.ApiError;
import api.HttpMethod;

import app.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackTokenRequest extends AuthorizedRequest {

    public enum MediumType {
        UNKNOWN,
        AVOD,
        SVOD
    }

    private String token = "";
    private PlayZone playZone = new PlayZone();
    private JSONObject body = new JSONObject();

    public PlaybackTokenRequest(String titleId, String episodeId, String platform) {
        super(HttpMethod.POST, "https://api.streaming.example/v3/playback_tokens");

        try {
            body.put("title_id", titleId);
            body.put("episode_id", episodeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PlaybackTokenRequest setMedium(MediumType mediumType) {

        try {
            String medium = "";
            // UNKNOWN matches no case, so medium keeps its initial value and that value is what
            // gets put.
            switch (mediumType) {
                case AVOD:
                    medium = "AVOD";
                    break;
                case SVOD:
                    medium = "SVOD";
                    break;
            }
            body.put("medium", medium);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    @Override
    public void execute() {
        setBody(body.toString());
        super.execute();
    }

    @Override
    protected void parseData(JSONObject data) {
        token = JsonUtils.getString(data, "playback_token");
        playZone = new PlayZone(data);
    }

    /**
     * Both overrides return false, so the base class never treats an error from this request as a
     * service outage or maintenance.
     */
    @Override
    protected boolean isServiceDown(ApiError response) {
        return false;
    }

    @Override
    protected boolean isMaintenance(ApiError response) {
        return false;
    }

    @Override
    protected boolean shouldDeliverError(ApiError response) {
        // The PlayZone is rebuilt from the error message before the base class decides whether the
        // error is delivered.
        playZone = new PlayZone(response.getMessage());
        return super.shouldDeliverError(response);
    }

    public String getPlaybackToken() {
        return token;
    }
}
