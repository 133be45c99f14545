/*
 * Stands in for the user service (W2: CreateAnonymousUser, RegisterUser, GetUserDetails, ForgotPassword),
 * the sign-in service (W3: signUp, signIn, signOut, addAuthentication) and the rephrase statistics
 * (W4: UserApprovedRephrase, GetRephraseApprovalCount). A plain stand-in: it keeps in memory the accounts
 * it was given and refuses a wrong password or an unknown user, with the error types the app reads.
 */
package stubs.server;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Accounts {

	/** Rephrases a user may approve in a week. */
	static final int WEEKLY_REPHRASE_APPROVALS = 10;
	private static final String GINGER_USER = "GingerUser";

	private static final class Account {
		final String id;
		String userName;
		String email;
		String password;
		final Set<String> providers = new LinkedHashSet<String>();

		Account(String aId) {
			id = aId;
		}
	}

	private final Map<String, Account> iById = new HashMap<String, Account>();
	/** user name (lower case) -> account */
	private final Map<String, Account> iByName = new HashMap<String, Account>();
	/** sign-in token -> user identifier */
	private final Map<String, String> iSessions = new HashMap<String, String>();
	/** user identifier + "/" + ISO week -> approved rephrases */
	private final Map<String, Integer> iApprovals = new HashMap<String, Integer>();
	private int iNextId = 1;

	private Account create() {
		Account a = new Account(String.format(Locale.ROOT, "u%06d", iNextId++));
		iById.put(a.id, a);
		return a;
	}

	private Account named(String aUserName) {
		return aUserName == null ? null : iByName.get(aUserName.trim().toLowerCase(Locale.ROOT));
	}

	private void name(Account aAccount, String aUserName) {
		aAccount.userName = aUserName.trim();
		iByName.put(aAccount.userName.toLowerCase(Locale.ROOT), aAccount);
	}

	synchronized JSONObject createAnonymousUser() throws JSONException {
		return new JSONObject().put("CreateAnonymousUserResult", new JSONObject().put("UserName", create().id));
	}

	/** Registers the e-mail (once: a second call gives the same user). */
	synchronized JSONObject registerUser(StandInServer.Request r) throws JSONException {
		String email = r.param("email").trim();
		if (email.isEmpty())
			return StandInServer.serverException("ArgumentException", "email is needed");
		Account a = named(r.param("username").isEmpty() ? email : r.param("username"));
		if (a == null) {
			a = create();
			name(a, r.param("username").isEmpty() ? email : r.param("username"));
			a.email = email;
			a.providers.add(r.param("authenticationProvider").isEmpty() ? GINGER_USER : r.param("authenticationProvider"));
		}
		return new JSONObject().put("RegisterUserResult", new JSONObject().put("UserIdentifier", a.id));
	}

	synchronized JSONObject userDetails(StandInServer.Request r) throws JSONException {
		Account a = iById.get(r.param("userIdentifier"));
		if (a == null)
			return StandInServer.serverException("UserDoesNotExistException", "no user " + r.param("userIdentifier"));
		JSONObject details = new JSONObject().put("UserIdentifier", a.id);
		if (a.userName != null)
			details.put("UserName", a.userName).put("Email", a.email);
		return new JSONObject().put("GetUserDetailsResult", details);
	}

	synchronized JSONObject forgotPassword(StandInServer.Request r) throws JSONException {
		Account a = named(r.param("username"));
		if (a == null)
			return StandInServer.serverException("UserDoesNotExistException", "no user " + r.param("username"));
		return new JSONObject().put("ForgotPasswordResult", true);
	}

	private static JSONObject signError(String aType, String aDescription) throws JSONException {
		return new JSONObject().put("success", false).put("errorType", aType).put("errorDescription", aDescription);
	}

	private JSONObject signedIn(Account aAccount) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		iSessions.put(token, aAccount.id);
		return new JSONObject().put("success", true).put("token", token)
				.put("userInfo", new JSONObject().put("UserIdentifier", aAccount.id));
	}

	private static String provider(JSONObject aBody) {
		String provider = aBody.optString("authenticationProvider");
		return provider.isEmpty() ? GINGER_USER : provider;
	}

	synchronized JSONObject signUp(JSONObject aBody) throws JSONException {
		if (aBody.optString("apiKey").isEmpty())
			return signError("InvalidAPIKeyException", "an API key is needed");
		String userName = aBody.optString("userName").trim();
		if (userName.isEmpty())
			userName = aBody.optString("email").trim();
		if (userName.isEmpty())
			return signError("ArgumentException", "a user name is needed");
		Account existing = named(userName);
		if (existing != null) {
			if (existing.providers.contains(provider(aBody)))
				return signError("UserAlreadyExistsException", "user " + userName + " exists");
			return signError("UserExistsWithDifferentAuthenticationException", "user " + userName + " signs in otherwise")
					.put("existingAuthenticationProviders", new JSONArray(existing.providers));
		}
		String provider = provider(aBody);
		if (provider.equals(GINGER_USER) && aBody.optString("password").isEmpty())
			return signError("ArgumentException", "a password is needed");
		Account a = create();
		name(a, userName);
		a.email = aBody.optString("email", userName);
		a.password = aBody.optString("password");
		a.providers.add(provider);
		return signedIn(a);
	}

	/** A GingerUser signs in with the password; Facebook and GooglePlus users have been checked by their provider. */
	synchronized JSONObject signIn(JSONObject aBody) throws JSONException {
		if (aBody.optString("apiKey").isEmpty())
			return signError("InvalidAPIKeyException", "an API key is needed");
		Account a = named(aBody.optString("userName"));
		if (a == null)
			return signError("UserDoesNotExistException", "no user " + aBody.optString("userName"));
		String provider = provider(aBody);
		if (!a.providers.contains(provider))
			return signError("UserExistsWithDifferentAuthenticationException", "user signs in otherwise")
					.put("existingAuthenticationProviders", new JSONArray(a.providers));
		if (provider.equals(GINGER_USER) && !aBody.optString("password").equals(a.password))
			return signError("UnauthorizedAccessException", "wrong password");
		return signedIn(a);
	}

	synchronized JSONObject signOut(String aToken) throws JSONException {
		return new JSONObject().put("success", iSessions.remove(aToken) != null);
	}

	/** Links a new way of signing in to an account, once the existing one is proven. */
	synchronized JSONObject addAuthentication(JSONObject aBody) throws JSONException {
		JSONObject existing = aBody.optJSONObject("existingUserAuthentication");
		JSONObject added = aBody.optJSONObject("newAuthentication");
		if (existing == null || added == null)
			return signError("ArgumentException", "existingUserAuthentication and newAuthentication are needed");
		Account a = named(existing.optString("username"));
		if (a == null)
			return signError("UserDoesNotExistException", "no user " + existing.optString("username"));
		String provider = provider(existing);
		if (!a.providers.contains(provider) || provider.equals(GINGER_USER) && !existing.optString("password").equals(a.password))
			return signError("UnauthorizedAccessException", "the existing authentication does not hold");
		String newProvider = provider(added);
		a.providers.add(newProvider);
		if (newProvider.equals(GINGER_USER))
			a.password = added.optString("password");
		if (!added.optString("username").isEmpty() && named(added.optString("username")) == null)
			iByName.put(added.optString("username").trim().toLowerCase(Locale.ROOT), a);
		return new JSONObject().put("success", true).put("providers", new JSONArray(a.providers));
	}

	synchronized String userForToken(String aToken) {
		return iSessions.get(aToken);
	}

	/** W4: {"WeeklyApprovalsLeft"}, after adding numberOfApprovals when aApprove. */
	synchronized JSONObject rephraseApprovals(StandInServer.Request r, boolean aApprove) throws JSONException {
		String user = r.param("userIdentifier");
		if (user.isEmpty())
			return StandInServer.serverException("UserDoesNotExistException", "a user identifier is needed");
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		String key = user + "/" + today.get(IsoFields.WEEK_BASED_YEAR) + "-" + today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
		int count = iApprovals.containsKey(key) ? iApprovals.get(key) : 0;
		if (aApprove)
			count += Math.max(0, StandInServer.parseInt(r.param("numberOfApprovals"), 0));
		iApprovals.put(key, count);
		return new JSONObject().put("WeeklyApprovalsLeft", Math.max(0, WEEKLY_REPHRASE_APPROVALS - count));
	}
}
