package localserver;

import static localserver.Json.array;
import static localserver.Json.copy;
import static localserver.Json.obj;
import static localserver.Json.set;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The local server's state, all in memory: the content of data.json, users and their sessions, and what the app's
 * requests changed. The public fields and setters are for tests (read the fields under this object's lock); the
 * setters give the server conditions a test needs (maintenance, an old app version, a country, a stream limit, expired
 * tokens, a role, a child-lock PIN, a purchase Play knows of, a TV pairing code).
 */
public final class ServerState {

    final String base;
    final JSONObject data;
    final Map<String, JSONObject> titles = new LinkedHashMap<>();
    final Map<String, JSONObject> episodes = new HashMap<>();
    final Map<String, String> titleOfEpisode = new HashMap<>();

    /** Users by id (user JSON as the app reads it, plus the server's own keys "childlock_pin" and "device_id"). */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Access token -> user id, refresh token -> user id. */
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, String> refreshTokens = new HashMap<>();
    final Set<String> expiredTokens = new HashSet<>();
    /** User id -> title id -> time added (s). */
    public final Map<String, Map<String, Long>> favorites = new HashMap<>();
    /** User id -> title id -> {episode_id, last_played_offset, is_complete, updated_at}. */
    public final Map<String, Map<String, JSONObject>> history = new HashMap<>();
    /** User id -> title id -> rating. */
    public final Map<String, Map<String, Double>> ratings = new HashMap<>();
    /** Comment id -> ids of the users who like it. */
    public final Map<String, Set<String>> commentLikes = new HashMap<>();
    /** Family invite code -> family id; a code is removed when it is used. */
    public final Map<String, String> inviteCodes = new HashMap<>();
    /** TV pairing codes waiting for a phone, and code -> user id once paired. */
    public final Set<String> pairCodes = new HashSet<>();
    public final Map<String, String> pairedCodes = new HashMap<>();
    /** Account integration: user id -> the one-time code last sent to one of its contact ways. */
    public final Map<String, String> otpCodes = new HashMap<>();
    /** Purchase token -> product id, as Play would know them (only a test grants one); token -> user once verified. */
    public final Map<String, String> playPurchases = new HashMap<>();
    public final Map<String, String> verifiedPurchases = new HashMap<>();
    /** Playback token -> {user_id, title_id, episode_id, medium, created_at, expires_at, last_beat once it beats}. */
    public final Map<String, JSONObject> playbacks = new HashMap<>();
    /** Push access tokens issued, and device id -> the registration the app sent. */
    public final Set<String> pushTokens = new HashSet<>();
    public final Map<String, JSONObject> pushDevices = new HashMap<>();
    /** Feedback forms and problem reports received. */
    public final List<JSONObject> feedback = new ArrayList<>();
    public final List<JSONObject> reports = new ArrayList<>();

    String serviceState;
    String serviceMessage = "";
    String country = "tw";
    String minimumAppVersion = "0";
    int streamLimit = 2;

    ServerState(String base, JSONObject data) {
        this.base = base;
        this.data = data;
        long now = now();
        JSONArray titleArray = data.optJSONArray("titles");
        for (int i = 0; i < titleArray.length(); i++) addTitle(titleArray.optJSONObject(i), now);
        JSONArray userArray = data.optJSONArray("users");
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject user = userArray.optJSONObject(i);
            days(user, "expires_in_days", "expires_at", now);
            users.put(user.optString("id"), user);
        }
        JSONObject codes = data.optJSONObject("family_invites");
        for (Iterator<String> it = codes.keys(); it.hasNext(); ) {
            String code = it.next();
            inviteCodes.put(code, codes.optString(code));
        }
    }

    /** Turns a relative date of the data file ("in N days") into seconds since the epoch. */
    private static void days(JSONObject object, String from, String to, long now) {
        if (object.has(from)) set(object, to, now + object.optLong(from) * 86400);
        object.remove(from);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- conditions a test sets

    /** "Maintenance" or "ServiceDown" makes every API path answer 503 with that subtype and message; null clears. */
    public synchronized void setServiceState(String subtype, String message) {
        serviceState = subtype;
        serviceMessage = message;
    }

    /** The country v3/ipcheck reports for the caller ("tw" by default); outside "tw" playback is geo-restricted. */
    public synchronized void setCountry(String country) {
        this.country = country;
    }

    /** App versions below this one get must_update from v3/service_status. */
    public synchronized void setMinimumAppVersion(String version) {
        minimumAppVersion = version;
    }

    /** How many playbacks one user may have running at once (2 by default). */
    public synchronized void setStreamLimit(int limit) {
        streamLimit = limit;
    }

    /** Every access token issued so far expires (v3/auth/verify_token answers 403 "token expired"). */
    public synchronized void expireTokens() {
        expiredTokens.addAll(tokens.keySet());
    }

    public synchronized void setRole(String userId, String role) {
        set(users.get(userId), "role", role);
    }

    public synchronized void setChildLockPin(String userId, String pin) {
        set(users.get(userId), "childlock_pin", pin);
    }

    /** A purchase Play knows of (the billing stand-in's purchase token a test granted). */
    public synchronized void grantPlayPurchase(String purchaseToken, String productId) {
        playPurchases.put(purchaseToken, productId);
    }

    /** A title added to the catalogue (its id, title and fields as the data file has them); it joins the theme and
     *  field collections (e.g. genre:drama) that match it. */
    public synchronized void addTitle(JSONObject title) {
        addTitle(title, now());
    }

    /** The title and its seasons' episodes, each episode with its license end and DASH manifest. */
    private void addTitle(JSONObject title, long now) {
        titles.put(title.optString("id"), title);
        JSONArray series = title.optJSONArray("series");
        for (int s = 0; series != null && s < series.length(); s++) {
            JSONArray list = series.optJSONObject(s).optJSONArray("episodes");
            for (int e = 0; e < list.length(); e++) {
                JSONObject episode = list.optJSONObject(e);
                days(episode, "license_end_in_days", "license_end", now);
                set(episode, "mezzanines", obj("dash", MediaApi.dash(base, data, episode)));
                episodes.put(episode.optString("id"), episode);
                titleOfEpisode.put(episode.optString("id"), title.optString("id"));
            }
        }
    }

    /** A code a TV shows to pair with the phone's account. */
    public synchronized void addPairCode(String code) {
        pairCodes.add(code);
    }

    // ---------------------------------------------------------------- users and sessions

    /** The user of the request's bearer token, or null. */
    JSONObject userOf(LocalServer.Received request) {
        String authorization = request.header("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        String userId = tokens.get(token);
        return userId == null ? null : users.get(userId);
    }

    JSONObject requireUser(LocalServer.Received request) {
        JSONObject user = userOf(request);
        if (user == null) throw new LocalServer.Fail(401, "Unauthorized", "unauthorized");
        return user;
    }

    JSONObject requireMember(LocalServer.Received request) {
        JSONObject user = requireUser(request);
        if (role(user).equals("guest")) throw new LocalServer.Fail(403, "Forbidden", "guest user not allow");
        return user;
    }

    /** The role now: a premium or trial membership whose expiry has passed is "expired". */
    static String role(JSONObject user) {
        String role = user.optString("role");
        long expiresAt = user.optLong("expires_at", 0);
        boolean paid = role.equals("premium") || role.equals("freetrial");
        return paid && expiresAt > 0 && expiresAt < now() ? "expired" : role;
    }

    JSONObject createUser(String prefix, String role) {
        String id = prefix + (users.size() + 1);
        JSONObject user = obj("id", id, "role", role, "type", "general", "paymentType", "", "name", "", "email", "",
                "phone", "", "isInitialized", true, "hasPaid", false, "lastSignedIn", now());
        users.put(id, user);
        return user;
    }

    /** The user JSON the app reads. */
    static JSONObject publicUser(JSONObject user) {
        JSONObject copy = copy(user);
        copy.remove("childlock_pin");
        copy.remove("device_id");
        return set(copy, "role", role(user));
    }

    /** A new session for the user: the user JSON with auth {token, refreshToken}. */
    JSONObject signIn(JSONObject user) {
        String refreshToken = "rt-" + UUID.randomUUID();
        refreshTokens.put(refreshToken, user.optString("id"));
        JSONObject answer = signInByDevice(user);
        set(answer.optJSONObject("auth"), "refreshToken", refreshToken);
        return answer;
    }

    /** A guest's sign-in: a token and no refresh token (the guest's next start signs in by device id again). */
    JSONObject signInByDevice(JSONObject user) {
        String token = "at-" + UUID.randomUUID();
        tokens.put(token, user.optString("id"));
        set(user, "lastSignedIn", now());
        return set(publicUser(user), "auth", obj("token", token));
    }

    // ---------------------------------------------------------------- titles as a user sees them

    JSONObject title(String id) {
        JSONObject title = titles.get(id);
        if (title == null) throw new LocalServer.Fail(404, "NotFoundError", "title not found");
        return title;
    }

    JSONObject episode(String titleId, String episodeId) {
        JSONObject episode = episodes.get(episodeId);
        if (episode == null || !titleOfEpisode.get(episodeId).equals(titleId)) {
            throw new LocalServer.Fail(404, "NotFoundError", "episode not found");
        }
        return episode;
    }

    /** The title with the user's favorite, rating and last played episode, and the rating of all users. */
    JSONObject titleFor(JSONObject title, JSONObject user) {
        JSONObject copy = copy(title);
        String id = title.optString("id");
        double sum = title.optDouble("user_rating", 0) * title.optInt("user_rating_count", 0);
        int count = title.optInt("user_rating_count", 0);
        for (Map<String, Double> byTitle : ratings.values()) {
            if (byTitle.containsKey(id)) {
                sum += byTitle.get(id);
                count++;
            }
        }
        if (count > 0) {
            set(copy, "user_rating", Math.round(sum / count * 10) / 10.0);
            set(copy, "user_rating_count", count);
        }
        if (user == null) return copy;
        String userId = user.optString("id");
        Double rating = ratings.getOrDefault(userId, Map.of()).get(id);
        set(copy, "user_actions", obj("is_favorite", favorites.getOrDefault(userId, Map.of()).containsKey(id),
                "rating", rating == null ? 0 : rating));
        JSONObject played = history.getOrDefault(userId, Map.of()).get(id);
        JSONArray series = copy.optJSONArray("series");
        for (int s = 0; played != null && series != null && s < series.length(); s++) {
            JSONArray list = series.optJSONObject(s).optJSONArray("episodes");
            for (int e = 0; e < list.length(); e++) {
                JSONObject episode = list.optJSONObject(e);
                if (episode.optString("id").equals(played.optString("episode_id"))) {
                    set(episode, "last_played", obj("last_played_offset", played.optLong("last_played_offset"),
                            "is_complete", played.optBoolean("is_complete"), "updated_at", played.optLong("updated_at")));
                    set(copy, "last_played_episode", copy(episode));
                }
            }
        }
        return copy;
    }

    JSONArray titlesFor(Iterable<JSONObject> list, JSONObject user) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject title : list) result.add(titleFor(title, user));
        return array(result);
    }
}
