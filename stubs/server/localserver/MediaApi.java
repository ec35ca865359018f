/*
 * Registers on the local server the API routes for manifests, play tokens and heartbeats, which
 * run under the state's lock, and the media routes for the licence, MPD, segments, subtitles,
 * thumbnails, images and VAST, which do not. Manifest and token requests need a signed-in user and
 * the state's country "tw". A token is stored in state.playbacks, and each heartbeat looks it up,
 * rechecks the user's rights, stamps last_beat and counts the user's playbacks beaten in the last
 * 30 s against state.streamLimit. All media is built from the episode's id and duration. bytes()
 * adds up the same segment lengths that the segment route serves, so the advertised size matches
 * what is downloaded.
 */
package localserver;

import static localserver.Json.array;
import static localserver.Json.obj;
import static localserver.Json.set;

import localserver.LocalServer.Fail;
import localserver.LocalServer.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Manifests, play tokens, heartbeats, the licence server, and the media of every episode, made from the episode:
 * a DASH MPD (video at 240/480/720 lines as the quality allows, audio, two WebVTT subtitle tracks; Widevine
 * protection only in download MPDs: playback ones ask with ?purpose=playback), its segments (tiny bytes), subtitles,
 * a thumbnail sprite (a tile per 5 s) with its VTT, and PNG images.
 */
final class MediaApi {

    static final int[] HEIGHTS = {240, 480, 720};
    static final int[] WIDTHS = {426, 854, 1280};
    static final String[] LANGUAGES = {"zh-Hant", "en"};
    static final int SEGMENT_SECONDS = 6;
    static final int THUMBNAIL_SECONDS = 5;
    static final String WIDEVINE = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";

    private MediaApi() {
    }

    static void register(LocalServer server) {
        ServerState state = server.state;
        String base = state.base;

        server.api("GET", "/v3/titles/([^/]+)/episodes/([^/]+)/mezzanine/manifests", request -> {
            JSONObject user = state.requireUser(request);
            geoCheck(state);
            JSONObject episode = state.episode(request.group(0), request.group(1));
            String quality = request.param("quality").isEmpty() ? "high" : request.param("quality");
            String media = base + "/media/" + episode.optString("id") + "/";
            JSONObject subtitles = obj();
            for (String language : LANGUAGES) set(subtitles, language, media + "sub_" + language + ".vtt");
            JSONObject entry = obj("episode_id", episode.optString("id"),
                    "dash", obj("url", media + quality + ".mpd" + (request.param("purpose").equals("playback") ? "?purpose=playback" : ""), "size", 8 * bytes(state.data, episode, renditions(quality))),
                    "default_subtitle", LANGUAGES[0], "embedded_subtitle", "", "subtitle_url", subtitles,
                    "thumbnail_url", media + "thumbs.vtt", "thumbnail_small_url", media + "thumbs_small.vtt");
            String customData = "user_id=" + user.optString("id") + "&episode_id=" + episode.optString("id")
                    + "&purpose=" + request.param("purpose");
            return Reply.data(obj("license_url", obj("widevine", base + "/license/widevine", "playready", base + "/license/playready"),
                    "license_headers", array(List.of(obj("key", "X-Custom-Data", "value", customData))),
                    "episodes", array(List.of(entry))));
        });
        // A play token for an episode the user may watch: premium all, free trial those marked free_trial,
        // others (guest, expired) only AVOD episodes with medium AVOD.
        server.api("POST", "/v3/playback_tokens", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject body = request.json();
            geoCheck(state);
            JSONObject episode = state.episode(body.optString("title_id"), body.optString("episode_id"));
            long licenseEnd = episode.optLong("license_end", -1);
            if (licenseEnd > 0 && licenseEnd < ServerState.now()) {
                throw new Fail(Reply.error(401, "PlaybackNotPermittedError", "Permission", "LicenseInvalid"));
            }
            String refusal = refusal(user, episode, body.optString("medium"));
            if (refusal != null) {
                throw new Fail(Reply.error(401, "PlaybackNotPermittedError", refusal.equals("VIPOnly") ? "VIPOnly" : "Permission", refusal));
            }
            long now = ServerState.now();
            long end = now + 4 * 3600;
            if (!ServerState.role(user).equals("guest") && user.optLong("expires_at") > now) end = Math.min(end, user.optLong("expires_at"));
            String token = "pt-" + UUID.randomUUID();
            state.playbacks.put(token, obj("user_id", user.optString("id"), "title_id", body.optString("title_id"),
                    "episode_id", episode.optString("id"), "medium", body.optString("medium"), "created_at", now,
                    "expires_at", end));
            return Reply.data(set(playZone(state.playbacks.get(token)), "playback_token", token));
        });
        // Every 10 s while playing: the token must be the caller's, the user still allowed, and within the
        // user's stream limit (playbacks with a heartbeat in the last 30 s).
        server.api("POST", "/v3/heartbeat", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject playback = state.playbacks.get(request.json().optString("playback_token"));
            if (playback == null) throw heartbeatError("InvalidPlaybackToken", "invalid playback token", null);
            JSONObject zone = playZone(playback);
            if (!playback.optString("user_id").equals(user.optString("id"))) {
                throw heartbeatError("PermissionDenied", "playback token of another user", zone);
            }
            String refusal = refusal(user, state.episodes.get(playback.optString("episode_id")), playback.optString("medium"));
            if (refusal != null) {
                String code = ServerState.role(user).equals("expired") ? "UserExpired" : refusal.equals("VIPOnly") ? "VIPOnly" : "PermissionDenied";
                throw heartbeatError(code, "playback not permitted", zone);
            }
            long now = ServerState.now();
            set(playback, "last_beat", now);
            int streams = 0;
            for (JSONObject other : state.playbacks.values()) {
                if (other.optString("user_id").equals(user.optString("id")) && other.optLong("last_beat") >= now - 30) streams++;
            }
            if (streams > state.streamLimit) throw heartbeatError("StreamingLimitReached", "streaming limit reached", zone);
            return Reply.data(zone);
        });
        // The licence server refuses every request (no key is given out); it keeps what it was sent.
        server.media("POST", "/license/(widevine|playready)", request ->
                Reply.error(403, "Forbidden", "LicenseRefused", "license refused"));

        server.media("GET", "/media/([^/]+)/(low|medium|high)\\.mpd", request ->
                Reply.text(200, "application/dash+xml", mpd(episode(state, request.group(0)), renditions(request.group(1)),
                        !request.param("purpose").equals("playback"))));
        server.media("GET", "/media/([^/]+)/(video-\\d+|audio)/(init\\.mp4|\\d+\\.m4s)", request -> {
            JSONObject episode = episode(state, request.group(0));
            String file = request.group(2);
            int number = file.equals("init.mp4") ? 0 : Integer.parseInt(file.replace(".m4s", ""));
            if (number > segments(episode)) throw new Fail(404, "NotFoundError", "no such segment");
            String representation = request.group(1);
            int length = representation.equals("audio") ? (number == 0 ? 32 : 48)
                    : number == 0 ? 64 : Integer.parseInt(representation.substring(6)) / 2;
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 31 + number * 7 + representation.length());
            return Reply.bytes(number == 0 ? "video/mp4" : "video/iso.segment", bytes);
        });
        server.media("GET", "/media/([^/]+)/sub_([^/]+)\\.vtt", request ->
                Reply.text(200, "text/vtt; charset=utf-8", subtitles(state.data, episode(state, request.group(0)), request.group(1))));
        server.media("GET", "/media/([^/]+)/thumbs(_small)?\\.vtt", request -> {
            JSONObject episode = episode(state, request.group(0));
            boolean small = request.group(1) != null;
            StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
            for (int i = 0; i < tiles(episode); i++) {
                int width = small ? 80 : 160;
                vtt.append(cueTimes(i, THUMBNAIL_SECONDS)).append("\nthumbs").append(small ? "_small" : "").append(".png#xywh=")
                        .append(i % 4 * width).append(',').append(i / 4 * width * 9 / 16).append(',')
                        .append(width).append(',').append(width * 9 / 16).append("\n\n");
            }
            return Reply.text(200, "text/vtt; charset=utf-8", vtt.toString());
        });
        server.media("GET", "/media/([^/]+)/thumbs(_small)?\\.png", request -> {
            int tiles = tiles(episode(state, request.group(0)));
            int width = request.group(1) != null ? 80 : 160;
            int height = width * 9 / 16;
            return Reply.bytes("image/png", png(4 * width, (tiles + 3) / 4 * height,
                    (x, y) -> 0x203040 + (y / height * 4 + x / width) * 0x181008));
        });
        server.media("GET", "/images/([^/]+)\\.png", request -> {
            int color = request.group(0).hashCode() & 0x7f7f7f | 0x303030;
            int width = AccountApi.parse(request.param("w"), 320);
            int height = AccountApi.parse(request.param("h"), 180);
            return Reply.bytes("image/png", png(width, height, (x, y) -> x < 8 || y < 8 ? 0xffffff : color));
        });
        // The VAST tag of remote_config's in-stream ads: no ad in it (no fill).
        server.media("GET", "/ads/vast\\.xml", request -> Reply.text(200, "application/xml", "<VAST version=\"3.0\"/>"));
    }

    /** Why the user may not play the episode (VIPOnly or Permission), or null. */
    private static String refusal(JSONObject user, JSONObject episode, String medium) {
        String role = ServerState.role(user);
        if (role.equals("premium")) return null;
        if (role.equals("freetrial")) return episode.optBoolean("free_trial", true) ? null : "Permission";
        return episode.optBoolean("is_avod") && medium.equals("AVOD") ? null : "VIPOnly";
    }

    private static void geoCheck(ServerState state) {
        if (!state.country.equals("tw")) throw new Fail(403, "Forbidden", "Forbidden: geo-restriction");
    }

    private static JSONObject playZone(JSONObject playback) {
        long created = playback.optLong("created_at");
        long expires = playback.optLong("expires_at");
        return obj("play_zone", obj("created_at", created, "expires_at", expires), "play_zone_length", expires - created);
    }

    private static Fail heartbeatError(String code, String message, JSONObject zone) {
        return new Fail(Reply.coded(401, "PlaybackError", code, message, zone));
    }

    private static JSONObject episode(ServerState state, String id) {
        JSONObject episode = state.episodes.get(id);
        if (episode == null) throw new Fail(404, "NotFoundError", "episode not found");
        return episode;
    }

    /** How many video heights a quality allows. */
    private static int renditions(String quality) {
        return quality.equals("low") ? 1 : quality.equals("medium") ? 2 : 3;
    }

    private static int segments(JSONObject episode) {
        return (int) ((episode.optLong("duration") + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS);
    }

    /** The bytes of a download at the best of the allowed heights: video, audio and the subtitles. */
    private static long bytes(JSONObject data, JSONObject episode, int renditions) {
        int count = segments(episode);
        long bytes = 64 + (long) count * HEIGHTS[renditions - 1] / 2 + 32 + count * 48L;
        for (String language : LANGUAGES) bytes += subtitles(data, episode, language).getBytes(StandardCharsets.UTF_8).length;
        return bytes;
    }

    /** The episode's mezzanines.dash: its MPD and the download size (bits) at each height. */
    static JSONObject dash(String base, JSONObject data, JSONObject episode) {
        JSONObject sizes = obj();
        for (int i = 0; i < HEIGHTS.length; i++) set(sizes, HEIGHTS[i] + "p", 8 * bytes(data, episode, i + 1));
        return obj("uri", base + "/media/" + episode.optString("id") + "/high.mpd", "sizes", sizes);
    }

    /** protectedMedia: Widevine ContentProtection on the video (downloads); playback MPDs have none. */
    static String mpd(JSONObject episode, int renditions, boolean protectedMedia) throws Exception {
        long duration = episode.optLong("duration");
        String template = "<SegmentTemplate timescale=\"1000\" duration=\"" + SEGMENT_SECONDS * 1000
                + "\" startNumber=\"1\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\"/>\n";
        StringBuilder xml = new StringBuilder("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\""
                + " type=\"static\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" minBufferTime=\"PT2S\""
                + " mediaPresentationDuration=\"PT" + duration + "S\">\n"
                + "<ProgramInformation><Title>" + episode.optString("title") + "</Title></ProgramInformation>\n"
                + "<Period id=\"1\" start=\"PT0S\" duration=\"PT" + duration + "S\">\n"
                + "<AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n" + template);
        String pssh = pssh(episode.optString("id"));
        // The video Representations take their mimeType from the set, as DASH allows; audio and text declare their own.
        for (int i = 0; i < renditions; i++) {
            xml.append("<Representation id=\"video-").append(HEIGHTS[i]).append("\" codecs=\"avc1.4d401f\"")
                    .append(" width=\"").append(WIDTHS[i]).append("\" height=\"").append(HEIGHTS[i])
                    .append("\" frameRate=\"24\" bandwidth=\"").append(HEIGHTS[i] * 4000).append("\">\n");
            if (protectedMedia) xml.append("<ContentProtection schemeIdUri=\"urn:uuid:").append(WIDEVINE).append("\" value=\"Widevine\">")
                    .append("<cenc:pssh>").append(pssh).append("</cenc:pssh></ContentProtection>\n");
            xml.append("</Representation>\n");
        }
        xml.append("</AdaptationSet>\n<AdaptationSet id=\"2\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"zh-Hant\">\n")
                .append(template).append("<Representation id=\"audio\" mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\"")
                .append(" audioSamplingRate=\"44100\" bandwidth=\"64000\"/>\n</AdaptationSet>\n");
        for (int i = 0; i < LANGUAGES.length; i++) {
            xml.append("<AdaptationSet id=\"").append(3 + i).append("\" contentType=\"text\" mimeType=\"text/vtt\" lang=\"")
                    .append(LANGUAGES[i]).append("\">\n<Representation id=\"text-").append(LANGUAGES[i])
                    .append("\" mimeType=\"text/vtt\" bandwidth=\"1000\"><BaseURL>sub_").append(LANGUAGES[i])
                    .append(".vtt</BaseURL></Representation>\n</AdaptationSet>\n");
        }
        return xml.append("</Period>\n</MPD>\n").toString();
    }

    /** A Widevine pssh box (base64) whose data names a key id made from the episode id. */
    private static String pssh(String episodeId) throws Exception {
        byte[] keyId = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(episodeId.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] data = new byte[18];
        data[0] = 0x12;
        data[1] = 0x10;
        System.arraycopy(keyId, 0, data, 2, 16);
        UUID system = UUID.fromString(WIDEVINE);
        ByteBuffer box = ByteBuffer.allocate(32 + data.length).putInt(32 + data.length).put("pssh".getBytes(StandardCharsets.US_ASCII))
                .putInt(0).putLong(system.getMostSignificantBits()).putLong(system.getLeastSignificantBits()).putInt(data.length).put(data);
        return Base64.getEncoder().encodeToString(box.array());
    }

    /** One cue per segment, the data file's lines in turn. */
    private static String subtitles(JSONObject data, JSONObject episode, String language) {
        JSONArray lines = data.optJSONObject("subtitle_lines").optJSONArray(language);
        if (lines == null) throw new Fail(404, "NotFoundError", "no subtitles in " + language);
        StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
        for (int i = 0; i < segments(episode); i++) {
            vtt.append(i + 1).append('\n').append(cueTimes(i, SEGMENT_SECONDS)).append('\n').append(lines.optString(i % lines.length()))
                    .append("\n\n");
        }
        return vtt.toString();
    }

    /** The sprite has one tile per THUMBNAIL_SECONDS of the episode. */
    private static int tiles(JSONObject episode) {
        return (int) ((episode.optLong("duration") + THUMBNAIL_SECONDS - 1) / THUMBNAIL_SECONDS);
    }

    private static String cueTimes(int index, int seconds) {
        return time(index * seconds * 1000) + " --> " + time(index * seconds * 1000 + seconds * 1000 - 500);
    }

    private static String time(int millis) {
        return String.format("%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }

    interface Pixels {
        int rgb(int x, int y);
    }

    /** A PNG (8-bit RGB) of the given pixels. */
    static byte[] png(int width, int height, Pixels pixels) {
        byte[] raw = new byte[height * (1 + 3 * width)];
        int at = 0;
        for (int y = 0; y < height; y++) {
            raw[at++] = 0;
            for (int x = 0; x < width; x++) {
                int rgb = pixels.rgb(x, y);
                raw[at++] = (byte) (rgb >> 16);
                raw[at++] = (byte) (rgb >> 8);
                raw[at++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
