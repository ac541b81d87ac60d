// Stand-in for the Google Cast SDK's com.google.android.gms.cast.Cast: the Cast API that a
// GoogleApiClient (the real one of play-services-base) connects to a cast device, and CastApi, which
// launches, joins, leaves and stops the receiver app, carries messages and sets the volume. The
// device is a ReceiverDevice on this machine, not a device reached through Google Play services.
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;

import java.io.IOException;

/**
 * Hands GoogleApiClient a Cast API whose CastClient is built from the CastOptions' device and
 * listener, and a CastApi whose calls go straight to the ReceiverDevice on this machine and return
 * results that are already complete. Only these calls and listener events exist, which is fewer
 * than in the Google Cast SDK.
 */
public final class Cast
{
    static final Api.ClientKey<CastClient> CLIENT_KEY = new Api.ClientKey<CastClient>();

    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API",
        new Api.AbstractClientBuilder<CastClient, CastOptions>()
        {
            @Override
            public CastClient buildClient(Context context, Looper looper, ClientSettings settings, CastOptions options,
                                          GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                          GoogleApiClient.OnConnectionFailedListener failedListener)
            {
                if (options == null)
                    throw new IllegalArgumentException("Cast.API needs CastOptions");
                return new CastClient(looper, options.device, options.listener, connectionCallbacks);
            }
        }, CLIENT_KEY);

    public static final CastApi CastApi = new CastApiImpl();

    private Cast()
    {
    }

    /**
     * The calls a sender makes on a connected cast device. Results arrive on the client's looper.
     */
    public interface CastApi
    {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, LaunchOptions launchOptions);

        PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId);

        PendingResult<Status> leaveApplication(GoogleApiClient client);

        PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId);

        void setVolume(GoogleApiClient client, double volume) throws IOException;

        double getVolume(GoogleApiClient client);

        ApplicationMetadata getApplicationMetadata(GoogleApiClient client);

        String getApplicationStatus(GoogleApiClient client);

        PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;
    }

    public static final class CastOptions implements Api.ApiOptions.HasOptions
    {
        final CastDevice device;
        final Listener listener;

        private CastOptions(Builder builder)
        {
            device = builder.device;
            listener = builder.listener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener)
        {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder
        {
            private final CastDevice device;
            private final Listener listener;

            private Builder(CastDevice device, Listener listener)
            {
                if (device == null)
                    throw new IllegalArgumentException("CastDevice parameter cannot be null");
                this.device = device;
                this.listener = listener;
            }

            public CastOptions build()
            {
                return new CastOptions(this);
            }
        }
    }

    /**
     * Events of the receiver app and of the device, on the client's looper.
     */
    public static class Listener
    {
        /**
         * Only these two events exist here; the SDK's Listener also reports changes of the
         * application status and metadata, so a status change on the device is never announced to
         * a sender.
         */
        public void onApplicationDisconnected(int statusCode)
        {
        }

        public void onVolumeChanged()
        {
        }
    }

    public interface MessageReceivedCallback
    {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result
    {
        ApplicationMetadata getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    private static final class ConnectionResultImpl implements ApplicationConnectionResult
    {
        private final Status status;
        private final ApplicationMetadata metadata;
        private final String applicationStatus;
        private final String sessionId;
        private final boolean wasLaunched;

        ConnectionResultImpl(Status status, ApplicationMetadata metadata, String applicationStatus, String sessionId, boolean wasLaunched)
        {
            this.status = status;
            this.metadata = metadata;
            this.applicationStatus = applicationStatus;
            this.sessionId = sessionId;
            this.wasLaunched = wasLaunched;
        }

        @Override
        public Status getStatus()
        {
            return status;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata()
        {
            return metadata;
        }

        @Override
        public String getApplicationStatus()
        {
            return applicationStatus;
        }

        @Override
        public String getSessionId()
        {
            return sessionId;
        }

        @Override
        public boolean getWasLaunched()
        {
            return wasLaunched;
        }
    }

    private static final class CastApiImpl implements CastApi
    {
        /**
         * The connected Cast client of a GoogleApiClient; IllegalStateException if it is not connected.
         */
        private static CastClient connected(GoogleApiClient client)
        {
            CastClient castClient = client.getClient(CLIENT_KEY);
            if (castClient == null || !castClient.isConnected())
                throw new IllegalStateException("not connected to a device");
            return castClient;
        }

        private static ReceiverDevice device(CastClient castClient)
        {
            ReceiverDevice device = ReceiverDevice.get(castClient.getDevice().getDeviceId());
            if (device == null || device.getCastDevice() != castClient.getDevice())
                throw new IllegalStateException("the device has left the network");
            return device;
        }

        private static PendingResult<ApplicationConnectionResult> connectionResult(GoogleApiClient client, ReceiverDevice.Session session,
                                                                                  int failureCode, boolean wasLaunched)
        {
            ApplicationConnectionResult result;
            if (session == null)
                result = new ConnectionResultImpl(new Status(failureCode), null, null, null, false);
            else
                result = new ConnectionResultImpl(new Status(CommonStatusCodes.SUCCESS), session.metadata, session.statusText, session.id, wasLaunched);
            // The result is complete before it is returned, so await() does not wait; with the
            // SDK, launching or joining completes only after the device answers.
            return PendingResults.immediatePendingResult(result, client);
        }

        private static PendingResult<Status> status(GoogleApiClient client, int code)
        {
            return PendingResults.immediatePendingResult(new Status(code), client);
        }

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, LaunchOptions launchOptions)
        {
            CastClient castClient = connected(client);
            boolean relaunch = launchOptions != null && launchOptions.getRelaunchIfRunning();
            ReceiverDevice.Session running = device(castClient).getSession();
            boolean launch = relaunch || running == null || !running.metadata.getApplicationId().equals(applicationId);
            ReceiverDevice.Session session = device(castClient).join(castClient, applicationId, launch);
            return connectionResult(client, session, ReceiverDevice.APPLICATION_NOT_FOUND, launch);
        }

        @Override
        public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId)
        {
            CastClient castClient = connected(client);
            ReceiverDevice.Session session = device(castClient).join(castClient, applicationId, false);
            return connectionResult(client, session, ReceiverDevice.APPLICATION_NOT_RUNNING, false);
        }

        @Override
        public PendingResult<Status> leaveApplication(GoogleApiClient client)
        {
            CastClient castClient = connected(client);
            boolean left = device(castClient).leave(castClient);
            return status(client, left ? CommonStatusCodes.SUCCESS : ReceiverDevice.APPLICATION_NOT_RUNNING);
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId)
        {
            CastClient castClient = connected(client);
            boolean stopped = device(castClient).stop(castClient, sessionId);
            return status(client, stopped ? CommonStatusCodes.SUCCESS : ReceiverDevice.APPLICATION_NOT_RUNNING);
        }

        @Override
        public void setVolume(GoogleApiClient client, double volume) throws IOException
        {
            if (Double.isNaN(volume) || volume < 0 || volume > 1)
                throw new IllegalArgumentException("Volume cannot be " + volume);
            CastClient castClient = connected(client);
            device(castClient).setVolume(volume);
        }

        @Override
        public double getVolume(GoogleApiClient client)
        {
            return device(connected(client)).getVolume();
        }

        @Override
        public ApplicationMetadata getApplicationMetadata(GoogleApiClient client)
        {
            CastClient castClient = connected(client);
            ReceiverDevice.Session session = device(castClient).getSession();
            return session != null && session.id.equals(castClient.getSessionId()) ? session.metadata : null;
        }

        @Override
        public String getApplicationStatus(GoogleApiClient client)
        {
            ReceiverDevice.Session session = device(connected(client)).getSession();
            return session == null ? null : session.statusText;
        }

        @Override
        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message)
        {
            // Only a null or empty namespace is refused here; the SDK also checks the namespace's
            // length and that it begins with urn:x-cast:.
            if (namespace == null || namespace.isEmpty())
                throw new IllegalArgumentException("namespace cannot be empty");
            CastClient castClient = connected(client);
            boolean sent = device(castClient).receive(castClient, namespace, message);
            return status(client, sent ? CommonStatusCodes.SUCCESS : ReceiverDevice.APPLICATION_NOT_RUNNING);
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException
        {
            if (namespace == null || namespace.isEmpty())
                throw new IllegalArgumentException("namespace cannot be empty");
            connected(client).setChannel(namespace, callbacks);
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException
        {
            if (namespace == null || namespace.isEmpty())
                throw new IllegalArgumentException("namespace cannot be empty");
            connected(client).setChannel(namespace, null);
        }
    }
}
