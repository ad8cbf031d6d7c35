/*
 * Stands in for the Facebook SDK's login, which is not served here. Instead of a Facebook dialog
 * it signs in as one fixed account and hands out an access token that the stand-in server
 * (stubserver.StubServer) accepts: "fb:<username>", logging in as that user, made on first use.
 */
package signin;

public final class FacebookSignIn {

	public static final String ACCOUNT = "facebook_user";

	private FacebookSignIn() {
	}

	/**
	 * Always gives "fb:facebook_user", with no sign-in step.
	 */
	public static String getAccessToken() {
		return "fb:" + ACCOUNT;
	}
}
