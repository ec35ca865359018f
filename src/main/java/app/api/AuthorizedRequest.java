package app.api;

import account.AccountSession;
import api.ApiError;
import api.HttpMethod;
import eventbus.EventBus;

/**
 * Base class for API requests that require authentication.
 */
public abstract class AuthorizedRequest extends ApiRequest {

	public enum AuthError {
		UNAUTHORIZED
	}

	public AuthorizedRequest(HttpMethod httpMethod, String path) {
		super(httpMethod, path);

		// The token is read once, when the request is built.
		addHeader("Authorization", "Bearer " + AccountSession.getSharedInstance().getToken());
	}

	@Override
	protected boolean shouldDeliverError(ApiError error) {
		boolean result = super.shouldDeliverError(error);

		// Read after super.shouldDeliverError has replaced response with the status from the error
		// body.
		String msg = getResponse().getMessage().toLowerCase();

		// A 401 with either auth message, or a 403 explicit deny, posts UNAUTHORIZED and forces
		// delivery even if super suppressed it.
		if ((error.getCode() == 401
				&& (msg.equals("unauthorized")
				|| msg.equals("invalid auth token")))
				|| (error.getCode() == 403
				&& msg.equals("user is not authorized to access this resource with an explicit deny"))) {
			EventBus.Companion.getInstance().post(AuthError.UNAUTHORIZED);
			result = true;
		}

		return result;
	}
}
