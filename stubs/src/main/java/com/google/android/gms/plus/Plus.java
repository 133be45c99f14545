// Stand-in for Google Play services plus.Plus (not served): Google+ is not available here.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.UnavailableApi;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

	public static final Api<Api.ApiOptions.NoOptions> API = UnavailableApi.create("Plus.API");

	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

	public static final Accounts AccountApi = new Accounts();

	public static final People PeopleApi = new People();

	private Plus() {
	}

	public static final class Accounts {
		Accounts() {
		}

		/** No account is signed in here. */
		public String getAccountName(GoogleApiClient aClient) {
			return null;
		}

		public void clearDefaultAccount(GoogleApiClient aClient) {
		}
	}

	public static final class People {
		People() {
		}

		/** No person is signed in here. */
		public Person getCurrentPerson(GoogleApiClient aClient) {
			return null;
		}
	}
}
