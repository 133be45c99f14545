// Stand-in for Google Play services appindexing.AppIndex (not served): app indexing is not available here, so nothing is recorded.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.UnavailableApi;

public final class AppIndex {

	public static final Api<Api.ApiOptions.NoOptions> API = UnavailableApi.create("AppIndex.API");

	public static final AppIndexApi AppIndexApi = new AppIndexApi();

	private AppIndex() {
	}

	public static final class AppIndexApi {
		AppIndexApi() {
		}

		/**
		 * Records nothing here and returns an already-completed not-available Status, where the
		 * library reports the view to app indexing.
		 */
		public PendingResult<Status> start(GoogleApiClient aClient, Action aAction) {
			return PendingResults.immediatePendingResult(UnavailableApi.notAvailable("App indexing"));
		}

		public PendingResult<Status> end(GoogleApiClient aClient, Action aAction) {
			return PendingResults.immediatePendingResult(UnavailableApi.notAvailable("App indexing"));
		}
	}
}
