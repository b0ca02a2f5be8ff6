import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The online ranking client. Each request is an HTTP GET to the score server at the JAD property
 * HiScore-URL (path and URL-encoded query, e.g. "scores?key=Track1%2F%25&name=%25&count=50"),
 * run on its own thread, one at a time. The reply reaches the screen through
 * GameCanvasScreen.setPendingAction: 1 success, 2 no connection or unreadable reply, 3 refused
 * (any status other than 200). Reply bodies are UTF-8 lines: the password for "register",
 * "rank\tname\ttime" rows for "scores" and "friends", nothing for "submit".
 * The account (name, password) is kept in the record store "hiscore".
 */
public class HiScore implements Runnable
{
	private static final String STORE = "hiscore";

	private String name = "          ";
	private String password = "";
	private TrackEntry[] entries = new TrackEntry[0];
	/** Path and query of the request in flight. */
	private String request;
	private volatile boolean busy;
	/** Set by close(): a reply still on its way is then dropped. */
	private boolean closed;

	public HiScore(GameCanvasScreen canvas)
	{
		// The canvas is not kept: replies go through the static GameCanvasScreen.setPendingAction.
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			name = in.readUTF();
			password = in.readUTF();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// No account stored yet.
		}
	}

	/** The ranking is offered only when the JAD names a score server. */
	public static boolean isSupported()
	{
		return GameCanvasScreen.getAppProperty("HiScore-URL") != null;
	}

	/** The name, padded with spaces to ten characters. */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = new StringBuffer().append(name).append("          ").toString().substring(0, 10);
		save();
	}

	/** The password the server gave at registration, or "" before that. */
	public String getPassword()
	{
		return password;
	}

	/** Creates the account, or confirms the stored one (the server then also takes the name). */
	public void register()
	{
		send(new StringBuffer().append("register?id=").append(encode(password))
				.append("&name=").append(encode(name.trim())).toString());
	}

	/** The table (1) and the order flag have a single meaning here: one table, fastest first. */
	public void requestScores(int table, String keyPattern, String namePattern, int order, int count)
	{
		send(new StringBuffer().append("scores?key=").append(encode(keyPattern))
				.append("&name=").append(encode(namePattern)).append("&count=").append(count).toString());
	}

	/** The times of the friends listed for this account on the server; the second pattern is unused. */
	public void requestFriends(String keyPattern, String namePattern)
	{
		send(new StringBuffer().append("friends?id=").append(encode(password))
				.append("&key=").append(encode(keyPattern)).toString());
	}

	/**
	 * Sends the time and returns 0. Without an account it registers instead and returns 1; the
	 * screen submits again after that reply.
	 */
	public int submitScore(int time, String key, String param)
	{
		if (password.length() == 0)
		{
			register();
			return 1;
		}
		send(new StringBuffer().append("submit?id=").append(encode(password))
				.append("&name=").append(encode(name.trim())).append("&key=").append(encode(key))
				.append("&time=").append(time).toString());
		return 0;
	}

	/** The rows of the last list reply. */
	public TrackEntry[] getEntries()
	{
		return entries;
	}

	public boolean isBusy()
	{
		return busy;
	}

	public void close()
	{
		closed = true;
	}

	/** Forgets the account; with store set the stored copy is deleted as well. */
	public void reset(boolean store)
	{
		name = "          ";
		password = "";
		if (store)
		{
			try
			{
				RecordStore.deleteRecordStore(STORE);
			}
			catch (Exception e)
			{
				// Nothing was stored.
			}
		}
	}

	private void send(String query)
	{
		request = query;
		busy = true;
		new Thread(this).start();
	}

	public void run()
	{
		String query = request;
		int result = 2;
		HttpConnection connection = null;
		InputStream in = null;
		try
		{
			connection = (HttpConnection) Connector.open(new StringBuffer()
					.append(GameCanvasScreen.getAppProperty("HiScore-URL")).append(query).toString());
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				result = 3;
			}
			else
			{
				in = connection.openInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1)
				{
					bytes.write(b);
				}
				read(query, new String(bytes.toByteArray(), "UTF-8"));
				result = 1;
			}
		}
		catch (Exception e)
		{
			// No server, or a reply that does not parse: result stays 2.
		}
		try
		{
			if (in != null)
			{
				in.close();
			}
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (Exception e)
		{
		}
		// Cleared before the report, so the screen may send its follow-up request at once.
		busy = false;
		if (!closed)
		{
			GameCanvasScreen.setPendingAction(result);
		}
	}

	private void read(String query, String body)
	{
		if (query.startsWith("register"))
		{
			password = body.trim();
			save();
			return;
		}
		Vector rows = new Vector();
		int start = 0;
		while (start < body.length())
		{
			int end = body.indexOf('\n', start);
			if (end == -1)
			{
				end = body.length();
			}
			String line = body.substring(start, end);
			start = end + 1;
			int nameStart = line.indexOf('\t') + 1;
			int timeStart = line.indexOf('\t', nameStart) + 1;
			if (nameStart == 0 || timeStart == 0)
			{
				continue;
			}
			TrackEntry entry = new TrackEntry();
			entry.rank = Integer.parseInt(line.substring(0, nameStart - 1));
			entry.name = line.substring(nameStart, timeStart - 1);
			entry.time = Integer.parseInt(line.substring(timeStart).trim());
			rows.addElement(entry);
		}
		entries = new TrackEntry[rows.size()];
		rows.copyInto(entries);
	}

	private void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			out.writeUTF(password);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// The account then lasts only for this session.
		}
	}

	/** URL-encodes the UTF-8 bytes of text; only letters and digits go unescaped. */
	private static String encode(String text)
	{
		StringBuffer out = new StringBuffer();
		try
		{
			byte[] bytes = text.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++)
			{
				int c = bytes[i] & 0xff;
				if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')
				{
					out.append((char) c);
				}
				else
				{
					out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		}
		catch (Exception e)
		{
			// MIDP always has UTF-8.
		}
		return out.toString();
	}
}
