/*
 * Sends the stored refresh token as a JSON POST body and passes the response data to the shared
 * account session, which loads the new auth from it.
 */
package api.request;

import account.AccountSession;
import api.HttpMethod;
import app.api.ApiRequest;
import settings.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenRequest extends ApiRequest {

    public RefreshTokenRequest() {
        super(HttpMethod.POST, getBaseUrl() + "v3/auth/refresh_token");
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("refresh_token", AppSettings.Companion.getInstance().getAccountPreferences().getRefreshToken());
            setBody(jsonBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseData(JSONObject data) {
        AccountSession.getSharedInstance().loadAuth(data);
    }

}
