/*
 * Loads the remote config without the authorized base class and hands one platform section of it
 * to the RemoteConfig singleton.
 */
package app.api2

import api.HttpMethod
import app.api.ApiRequest
import com.belvodex.kktv.sharelibrary.library.model.RemoteConfig
import org.json.JSONObject

class RemoteConfigRequest(private val mobile: Boolean = true) : ApiRequest(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/remote_config")
{
    override fun parseData(json: JSONObject?) {
        // The mobile flag, true by default, picks the "android" section; false picks "androidtv",
        // which is the only case that also updates vendor event settings.
        val remoteConfig = if (mobile) json!!.optJSONObject("android") else json!!.optJSONObject("androidtv")
        // An absent or empty section leaves the current config untouched.
        if (remoteConfig != null && remoteConfig.length() > 0) {
            //update vendor event config
            if(!mobile)RemoteConfig.getInstance().updateVendorEventRemoteConfig(remoteConfig)
            //update ad config
            RemoteConfig.getInstance().updateAdRemoteConfig(remoteConfig)
        }
    }
}
