/*
 * Queues HTTP requests onto one background thread and routes each response either to native code
 * or to a Java listener. Both ExecuteRequest overloads return at once. A single-thread executor
 * then runs the NetworkRequestExecutor tasks one at a time, in submission order.
 */
package com.calranor.privacycore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkRequest
{
    private boolean debugLog = true;
    /**
     * One worker thread per instance, so a slow request delays every later one on the same
     * instance.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public NetworkRequest()
    {
        Logger.logVerbose(debugLog, "NetworkRequest()");
        // This library provides the native OnResponseReceived.
        System.loadLibrary("MxPrivacyCore");
    }

    public void ExecuteRequest(long callback,
                               long state,
                               @NonNull String url,
                               @NonNull String method,
                               @NonNull String[] requestHeaders,
                               int timeout,
                               @Nullable String body)
    {
        Logger.logVerbose(debugLog, "ExecuteRequest");
        // callback and state are opaque values handed back unchanged to the native handler,
        // letting native code match the response to its request. debugLog is copied now, so a
        // later SetDebugLog does not affect a queued task.
        executor.execute(new NetworkRequestExecutor(debugLog, this::OnResponseReceived, callback, state, url, method, requestHeaders, timeout, body));
    }

    public void	ExecuteRequest(@NonNull String url,
                               @NonNull String method,
                               NetworkRequestEvents callback,
                               @NonNull String[] requestHeaders,
                               int timeout,
                               @Nullable String body)
    {
        Logger.logVerbose(debugLog, "ExecuteRequest (Java)");
        // Java listeners receive 0 for both callback and state.
        executor.execute(new NetworkRequestExecutor(debugLog, callback, 0, 0, url, method, requestHeaders, timeout, body));
    }

    /**
     * Invoked on the executor thread, not on the thread that called ExecuteRequest.
     */
    public native void	OnResponseReceived(long callback, long state, int response_code, String response, String[] responseHeaders);

    public void	SetDebugLog(boolean value)
    {
        debugLog = value;
    }

}
