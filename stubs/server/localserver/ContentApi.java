package localserver;

import static localserver.Json.array;
import static localserver.Json.copy;
import static localserver.Json.obj;
import static localserver.Json.set;

import localserver.LocalServer.Fail;
import localserver.LocalServer.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Service status, config, ads, country, titles, collections, title lists, packages, comments, push, feedback, reports. */
final class ContentApi {

    private ContentApi() {
    }

    static void register(LocalServer server) {
        ServerState state = server.state;

        // must_update when the app's version (X-KKTV-App-Version) is below the minimum a test set.
        server.api("GET", "/v3/service_status", request -> {
            JSONObject status = state.data.optJSONObject("service_status");
            String version = request.header("X-KKTV-App-Version");
            boolean mustUpdate = compareVersions(version == null ? "0" : version, state.minimumAppVersion) < 0;
            String current = status.optString("current_version");
            if (compareVersions(current, state.minimumAppVersion) < 0) current = state.minimumAppVersion;
            return Reply.data(obj("stage", status.optString("stage"), "app_version", obj("android", obj(
                    "must_update", mustUpdate, "current_version", current, "update_message", status.optString("update_message")))));
        });
        server.api("GET", "/v3/remote_config", request -> Reply.data(state.data.optJSONObject("remote_config")));
        // The promotions whose adTarget names the caller's role.
        server.api("GET", "/v3/ads", request -> {
            JSONObject user = state.userOf(request);
            String role = user == null ? "guest" : ServerState.role(user);
            List<JSONObject> ads = new ArrayList<>();
            JSONArray all = state.data.optJSONArray("ads");
            for (int i = 0; i < all.length(); i++) {
                if (List.of(all.optJSONObject(i).optString("adTarget").split(",")).contains(role)) ads.add(all.optJSONObject(i));
            }
            return Reply.data(obj("ads", array(ads)));
        });
        server.api("GET", "/v3/ipcheck", request -> Reply.data(obj("country", state.country)));

        server.api("GET", "/v3/titles/([^/]+)", request ->
                Reply.data(state.titleFor(state.title(request.group(0)), state.userOf(request))));
        // Related: titles sharing a genre or theme, most shared first.
        server.api("GET", "/v3/titles/([^/]+)/related_titles", request -> {
            JSONObject title = state.title(request.group(0));
            Set<String> names = names(title);
            List<JSONObject> related = new ArrayList<>();
            for (JSONObject other : state.titles.values()) {
                if (other != title && shared(names, other) > 0) related.add(other);
            }
            related.sort(Comparator.comparingInt(other -> -shared(names, other)));
            return Reply.data(obj("titles", state.titlesFor(related, state.userOf(request))));
        });
        // Recommendation: the other titles, best rated first.
        server.api("GET", "/v3/titles/([^/]+)/related_titles_rdc", request -> {
            JSONObject title = state.title(request.group(0));
            List<JSONObject> others = new ArrayList<>(state.titles.values());
            others.remove(title);
            others.sort(Comparator.comparingDouble(other -> -other.optDouble("user_rating", 0)));
            return Reply.data(obj("titles", state.titlesFor(others, state.userOf(request))));
        });

        // A collection of the data file, or "<field>:<name>" (e.g. genre:drama, theme:免費); every other query
        // parameter but page, page_size and sort (0 latest, 1 most favorited, 2 best rated) filters by a title field.
        server.api("GET", "/v3/collections/([^/]+)", request -> {
            String id = request.group(0);
            JSONObject defined = state.data.optJSONObject("collections").optJSONObject(id);
            List<JSONObject> items = new ArrayList<>();
            if (defined != null) {
                JSONArray ids = defined.optJSONArray("title_ids");
                for (int i = 0; i < ids.length(); i++) items.add(state.title(ids.optString(i)));
            } else if (id.contains(":")) {
                for (JSONObject title : state.titles.values()) {
                    if (matches(title, id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1))) items.add(title);
                }
            } else {
                throw new Fail(404, "NotFoundError", "collection not found");
            }
            if (request.query != null) {
                for (String pair : request.query.split("&")) {
                    String key = pair.replaceFirst("=.*", "");
                    if (!List.of("page", "page_size", "sort").contains(key)) {
                        items.removeIf(title -> !matches(title, key, request.param(key)));
                    }
                }
            }
            switch (request.param("sort")) {
                case "1":
                    items.sort(Comparator.comparingLong(title -> -favoriteCount(state, title)));
                    break;
                case "2":
                    items.sort(Comparator.comparingDouble(title -> -title.optDouble("user_rating", 0)));
                    break;
                default:
                    items.sort(Comparator.comparingInt(title -> -title.optInt("release_year")));
            }
            int page = Math.max(1, AccountApi.parse(request.param("page"), 1));
            int size = Math.max(1, AccountApi.parse(request.param("page_size"), 20));
            List<JSONObject> slice = items.subList(Math.min(items.size(), (page - 1) * size), Math.min(items.size(), page * size));
            return Reply.data(obj("items", state.titlesFor(slice, state.userOf(request)),
                    "filter", state.data.optJSONArray("collection_filters"),
                    "title", defined != null ? defined.optString("title") : id.substring(id.indexOf(':') + 1),
                    "page", page, "page_size", size, "total", items.size()));
        });
        // A curated title list (TitleListApi), all items or one page of them.
        server.api("GET", "/v3/title_lists/([^/]+)", request -> {
            JSONObject list = state.data.optJSONObject("title_lists").optJSONObject(request.group(0));
            if (list == null) throw new Fail(404, "NotFoundError", "title list not found");
            JSONObject answer = copy(list);
            answer.remove("title_ids");
            List<JSONObject> items = new ArrayList<>();
            JSONArray ids = list.optJSONArray("title_ids");
            for (int i = 0; i < ids.length(); i++) items.add(state.title(ids.optString(i)));
            int page = Math.max(1, AccountApi.parse(request.param("page"), 1));
            int size = Math.max(1, AccountApi.parse(request.param("page_size"), Math.max(1, items.size())));
            List<JSONObject> slice = items.subList(Math.min(items.size(), (page - 1) * size), Math.min(items.size(), page * size));
            set(answer, "id", request.group(0));
            set(answer, "page", page);
            set(answer, "total", items.size());
            return Reply.data(set(answer, "items", state.titlesFor(slice, state.userOf(request))));
        });
        server.api("GET", "/v3/product_packages", request -> {
            List<JSONObject> packages = new ArrayList<>();
            JSONArray all = state.data.optJSONArray("product_packages");
            for (int i = 0; i < all.length(); i++) {
                String platform = request.param("platform");
                if (platform.isEmpty() || platform.equals(all.optJSONObject(i).optString("platform"))) {
                    packages.add(all.optJSONObject(i));
                }
            }
            return Reply.data(obj("product_packages", array(packages)));
        });

        // Short comments of a title with their likes; selected = the given user likes it.
        server.api("GET", "/v1/comments", request -> {
            String userId = request.param("userId");
            List<JSONObject> self = new ArrayList<>();
            List<JSONObject> all = new ArrayList<>();
            JSONArray comments = state.data.optJSONObject("comments").optJSONArray(request.param("titleId"));
            for (int i = 0; comments != null && i < comments.length(); i++) {
                JSONObject comment = comments.optJSONObject(i);
                Set<String> likes = state.commentLikes.getOrDefault(comment.optString("id"), new HashSet<>());
                JSONObject shown = obj("id", comment.optString("id"), "comment", comment.optString("comment"),
                        "count", comment.optInt("likes") + likes.size(), "selected", likes.contains(userId));
                all.add(shown);
                if (!userId.isEmpty() && userId.equals(comment.optString("user_id"))) self.add(shown);
            }
            JSONObject user = state.users.get(userId);
            return Reply.data(obj("selfCreateComments", array(self), "allComments", array(all),
                    "maxCommentsLimit", state.data.optInt("max_comments"),
                    "isAdmin", user != null && user.optBoolean("comment_admin")));
        });
        server.api("PATCH", "/v1/comments/like", request -> {
            JSONObject body = request.json();
            JSONObject user = state.userOf(request);
            String userId = body.optString("userId");
            if (user == null || userId.isEmpty() || !userId.equals(user.optString("id"))) {
                throw new Fail(403, "Forbidden", "guest user not allow");
            }
            String commentId = body.optString("commentId");
            if (!commentExists(state, commentId)) throw new Fail(404, "NotFoundError", "comment not found");
            Set<String> likes = state.commentLikes.computeIfAbsent(commentId, k -> new HashSet<>());
            if (body.optBoolean("isLike")) likes.add(userId);
            else likes.remove(userId);
            return Reply.data(obj("commentId", commentId, "isLike", likes.contains(userId), "count", likes.size()));
        });

        // Push service: a client token, then the device's registration with it ("<type> <token>").
        server.api("POST", "/v1/token", request -> {
            JSONObject body = request.json();
            if (body.optString("client_id").isEmpty() || body.optString("client_secret").isEmpty()) {
                return Reply.json(401, obj("error", "invalid_client"));
            }
            String token = "push-" + UUID.randomUUID();
            state.pushTokens.add(token);
            return Reply.json(200, obj("access_token", token, "token_type", "Bearer", "expires_in", 600));
        });
        server.api("POST", "/v1/app-config", request -> {
            String authorization = request.header("Authorization");
            if (authorization == null || !state.pushTokens.contains(authorization.replaceFirst("^\\S+ ", ""))) {
                return Reply.json(401, obj("success", false, "message", "invalid token"));
            }
            JSONObject body = request.json();
            if (body.optString("device_id").isEmpty() || body.optString("device_token").isEmpty()) {
                return Reply.json(400, obj("success", false, "message", "device_id and device_token required"));
            }
            state.pushDevices.put(body.optString("device_id"), set(body, "updated_at", ServerState.now()));
            return Reply.json(200, obj("success", true));
        });

        // The customer-service form the WebView posts (FeedbackInfoBuilder's JSON): a page naming what arrived.
        server.api("POST", "/tw/service", request -> {
            JSONObject form = request.json();
            state.feedback.add(form);
            return Reply.text(200, "text/html; charset=utf-8", "<html><body><h1>Customer service</h1><p>Form "
                    + state.feedback.size() + " received for user " + form.optString("uid", "-") + ", app "
                    + form.optString("ver", "-") + ", " + form.length() + " fields.</p></body></html>");
        });
        // A problem report (ReportRequest).
        server.api("POST", "/v3/reports", request -> {
            JSONObject body = request.json();
            if (body.optString("category").isEmpty() || body.optString("content").isEmpty()) {
                throw new Fail(400, "BadRequest", "category and content required");
            }
            JSONObject user = state.userOf(request);
            String id = "r-" + (state.reports.size() + 1);
            state.reports.add(set(set(body, "id", id), "user_id", user == null ? "" : user.optString("id")));
            return Reply.data(obj("id", id));
        });
    }

    /** The package one of whose products has this Play product id, or null. */
    static JSONObject packageOf(ServerState state, String productId) {
        JSONArray all = state.data.optJSONArray("product_packages");
        for (int i = 0; i < all.length(); i++) {
            JSONArray products = all.optJSONObject(i).optJSONArray("products");
            for (int p = 0; p < products.length(); p++) {
                if (products.optJSONObject(p).optString("name").equals(productId)) return all.optJSONObject(i);
            }
        }
        return null;
    }

    /** Whether the title's field (or its plural) is, or holds an entry whose id or name is, the value. */
    static boolean matches(JSONObject title, String key, String value) {
        Object field = title.has(key) ? title.opt(key) : title.opt(key + "s");
        if (field instanceof JSONObject) return named((JSONObject) field, value);
        if (field instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) field).length(); i++) {
                Object item = ((JSONArray) field).opt(i);
                if (item instanceof JSONObject ? named((JSONObject) item, value) : value.equals(String.valueOf(item))) return true;
            }
            return false;
        }
        return field != null && value.equals(String.valueOf(field));
    }

    private static boolean named(JSONObject item, String value) {
        return value.equals(item.optString("id")) || value.equals(item.optString("name"));
    }

    /** The genre and theme names of a title. */
    private static Set<String> names(JSONObject title) {
        Set<String> names = new HashSet<>();
        for (String key : new String[]{"genres", "themes"}) {
            JSONArray list = title.optJSONArray(key);
            for (int i = 0; list != null && i < list.length(); i++) names.add(list.optJSONObject(i).optString("name"));
        }
        return names;
    }

    private static int shared(Set<String> names, JSONObject other) {
        Set<String> shared = names(other);
        shared.retainAll(names);
        return shared.size();
    }

    private static long favoriteCount(ServerState state, JSONObject title) {
        return state.favorites.values().stream().filter(map -> map.containsKey(title.optString("id"))).count();
    }

    private static boolean commentExists(ServerState state, String commentId) {
        JSONObject comments = state.data.optJSONObject("comments");
        for (String titleId : (Iterable<String>) comments::keys) {
            JSONArray list = comments.optJSONArray(titleId);
            for (int i = 0; i < list.length(); i++) {
                if (list.optJSONObject(i).optString("id").equals(commentId)) return true;
            }
        }
        return false;
    }

    /** Compares dotted versions ("1.10.0" > "1.9.2"). */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int difference = AccountApi.parse(i < left.length ? left[i].replaceAll("\\D", "") : "0", 0)
                    - AccountApi.parse(i < right.length ? right[i].replaceAll("\\D", "") : "0", 0);
            if (difference != 0) return difference;
        }
        return 0;
    }
}
