// Stand-in helper for the Play services APIs that are not served (auth.api.Auth, plus, appindexing): an Api whose client never connects.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class UnavailableApi {

	private UnavailableApi() {
	}

	/**
	 * An Api for GoogleApiClient.Builder.addApi whose client answers every connect with
	 * API_UNAVAILABLE, so the client's OnConnectionFailedListener runs.
	 */
	public static <O extends Api.ApiOptions> Api<O> create(String aName) {
		return new Api<O>(aName, new Api.zza<Client, O>() {
			@Override
			public Client zza(Context aContext, Looper aLooper, zzf aSettings, O aOptions,
					GoogleApiClient.ConnectionCallbacks aCallbacks, GoogleApiClient.OnConnectionFailedListener aListener) {
				return new Client();
			}
		}, new Api.zzc<Client>());
	}

	/** A Status that tells the API is not available here. */
	public static Status notAvailable(String aName) {
		return new Status(CommonStatusCodes.API_NOT_AVAILABLE, aName + " is not available");
	}

	private static final class Client implements Api.zzb {
		@Override
		public void zza(GoogleApiClient.zza aCallback) {
			aCallback.zza(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean isConnected() {
			return false;
		}

		@Override
		public void zza(zzp aAccountAccessor, Set<Scope> aScopes) {
		}

		@Override
		public boolean zzmE() {
			return false;
		}

		@Override
		public boolean zznb() {
			return false;
		}

		@Override
		public Intent zznc() {
			return null;
		}

		@Override
		public void dump(String aPrefix, FileDescriptor aFd, PrintWriter aWriter, String[] aArgs) {
		}

		@Override
		public IBinder zzoT() {
			return null;
		}
	}
}
