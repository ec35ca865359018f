/*
 * Requests the manifest for one title and episode with an authorized GET that carries quality,
 * device and subclass-added query parameters. The constructor asks the subclass for a profile and
 * maps it to a quality value. parseData then writes the license URLs into shared general settings,
 * collects license headers and builds an Episode list from the response. applyEpisodes copies
 * those parsed fields onto the matching episodes of a Title and tags each one with the profile
 * this request used. Until parseData has run the list is empty, so applyEpisodes changes nothing.
 */
package app.manifest;

import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Serial;
import com.belvodex.kktv.sharelibrary.library.model.Title;

import settings.AppSettings;

import app.api.AuthorizedRequest;

import api.HttpMethod;

import app.api.ApiRequest;

import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ManifestRequest extends AuthorizedRequest {

    /**
     * Holds NOT_DEFINED until the constructor replaces it with the subclass's choice, and is later
     * stamped onto episodes by applyEpisodes.
     */
    private Episode.Profile profile = Episode.Profile.NOT_DEFINED;
    private ArrayList<Episode> episodes = new ArrayList<>();
    /**
     * Keyed by header name, so a later entry with the same key replaces an earlier one.
     */
    private HashMap<String, String> licenseHeaders = new HashMap<>();

    /**
     * Called from this class's constructor, before any subclass constructor body or field
     * initializer runs, so implementations must not read their own instance fields.
     */
    protected abstract Episode.Profile resolveProfile();

    public ManifestRequest(String titleId, String episodeId) {
        super(HttpMethod.GET, ApiRequest.getBaseUrl() + "v3/titles/" + titleId + "/episodes/" + episodeId + "/mezzanine/manifests");

        profile = resolveProfile();
        // NOT_DEFINED shares HIGH's branch, so an unset profile asks for high quality; a value not
        // listed here adds no quality parameter.
        switch (profile) {
            case NOT_DEFINED:
            case HIGH:
                addQuery("quality", "high");
                break;

            case MEDIUM:
                addQuery("quality", "medium");
                break;

            case LOW:
                addQuery("quality", "low");
                break;
        }

        addQuery("device", "android");
    }

    @Override
    protected void parseData(JSONObject json) {
        // The object is optional, and each key is written to app-wide settings only when present,
        // so a missing key keeps whatever URL was stored before.
        JSONObject licenseObject = json.optJSONObject("license_url");
        if (licenseObject != null) {
            if (licenseObject.has("playready")) {
                AppSettings.Companion.getInstance().getGeneralSettings().setPlayReadyLicenseUrl(JsonUtils.getString(licenseObject, "playready"));
            }
            if (licenseObject.has("widevine")) {
                AppSettings.Companion.getInstance().getGeneralSettings().setWidevineLicenseUrl(JsonUtils.getString(licenseObject, "widevine"));
            }
        }

        JSONArray headerArray = json.optJSONArray("license_headers");
        if (headerArray != null) {
            for (int i = 0; i < headerArray.length(); i++) {
                JSONObject header = headerArray.optJSONObject(i);
                if (header != null) {
                    String key = header.optString("key");
                    String value = header.optString("value");
                    // optString returns an empty string for a missing key, so entries that lack a
                    // key or value, or have an empty one, are skipped.
                    if (!key.isEmpty() && !value.isEmpty()) {
                        licenseHeaders.put(key, value);
                    }
                }
            }
        }

        // The list is replaced as a whole, so only the latest parsed response's episodes are kept.
        episodes = JsonUtils.getListOf(json, "episodes", new JsonUtils.JsonObjectFactory<Episode>() {
            @Override
            public Episode create(JSONObject object) {
                Episode episode = new Episode();
                episode.id = JsonUtils.getString(object, "episode_id");

                JSONObject dashObject = object.optJSONObject("dash");

                if (dashObject != null) {
                    episode.dashUrl = JsonUtils.getString(dashObject, "url");
                    // The size goes under key 0 after integer division by 8, so 8000 becomes 1000,
                    // 7 becomes 0, and a missing size stores 0.
                    episode.sizes.put(0, dashObject.optLong("size") / 8);
                }

                episode.defaultSubtitle = JsonUtils.getString(object, "default_subtitle");
                episode.embeddedSubtitle = JsonUtils.getString(object, "embedded_subtitle");
                episode.thumbnailUrl = JsonUtils.getString(object, "thumbnail_url");
                episode.thumbnailSmallUrl = JsonUtils.getString(object, "thumbnail_small_url");

                // Any exception while reading subtitles is printed and swallowed; entries added
                // before the failure stay, and the episode is still returned.
                try {
                    JSONObject subtitleObj = object.optJSONObject("subtitle_url");
                    if (subtitleObj != null) {
                        Iterator<String> subtitleIterator = subtitleObj.keys();

                        while (subtitleIterator.hasNext()) {
                            String key = subtitleIterator.next();
                            String url = subtitleObj.getString(key);
                            episode.subtitleUrls.put(key, url);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return episode;
            }
        });
    }

    /**
     * Returns the live map rather than a copy, so callers' changes show up here.
     */
    public HashMap<String, String> getLicenseHeaders() {
        return licenseHeaders;
    }

    public void applyEpisodes(Title title) {
        // A null title is ignored.
        if (title == null) {
            return;
        }

        // Every episode of every serial is compared by id against every parsed episode, so the
        // work grows with the product of both counts.
        for (Serial serial : title.serials) {
            for (Episode episode : serial.episodes) {
                for (Episode newEpisode : episodes) {
                    if (episode.id.equals(newEpisode.id)) {
                        episode.dashUrl = newEpisode.dashUrl;
                        // sizes and subtitleUrls are assigned by reference, so the title's episode
                        // and the parsed episode share these maps afterwards.
                        episode.sizes = newEpisode.sizes;
                        episode.defaultSubtitle = newEpisode.defaultSubtitle;
                        episode.embeddedSubtitle = newEpisode.embeddedSubtitle;
                        episode.thumbnailUrl = newEpisode.thumbnailUrl;
                        episode.thumbnailSmallUrl = newEpisode.thumbnailSmallUrl;
                        episode.subtitleUrls = newEpisode.subtitleUrls;
                        // Records which profile produced these URLs and sizes.
                        episode.dashProfile = profile;
                    }
                }
            }
        }
    }
}
