package localserver;

import static localserver.Json.array;
import static localserver.Json.obj;
import static localserver.Json.set;

import localserver.LocalServer.Fail;
import localserver.LocalServer.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sign-in, sessions, the user, family, pairing, child lock, favorites, watch history, ratings, purchases. */
final class AccountApi {

    private AccountApi() {
    }

    static void register(LocalServer server) {
        ServerState state = server.state;

        // Device (guest) sign-in: the X-Device-ID header names the device; one guest user per device, and no refresh
        // token (a guest signs in by device id again).
        server.api("POST", "/v3/auth/signin", request -> {
            String device = request.header("X-Device-ID");
            if (device == null || device.isEmpty()) throw new Fail(400, "BadRequest", "device id required");
            for (JSONObject user : state.users.values()) {
                if (device.equals(user.optString("device_id")) && user.optString("role").equals("guest")) {
                    return Reply.data(state.signInByDevice(user));
                }
            }
            return Reply.data(state.signInByDevice(set(state.createUser("guest-", "guest"), "device_id", device)));
        });
        // A refresh token works once: it gives a new token and a new refresh token.
        server.api("POST", "/v3/auth/refresh_token", request -> {
            String userId = state.refreshTokens.remove(request.json().optString("refresh_token"));
            if (userId == null) throw new Fail(401, "Unauthorized", "unauthorized");
            return Reply.data(state.signIn(state.users.get(userId)));
        });
        server.api("GET", "/v3/auth/signout", request -> {
            String userId = state.requireUser(request).optString("id");
            state.tokens.remove(request.header("Authorization").replaceFirst("^Bearer ", ""));
            state.refreshTokens.values().removeIf(userId::equals);
            return Reply.data(obj());
        });
        server.api("GET", "/v3/auth/verify_token", request -> {
            String authorization = request.header("Authorization");
            String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
            if (!state.tokens.containsKey(token)) throw new Fail(401, "Unauthorized", "invalid auth token");
            if (state.expiredTokens.contains(token)) throw new Fail(403, "Forbidden", "token expired");
            return Reply.data(obj("user_id", state.tokens.get(token)));
        });
        // Phone sign-in (internal tokens): an unknown phone becomes a new member without a subscription.
        server.api("POST", "/v3/auth/internal-tokens", request -> {
            String phone = request.json().optString("phone");
            if (phone.isEmpty()) throw new Fail(400, "BadRequest", "phone required");
            for (JSONObject user : state.users.values()) {
                if (phone.equals(user.optString("phone"))) return Reply.data(state.signIn(user));
            }
            return Reply.data(state.signIn(set(state.createUser("u-", "expired"), "phone", phone)));
        });
        server.api("GET", "/v3/users/me", request -> Reply.data(ServerState.publicUser(state.requireUser(request))));

        server.api("POST", "/v3/auth/family", request -> {
            JSONObject user = state.requireMember(request);
            String family = state.inviteCodes.get(request.json().optString("code"));
            if (family == null) throw new Fail(400, "BadRequest", "not valid invite code");
            if (!user.optString("familyID").isEmpty()) throw new Fail(400, "BadRequest", "already in family plan");
            if (ServerState.role(user).equals("premium")) throw new Fail(400, "BadRequest", "vip not allow");
            long members = 0;
            long expiresAt = 0;
            for (JSONObject member : state.users.values()) {
                if (family.equals(member.optString("familyID"))) {
                    members++;
                    expiresAt = Math.max(expiresAt, member.optLong("expires_at"));
                }
            }
            if (members >= state.data.optJSONObject("family_limits").optInt(family)) {
                throw new Fail(400, "BadRequest", "exceed family limit");
            }
            state.inviteCodes.remove(request.json().optString("code"));
            set(user, "familyID", family);
            set(user, "role", "premium");
            set(user, "expires_at", expiresAt);
            return Reply.data(ServerState.publicUser(user));
        });
        server.api("POST", "/v3/auth/pair", request -> {
            JSONObject user = state.requireMember(request);
            String code = request.json().optString("code");
            if (!state.pairCodes.remove(code)) throw new Fail(400, "BadRequest", "invalid pair code");
            state.pairedCodes.put(code, user.optString("id"));
            return Reply.data(obj());
        });
        // Account integration: a one-time code goes to a contact way of an existing account; the right code signs
        // the caller in to that account (once).
        server.api("POST", "/v3/auth/integrate/otp", request -> {
            state.requireUser(request);
            JSONObject target = state.users.get(request.json().optString("user_id"));
            if (target == null) throw new Fail(404, "NotFoundError", "user not found");
            if (target.optString(request.json().optString("source")).isEmpty()) {
                throw new Fail(400, "BadRequest", "no such contact way");
            }
            String code = String.format("%06d", new java.util.Random().nextInt(1000000));
            state.otpCodes.put(target.optString("id"), code);
            return Reply.data(obj());
        });
        server.api("POST", "/v3/auth/integrate/verify", request -> {
            state.requireUser(request);
            String userId = request.json().optString("user_id");
            String code = state.otpCodes.get(userId);
            if (code == null || !code.equals(request.json().optString("code"))) {
                throw new Fail(400, "BadRequest", "invalid otp");
            }
            state.otpCodes.remove(userId);
            return Reply.data(state.signIn(state.users.get(userId)));
        });
        server.api("POST", "/v3/users/me/childlock", request -> {
            JSONObject user = state.requireUser(request);
            if (ServerState.role(user).equals("guest")) throw new Fail(400, "BadRequest", "guest user not allow");
            String pin = user.optString("childlock_pin");
            if (pin.isEmpty()) throw new Fail(400, "BadRequest", "password not set");
            if (!pin.equals(request.json().optString("childlock"))) throw new Fail(400, "BadRequest", "wrong password");
            return Reply.data(obj());
        });

        server.api("POST", "/v3/users/me/favorite_titles/([^/]+)", request -> {
            String userId = state.requireUser(request).optString("id");
            state.title(request.group(0));
            state.favorites.computeIfAbsent(userId, k -> new LinkedHashMap<>()).putIfAbsent(request.group(0), ServerState.now());
            return Reply.data(obj());
        });
        server.api("DELETE", "/v3/users/me/favorite_titles/([^/]+)", request -> {
            String userId = state.requireUser(request).optString("id");
            state.favorites.getOrDefault(userId, new HashMap<>()).remove(request.group(0));
            return Reply.data(obj());
        });
        // The favorites list: sort latest (by time added), follow_up (series still airing), expire_soon (licence
        // ending within 30 days, soonest first); pages from 1.
        server.api("GET", "/v3/users/me/favorite_titles", request -> {
            JSONObject user = state.requireUser(request);
            Map<String, Long> added = state.favorites.getOrDefault(user.optString("id"), new HashMap<>());
            List<JSONObject> latest = new ArrayList<>();
            added.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                    .forEach(entry -> latest.add(state.title(entry.getKey())));
            List<JSONObject> followUp = new ArrayList<>();
            List<JSONObject> expireSoon = new ArrayList<>();
            for (JSONObject title : latest) {
                if (!title.optBoolean("is_ending") && !title.optString("title_type").equals("film")) followUp.add(title);
                if (licenseEnd(title) < ServerState.now() + 30 * 86400L) expireSoon.add(title);
            }
            expireSoon.sort(Comparator.comparingLong(AccountApi::licenseEnd));
            String sort = request.param("sort");
            List<JSONObject> list = sort.equals("follow_up") ? followUp : sort.equals("expire_soon") ? expireSoon : latest;
            int page = Math.max(1, parse(request.param("page"), 1));
            int size = Math.max(1, parse(request.param("page_size"), 20));
            List<JSONObject> slice = list.subList(Math.min(list.size(), (page - 1) * size), Math.min(list.size(), page * size));
            boolean hasNext = page * size < list.size();
            return Reply.data(obj("titles", state.titlesFor(slice, user), "page", page, "page_size", size,
                    "total", list.size(), "has_next", hasNext, "next_page", hasNext ? page + 1 : page,
                    "summary", obj("latest", latest.size(), "follow_up", followUp.size(), "expire_soon", expireSoon.size())));
        });

        // Watch history: the titles with a last played episode, most recent first.
        server.api("GET", "/v3/users/me/watch_history", request -> {
            JSONObject user = state.requireUser(request);
            Map<String, JSONObject> played = state.history.getOrDefault(user.optString("id"), new HashMap<>());
            List<JSONObject> list = new ArrayList<>();
            played.entrySet().stream()
                    .sorted(Comparator.comparingLong(entry -> -entry.getValue().optLong("updated_at")))
                    .forEach(entry -> list.add(state.title(entry.getKey())));
            return Reply.data(obj("titles", state.titlesFor(list, user)));
        });
        server.api("DELETE", "/v3/users/me/watch_history", request -> {
            JSONObject user = state.requireUser(request);
            JSONArray ids = request.json().optJSONArray("title_ids");
            if (ids == null || ids.length() == 0) throw new Fail(400, "BadRequest", "title_ids required");
            Map<String, JSONObject> played = state.history.getOrDefault(user.optString("id"), new HashMap<>());
            List<String> deleted = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                if (played.remove(ids.optString(i)) != null) deleted.add(ids.optString(i));
            }
            return Reply.data(obj("deleted", array(deleted)));
        });
        // Last played: the newer record (by updated_at) wins.
        server.api("PUT", "/v3/users/me/last_played/([^/]+)", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject body = request.json();
            state.episode(request.group(0), body.optString("episode_id"));
            Map<String, JSONObject> played = state.history.computeIfAbsent(user.optString("id"), k -> new HashMap<>());
            JSONObject old = played.get(request.group(0));
            if (old == null || old.optLong("updated_at") <= body.optLong("updated_at")) {
                played.put(request.group(0), obj("episode_id", body.optString("episode_id"),
                        "last_played_offset", body.optLong("last_played_offset"), "is_complete", body.optBoolean("is_complete"),
                        "updated_at", body.optLong("updated_at")));
            }
            return Reply.data(obj());
        });
        server.api("POST", "/v3/users/me/title_rating", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject body = request.json();
            JSONObject title = state.title(body.optString("title_id"));
            double rating = body.optDouble("rating", 0);
            if (rating < 1 || rating > 5) throw new Fail(400, "BadRequest", "rating out of range");
            state.ratings.computeIfAbsent(user.optString("id"), k -> new HashMap<>()).put(title.optString("id"), rating);
            return Reply.data(obj("title_id", title.optString("id"), "rating", rating,
                    "user_rating", state.titleFor(title, null).optDouble("user_rating")));
        });

        // Purchase verification (PurchaseVerifier): the token must be one Play knows of for that product and not
        // verified before (IAB005 by another user, IAB006 by this one: both mean "consume it").
        server.api("POST", "/v3/users/me/purchases", request -> {
            JSONObject user = state.requireMember(request);
            JSONObject body = request.json();
            String token = body.optString("purchase_token");
            String productId = body.optString("product_id");
            String verifiedBy = state.verifiedPurchases.get(token);
            if (token.isEmpty()) throw purchaseError("IAB002", "purchase token required");
            if (verifiedBy != null && !verifiedBy.equals(user.optString("id"))) {
                throw purchaseError("IAB005", "purchase belongs to another user");
            }
            if (verifiedBy != null) throw purchaseError("IAB006", "purchase already verified");
            if (!state.playPurchases.containsKey(token)) throw purchaseError("IAB001", "purchase not found");
            if (!state.playPurchases.get(token).equals(productId)) throw purchaseError("IAB003", "product does not match");
            JSONObject productPackage = ContentApi.packageOf(state, productId);
            if (productPackage == null) throw purchaseError("IAB004", "unknown product");
            state.verifiedPurchases.put(token, user.optString("id"));
            long from = Math.max(ServerState.now(), user.optLong("expires_at"));
            set(user, "role", "premium");
            set(user, "paymentType", "iab");
            set(user, "hasPaid", true);
            set(user, "expires_at", from + productPackage.optLong("days") * 86400);
            return Reply.data(ServerState.publicUser(user));
        });
    }

    private static Fail purchaseError(String code, String message) {
        return new Fail(Reply.coded(400, "BadRequest", code, message, null));
    }

    /** The earliest licence end of the title's episodes (s), or Long.MAX_VALUE. */
    static long licenseEnd(JSONObject title) {
        long end = Long.MAX_VALUE;
        JSONArray series = title.optJSONArray("series");
        for (int s = 0; series != null && s < series.length(); s++) {
            JSONArray list = series.optJSONObject(s).optJSONArray("episodes");
            for (int e = 0; e < list.length(); e++) {
                long episodeEnd = list.optJSONObject(e).optLong("license_end", -1);
                if (episodeEnd > 0) end = Math.min(end, episodeEnd);
            }
        }
        return end;
    }

    static int parse(String number, int fallback) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
