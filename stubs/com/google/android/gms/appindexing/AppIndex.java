// Stand-in for Google's App Indexing API (play-services-appindexing): AppIndex.API is a real
// play-services Api, so GoogleApiClient.Builder.addApi accepts it. Its client talks to no
// service: it connects at once and indexes nothing.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Lets GoogleApiClient.Builder take AppIndex.API even where Google Play services is absent; any
 * client built from it ignores the ClientSettings, options and failure listener it is given.
 */
public final class AppIndex {

	private static final Api.ClientKey<LocalClient> CLIENT_KEY = new Api.ClientKey<LocalClient>();

	private static final Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
			new Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions>() {
				@Override
				public LocalClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
						GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
					return new LocalClient(context, looper, callbacks);
				}
			};

	public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppIndex.API", CLIENT_BUILDER, CLIENT_KEY);

	private AppIndex() {
	}

	private static final class LocalClient implements Api.Client {
		private final Context context;
		private final Handler handler;
		private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
		private volatile boolean connected = false;

		LocalClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
			this.context = context;
			handler = new Handler(looper);
			this.connectionCallbacks = connectionCallbacks;
		}

		/**
		 * Reports the binding and then the connection, on the client's own thread, as
		 * GoogleApiClient requires.
		 */
		@Override
		public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					connected = true;
					callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
					connectionCallbacks.onConnected(null);
				}
			});
		}

		@Override
		public void disconnect() {
			handler.removeCallbacksAndMessages(null);
			connected = false;
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public boolean isConnecting() {
			return false;
		}

		@Override
		public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
		}

		@Override
		public boolean requiresSignIn() {
			return false;
		}

		@Override
		public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
			callbacks.onSignOutComplete();
		}

		@Override
		public boolean requiresAccount() {
			return false;
		}

		@Override
		public boolean requiresGooglePlayServices() {
			// Returns false, so this API does not call for Play services, whereas the real App
			// Indexing client is served by Google Play services.
			return false;
		}

		@Override
		public boolean providesSignIn() {
			return false;
		}

		@Override
		public Intent getSignInIntent() {
			return null;
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
			writer.println(prefix + "AppIndex local client, connected=" + connected);
		}

		@Override
		public IBinder getServiceBrokerBinder() {
			return null;
		}

		@Override
		public Feature[] getRequiredFeatures() {
			return new Feature[0];
		}

		@Override
		public String getEndpointPackageName() {
			return context.getPackageName();
		}

		@Override
		public int getMinApkVersion() {
			return 0;
		}

		@Override
		public Feature[] getAvailableFeatures() {
			return new Feature[0];
		}
	}
}
