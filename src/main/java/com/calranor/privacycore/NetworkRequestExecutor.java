/*
 * Performs one blocking HTTP request with HttpURLConnection and reports the status code, body text
 * and response headers to a listener. Every request detail is given to the constructor, and run
 * executes once on a worker thread. A failure is caught and reported through the same listener
 * call, with the exception text as the body.
 */
package com.calranor.privacycore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NetworkRequestExecutor implements Runnable
{
	private final boolean debugLog;
	private final NetworkRequestEvents events;
	private final long callback;
	private final long state;
	private final String url;
	private final String method;
	private final String[] requestHeaders;
	private final int	timeout;
	private final String body;

	public NetworkRequestExecutor(boolean d, NetworkRequestEvents r, long c, long s, @NonNull String u, @NonNull String m, @NonNull String[] headers, int t, @Nullable String b)
	{
		debugLog = d;
		events = r;
		callback = c;
		state = s;
		url = u;
		// Uppercased once, so the POST check in run also matches "post" or "Post".
		method = m.toUpperCase(Locale.ROOT);
		requestHeaders = headers;
		timeout = t;
		body = b;
	}

	@Override
	public void run()
	{
		// -2 is what the listener gets if an exception occurs before a status code is read.
		int responseCode = -2;
		HttpURLConnection conn = null;

		try
		{
			// timeout is in seconds and applies separately to connecting and to reading: 15 gives
			// 15000 ms, and 0 means no limit.
			int			iTimeout = timeout * 1000;
			URL			iUrl = new URL(url);
			conn = (HttpURLConnection) iUrl.openConnection();

			conn.setRequestMethod(method);
			conn.setConnectTimeout(iTimeout);
			conn.setReadTimeout(iTimeout);
			// These defaults are set before the caller's headers, so a caller header with the same
			// name replaces them.
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
		  conn.setRequestProperty("Accept", "*/*");

			// requestHeaders is a flat name, value, name, value array; a trailing unpaired name is
			// skipped.
			for (int i = 0; i < requestHeaders.length - 1; i += 2)
			{
				Logger.logVerbose(debugLog, "Write Header [" + requestHeaders[i] + "] = " + requestHeaders[i + 1]);
				conn.setRequestProperty(requestHeaders[i], requestHeaders[i + 1]);
			}

			// Only POST sends a body; for any other method, body is ignored.
			if (method.equals("POST") && body != null)
			{
				conn.setDoOutput(true);
				OutputStream	os = conn.getOutputStream();
				byte[]				input = body.getBytes(StandardCharsets.UTF_8);

				os.write(input, 0, input.length);
			}

			conn.connect();

			responseCode = conn.getResponseCode();

			Logger.logVerbose(debugLog, "Response Code: " + responseCode);

			// Any 2xx code reads the input stream. Every other code reads the error stream, which
			// may be null and leaves the payload empty.
			InputStream			is = ((responseCode >= 200 && responseCode < 300) ? conn.getInputStream() : conn.getErrorStream());
			StringBuilder		payload = new StringBuilder();

			if (is != null)
			{
				char[]	buffer = new char[1024];
				// InputStreamReader decodes with the platform default charset.
				Reader	reader = new BufferedReader(new InputStreamReader(is));
				int			n;

				while ((n = reader.read(buffer, 0, buffer.length)) > 0)
				{
					payload.append(buffer, 0, n);
				}
			}

			Map<String, List<String>>		headers = conn.getHeaderFields();
			List<String>								header_list = new ArrayList<String>();
			String											val;

			// Flattened into name, value pairs like the request headers, keeping only the first
			// value of each header. HttpURLConnection lists the status line under a null key,
			// which becomes an empty name here.
			for (Map.Entry<String, List<String>> entries : headers.entrySet())
			{
					List<String>	list = entries.getValue();

					if (list == null)
					{
						val = "";
					}
					else
					{
						val = list.get(0);
					}

					final String	name = entries.getKey();
					header_list.add(name != null ? name : "");
					header_list.add(val != null ? val : "");
					Logger.logVerbose(debugLog, "Read Header [" + name + "] = " + val);
			}

			final String[] headers_array = new String[header_list.size()];
			header_list.toArray(headers_array);

			conn.disconnect();

			// Only 200 is logged as success; other 2xx codes still reach the listener with their
			// body but are logged as errors.
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				Logger.logError(debugLog, "Response Code: " + responseCode + ", Response Error: " + payload);
			}
			else
			{
				Logger.logVerbose(debugLog, "Response Payload: " + payload);
			}

			// Without a listener, the result is only logged.
			if (events != null)
			{
				events.OnResponseReceived(callback, state, responseCode, payload.toString(), headers_array);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if (conn != null)
			{
				conn.disconnect();
			}
			if (events != null)
			{
				// On failure the headers array is empty, and the code stays -2 unless the status
				// was already read.
				events.OnResponseReceived(callback, state, responseCode, e.toString(), new String[0]);
			}
		}

	}
}
