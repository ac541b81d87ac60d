package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A second phone for the tests: a plain TCP client of the stand-in game server. It says hello with
 * a name, answers sync and ping as the app does, sends what the test gives it and keeps every
 * message it receives.
 */
public class TestPhone
{
	public final Player player;
	private final Socket socket;
	private final OutputStream out;
	private final List<JSONObject> received = new ArrayList<JSONObject>();

	public TestPhone(GameServer server, String name) throws IOException, JSONException
	{
		socket = new Socket(server.getHost(), server.getPort());
		out = socket.getOutputStream();
		Thread reader = new Thread(this::readLoop, "test-phone-" + name);
		reader.setDaemon(true);
		reader.start();
		send(GameServer.message("hello").put("text", "").put("platform", "android").put("lang", "en").put("protocolVersion", 16));
		player = server.getPlayer(await("hello").getJSONObject("text").getString("_id"));
		send(GameServer.message("updateDancercard").put("pName", name).put("avatar", "5"));
		await("clientSyncCompleted");
	}

	public void send(JSONObject message) throws IOException
	{
		synchronized (out)
		{
			out.write(FrameCodec.encode(message, 2));
			out.flush();
		}
	}

	/** Sends {func, key: value}. */
	public void send(String func, String key, Object value) throws IOException, JSONException
	{
		send(GameServer.message(func).put(key, value));
	}

	/** Takes the first message of this func received and not yet taken, waiting up to 5 s for it. */
	public JSONObject await(String func)
	{
		long end = System.currentTimeMillis() + 5000;
		synchronized (received)
		{
			while (true)
			{
				for (Iterator<JSONObject> it = received.iterator(); it.hasNext();)
				{
					JSONObject message = it.next();
					if (func.equals(message.optString("func")))
					{
						it.remove();
						return message;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new AssertionError("the second phone got no " + func);
				try
				{
					received.wait(left);
				}
				catch (InterruptedException e)
				{
					throw new AssertionError(e);
				}
			}
		}
	}

	public void close() throws IOException
	{
		socket.close();
	}

	private void readLoop()
	{
		FrameCodec.Reader reader = new FrameCodec.Reader();
		byte[] buffer = new byte[8192];
		try
		{
			InputStream in = socket.getInputStream();
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				reader.feed(buffer, 0, n);
				FrameCodec.Frame frame;
				while ((frame = reader.next()) != null)
					onMessage(frame.message);
			}
		}
		catch (IOException | JSONException e)
		{
			// closed
		}
	}

	private void onMessage(JSONObject message) throws IOException, JSONException
	{
		String func = message.optString("func");
		if (func.equals("sync"))
		{
			JSONObject echo = new JSONObject(message.getJSONObject("sync").toString());
			long now = System.currentTimeMillis();
			send(echo.put("func", "sync").put("r", now).put("t", now));
		}
		else if (func.equals("ping"))
		{
			send(GameServer.message("pong"));
		}
		synchronized (received)
		{
			received.add(message);
			received.notifyAll();
		}
	}
}
