/*
 * Carries one ad request's settings and moves them between forms: it travels through Android
 * Parcels, converts to and from a JSON object, and clones. The constructor copies audience tags
 * and merges values from a RequestInfo. Static helpers pack a placement group name and its
 * audience tags into one group-name string and split such a string back apart. The Parcel, JSON
 * and string forms each carry a different subset of the fields, so values that a form leaves out
 * return to their defaults or null when read back.
 */
package com.torrobex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.base.common.util.ExceptionLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalRequestInfo implements Parcelable, Cloneable {

    /**
     * Default for adReqToken; because parse starts from a fresh instance, it also applies there
     * when "ad_req_token" is absent.
     */
    public static long DEFAULT_AD_REQ_TOKEN = -1;

    public static final Parcelable.Creator<InternalRequestInfo> CREATOR = new Parcelable.Creator<InternalRequestInfo>() {
        @Override
        public InternalRequestInfo createFromParcel(Parcel source) {
            return new InternalRequestInfo(source);
        }

        @Override
        public InternalRequestInfo[] newArray(int size) {
            return new InternalRequestInfo[size];
        }
    };

    /**
     * serialNo, unitId and cuePointTime start at -1; the constructor overwrites cuePointTime only
     * when given a non-null RequestInfo.
     */
    private int serialNo = -1;
    private int fetchType;
    private int preloadCount;
    private int unitId = -1;
    private long now;
    private long lookahead;
    private long addedTime;
    private long cuePointTime = -1;
    private long adReqToken = DEFAULT_AD_REQ_TOKEN;
    private String placement = null;
    private String appSessionId = null;
    private String placementGroupName = null;
    private String groupName = null;
    private String fetchName = null;
    private StreamHelperRequestInfo streamHelperRequestInfo = null;

    private List<String> tagList = null;
    private JSONObject localExtra;
    private boolean requestAsync = true;

    public InternalRequestInfo(String placementName, List<String> audienceTags, RequestInfo ri) {
        this.placement = placementName;
        if (audienceTags != null) {
            // Copying into an ArrayList gives a mutable list, which the removeAll/addAll merge in
            // applyRequestInfo needs; it also keeps later edits from changing the caller's list.
            tagList = new ArrayList<String>(audienceTags);
        }
        applyRequestInfo(ri);
    }

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public int getFetchType() {
        return fetchType;
    }

    public void setFetchType(int fetchType) {
        this.fetchType = fetchType;
    }

    public int getPreloadCount() {
        return preloadCount;
    }

    public void setPreloadCount(int preloadCount) {
        this.preloadCount = preloadCount;
    }

    public long getNow() {
        return now;
    }

    public void setNow(long now) {
        this.now = now;
    }

    public long getLookahead() {
        return lookahead;
    }

    public void setLookahead(long lookahead) {
        this.lookahead = lookahead;
    }

    public long getAddedTime() {
        return addedTime;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public long getCuePointTime() {
        return cuePointTime;
    }

    public void setCuePointTime(long cuePointTime) {
        this.cuePointTime = cuePointTime;
    }

    public String getPlacement() {
        return placement;
    }
    
    public void setPlacement(String placement) {
        this.placement = placement;
    }
    
    public String getAppSessionId() {
        return appSessionId;
    }
    
    public void setAppSessionId(String sessionId) {
        appSessionId = sessionId;
    }
    
    public String getPlacementGroupName() {
        return placementGroupName;
    }
    
    public void setPlacementGroupName(String placementGroupName) {
        this.placementGroupName = placementGroupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public String getFetchName() {
        return fetchName;
    }

    public void setFetchName(String fetchName) {
        this.fetchName = fetchName;
    }

    public void setAdReqToken(long token) {
        this.adReqToken = token;
    }

    public long getAdReqToken() {
        return adReqToken;
    }

    public StreamHelperRequestInfo getStreamHelperRequestInfo() {
        return streamHelperRequestInfo;
    }

    public void setStreamHelperRequestInfo(StreamHelperRequestInfo shri) {
        this.streamHelperRequestInfo = shri;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public int getUnitId() {
        return unitId;
    }

    public JSONObject getLocalExtra() {
        return localExtra;
    }

    public void setLocalExtra(JSONObject localExtra) {
        this.localExtra = localExtra;
    }
    
    public List<String> getTagList() {
        return tagList;
    }

    public boolean isRequestAsync() {
        return requestAsync;
    }

    public void setRequestAsync(boolean requestAsync) {
        this.requestAsync = requestAsync;
    }
    
    /**
     * Omits adReqToken, unitId, the tag list and the stream helper info, so those never show up in
     * logs that use this string.
     */
    @Override
    public String toString() {
        return new StringBuilder("internal request info:")
                .append("serialNo[").append(serialNo).append("]")
                .append("fetchType[").append(fetchType).append("]")
                .append("preloadCount[").append(preloadCount).append("]")
                .append("now[").append(now).append("]")
                .append("lookahead[").append(lookahead).append("]")
                .append("addedTime[").append(addedTime).append("]")
                .append("cuePointTime[").append(cuePointTime).append("]")
                .append("placement[").append(placement).append("]")
                .append("appSessionId[").append(appSessionId).append("]")
                .append("pmtGroupName[").append(placementGroupName).append("]")
                .append("groupName[").append(groupName).append("]")
                .append("fetchName[").append(fetchName).append("]")
                .append("localExtra[").append(localExtra != null ? localExtra.toString() : "{}").append("]")
                .append("requestAsync[").append(requestAsync).append("]")
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serialNo);
        dest.writeInt(fetchType);
        dest.writeInt(preloadCount);
        dest.writeLong(now);
        dest.writeLong(lookahead);
        dest.writeLong(addedTime);
        dest.writeLong(cuePointTime);
        dest.writeLong(adReqToken);
        dest.writeString(placement);
        dest.writeString(appSessionId);
        dest.writeString(placementGroupName);
        dest.writeString(groupName);
        dest.writeString(fetchName);
        dest.writeInt(unitId);
        // A null localExtra is written as "{}", so after unparcelling it becomes an empty
        // JSONObject, not null.
        dest.writeString(localExtra != null ? localExtra.toString() : "{}");
        // streamHelperRequestInfo is not written, so it is null in any unparcelled copy.
        dest.writeStringArray(tagList != null ? tagList.toArray(new String[tagList.size()]) : null);
        // The boolean is stored as 1/0 and read back as "greater than 0".
        dest.writeInt(this.requestAsync ? 1 : 0);
    }

    protected InternalRequestInfo(Parcel in) {
        serialNo = in.readInt();
        fetchType = in.readInt();
        preloadCount = in.readInt();
        now = in.readLong();
        lookahead = in.readLong();
        addedTime = in.readLong();
        cuePointTime = in.readLong();
        adReqToken = in.readLong();
        placement = in.readString();
        appSessionId = in.readString();
        placementGroupName = in.readString();
        groupName = in.readString();
        fetchName = in.readString();
        unitId = in.readInt();
        try {
            // If the stored string fails to parse, the exception is logged and localExtra stays
            // null, and the remaining reads continue.
            localExtra = new JSONObject(in.readString());
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }

        String[] tags = in.createStringArray();
        if(tags != null){
            // Arrays.asList returns a fixed-size list backed by the array, unlike the ArrayList
            // copies made elsewhere, so items cannot be added to or removed from it.
            tagList = Arrays.asList(tags);
        }

        requestAsync = in.readInt() > 0;
    }

    /**
     * A non-null placement from the RequestInfo overrides the constructor's placementName, but
     * localExtra, streamHelperRequestInfo and cuePointTime are taken as they are, nulls included.
     * Targeting tags are merged so that each appears once, at the end: existing [a,b] with
     * targeting [b,c] becomes [a] after removeAll and then [a,b,c].
     */
    private void applyRequestInfo(RequestInfo requestInfo) {
        if (requestInfo != null) {
            String placementName = requestInfo.getPlacement();
            if (placementName != null) {
                placement = placementName;
            }
            localExtra = requestInfo.getLocalExtra();
            streamHelperRequestInfo = requestInfo.getStreamHelperRequestInfo();
            cuePointTime = requestInfo.getCuePointTime();
            List<String> audienceTags = CETargeting.toTagList(requestInfo.getTargeting());
            if (tagList == null) {
                // With no constructor tags, the list from CETargeting.toTagList becomes tagList as
                // returned.
                tagList = audienceTags;
            } else if (audienceTags != null) {
                tagList.removeAll(audienceTags);
                tagList.addAll(audienceTags);
            }
        }
    }

    /**
     * Stores a copy, not the caller's list; null clears the tags.
     */
    public void setTagList(List<String> tags) {
        if (tags == null) {
            tagList = null;
        } else {
            tagList = new ArrayList<String>(tags);
        }
    }

    // Format: "<placement group>\t[<tag1>,<tag2>,...]" with each tag encoded by convertTagText
    public static String generateGroupName(InternalRequestInfo ri) {
        String groupName = null;

        if (ri != null) {
            groupName = ri.getPlacementGroupName();
            if (groupName != null) {
                StringBuilder groupNameBuffer = new StringBuilder(groupName);
                List<String> tags = ri.getTagList();
                if (tags != null && tags.size() > 0) {
                    groupNameBuffer.append("\t");
                    groupNameBuffer.append("[");
                    for (String tag : tags) {
                        try {
                            groupNameBuffer.append(InternalRequestInfo.convertTagText(tag, false));
                            // Each tag is followed by a comma; setLength below removes the last
                            // one. Encoding turns any comma inside a tag into ":2C", so commas in
                            // the result separate tags.
                            groupNameBuffer.append(",");
                        } catch (UnsupportedEncodingException e) {
                            ExceptionLogger.log(e);
                        }
                    }
                    groupNameBuffer.setLength(groupNameBuffer.length() - 1);
                    groupNameBuffer.append("]");
                }
                groupName = groupNameBuffer.toString();
            }
        }

        return groupName;
    }

    // URL-encodes (or decodes) a tag, using ':' in place of '%'
    static String convertTagText(String tag, boolean decode) throws UnsupportedEncodingException {
        String result = null;
        if (decode) {
            result = URLDecoder.decode(tag.replace(":", "%"), "utf-8");
        } else {
            result = URLEncoder.encode(tag, "utf-8").replace("%", ":");
        }
        return result;
    }

    /**
     * Reverses generateGroupName: "pg\t[x,y+z]" splits on the tab, drops the brackets from
     * "[x,y+z]", splits on commas and decodes, giving ["x","y z"]. It returns null when there is
     * no tab or when the tag part has at most two characters, as "[]" does.
     */
    public static List<String> retrieveAudienceTags(String groupName) {
        List<String> audienceTagList = null;
        if (groupName != null) {
            String audienceTagName = null;
            String[] groupNames = groupName.split("\t");
            if (groupNames.length > 1) {
                audienceTagName = groupNames[1];
                try {
                    String tagsText = audienceTagName;
                    if (tagsText.length() <= 2) {
                        return null;
                    }
                    tagsText = tagsText.substring(1, tagsText.length() - 1);
                    audienceTagList = new ArrayList<String>();
                    String[] tags = tagsText.split(",");
                    for (String tag : tags) {
                        audienceTagList.add(InternalRequestInfo.convertTagText(tag, true));
                    }
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                }
            }
        }

        return audienceTagList;
    }

    /**
     * Returns the text before the first tab, or the whole string when it has no tab; "pg\t[x]"
     * gives "pg".
     */
    public static String retrievePlacementGroupName(String groupName) {
        String placementGroupName = null;
        if (groupName != null) {
            String[] groupNames = groupName.split("\t");
            placementGroupName = groupNames[0];
        }
        return placementGroupName;
    }

    /**
     * Reads the same keys toJson writes. Since it starts from a fresh instance, absent keys leave
     * the defaults (unitId -1, cuePointTime -1, adReqToken DEFAULT_AD_REQ_TOKEN). A key holding a
     * value of the wrong type throws JSONException.
     */
    public static InternalRequestInfo parse(JSONObject jsonObject) throws JSONException{
        InternalRequestInfo ret = null;
        if(jsonObject != null) {
            ret = new InternalRequestInfo(null, null, null);
            if(jsonObject.has("placement")){
                ret.setPlacement(jsonObject.getString("placement"));
            }
            if(jsonObject.has("placement_group")){
                ret.setPlacementGroupName(jsonObject.getString("placement_group"));
            }
            if(jsonObject.has("group")){
                ret.setGroupName(jsonObject.getString("group"));
            }
            if(jsonObject.has("local_extra")){
                ret.setLocalExtra(jsonObject.getJSONObject("local_extra"));
            }
            if(jsonObject.has("audience_tags")){
                JSONArray audienceTagsArray = jsonObject.getJSONArray("audience_tags");
                // An empty "audience_tags" array leaves tagList null, so an empty tag list written
                // by toJson comes back as null.
                if(audienceTagsArray.length() > 0){
                    List<String> tags = new ArrayList<>();
                    for(int i = 0; i < audienceTagsArray.length(); i++){
                        tags.add(audienceTagsArray.getString(i));
                    }
                    ret.setTagList(tags);
                }
            }
            if(jsonObject.has("preload_count")){
                ret.setPreloadCount(jsonObject.getInt("preload_count"));
            }
            if(jsonObject.has("fetch_type")){
                ret.setFetchType(jsonObject.getInt("fetch_type"));
            }
            if(jsonObject.has("now")){
                ret.setNow(jsonObject.getLong("now"));
            }
            if(jsonObject.has("look_ahead")){
                ret.setLookahead(jsonObject.getLong("look_ahead"));
            }
            if(jsonObject.has("unit_id")) {
                ret.setUnitId(jsonObject.getInt("unit_id"));
            }
            if(jsonObject.has("ad_req_token")) {
                ret.setAdReqToken(jsonObject.getLong("ad_req_token"));
            }
        }
        return ret;
    }

    /**
     * Leaves out serialNo, addedTime, cuePointTime, appSessionId, fetchName, requestAsync and the
     * stream helper info, so those are lost in a toJson/parse round trip.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if(placement != null){
            json.put("placement", placement);
        }
        if(placementGroupName != null){
            json.put("placement_group", placementGroupName);
        }
        if(groupName != null){
            json.put("group", groupName);
        }
        if(localExtra != null){
            json.put("local_extra", localExtra);
        }
        if (tagList != null) {
            json.put("audience_tags", new JSONArray(tagList));
        }
        json.put("ad_req_token", adReqToken);
        json.put("preload_count", preloadCount);
        json.put("fetch_type", fetchType);
        json.put("now", now);
        json.put("look_ahead", lookahead);
        json.put("unit_id", unitId);
        return json;
    }

    @Override
    public Object clone() {
        Object newObj = null;
        try {
            newObj = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return newObj;
    }
}
