import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server (a game server, not part of the MIDlet and not
 * rebuilt here). A plain Java SE program that keeps everything in memory while it runs:
 *   java -cp target/classes ScoreServer [port]      (default 8765, listens on the loopback only)
 * The game's HiScore talks to it with GET requests; replies are UTF-8 text, status 200 on success:
 *   register?id=&name=           creates an account (or confirms id, taking the new name) -> password
 *   submit?id=&name=&key=&time=  keeps the account's best time (ms) for the key, e.g. "Track1/Car2"
 *   scores?key=&name=&count=     "rank\tname\ttime" lines, fastest first, best time per player over
 *                                the keys matching the pattern ('%' is the wildcard), at most count
 *   friends?id=&key=             the same over the account's friends and itself; empty without friends
 *   friend?id=&name=             lists the players called name as friends of the account (no game
 *                                screen does this: use curl, e.g. curl 'localhost:8765/friend?id=..&name=..')
 * An unknown account gives 403, a missing or malformed parameter 400.
 */
public class ScoreServer
{
	static class Player
	{
		String name;
		Map<String, Integer> times = new HashMap<String, Integer>();
		Set<String> friends = new HashSet<String>();
	}

	static final Map<String, Player> players = new HashMap<String, Player>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// The default executor runs one exchange at a time, so the maps need no locking.
		server.createContext("/", ScoreServer::handle);
		server.start();
		System.out.println("ScoreServer listening on " + server.getAddress());
	}

	static void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		StringBuilder reply = new StringBuilder();
		try
		{
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			String command = exchange.getRequestURI().getPath().substring(1);
			Player player = players.get(query.get("id"));
			if (command.equals("register"))
			{
				String id = query.get("id");
				if (player == null)
				{
					do
					{
						id = String.valueOf(10000000 + random.nextInt(90000000));
					}
					while (players.containsKey(id));
					players.put(id, player = new Player());
				}
				player.name = clean(query.get("name"));
				reply.append(id).append('\n');
			}
			else if (command.equals("scores"))
			{
				rank(players.values(), pattern(query.get("key")), pattern(query.get("name")),
						Integer.parseInt(query.get("count")), reply);
			}
			else if (player == null)
			{
				status = 403;
			}
			else if (command.equals("submit"))
			{
				String key = query.get("key");
				int time = Integer.parseInt(query.get("time"));
				Integer best = player.times.get(key);
				if (best == null || time < best)
				{
					player.times.put(key, time);
				}
				player.name = clean(query.get("name"));
			}
			else if (command.equals("friends"))
			{
				List<Player> group = new ArrayList<Player>();
				for (String id : player.friends)
				{
					group.add(players.get(id));
				}
				if (!group.isEmpty())
				{
					group.add(player);
				}
				rank(group, pattern(query.get("key")), pattern("%"), Integer.MAX_VALUE, reply);
			}
			else if (command.equals("friend"))
			{
				String name = clean(query.get("name"));
				for (Map.Entry<String, Player> other : players.entrySet())
				{
					if (other.getValue() != player && other.getValue().name.equals(name))
					{
						player.friends.add(other.getKey());
					}
				}
			}
			else
			{
				status = 404;
			}
		}
		catch (RuntimeException e)
		{
			status = 400;
			reply.setLength(0);
		}
		System.out.println(status + " " + exchange.getRequestURI());
		byte[] body = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Best time of each player over the matching keys, fastest first; equal times share a rank. */
	static void rank(Iterable<Player> group, Pattern key, Pattern name, int count, StringBuilder reply)
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Player player : group)
		{
			Integer best = null;
			for (Map.Entry<String, Integer> time : player.times.entrySet())
			{
				if (key.matcher(time.getKey()).matches() && (best == null || time.getValue() < best))
				{
					best = time.getValue();
				}
			}
			if (best != null && name.matcher(player.name).matches())
			{
				rows.add(new Object[] {player.name, best});
			}
		}
		rows.sort((a, b) -> (Integer) a[1] - (Integer) b[1]);
		for (int i = 0, rank = 0; i < rows.size() && i < count; i++)
		{
			if (i == 0 || !rows.get(i)[1].equals(rows.get(i - 1)[1]))
			{
				rank = i + 1;
			}
			reply.append(rank).append('\t').append(rows.get(i)[0]).append('\t').append(rows.get(i)[1]).append('\n');
		}
	}

	/** A pattern where '%' stands for any run of characters and everything else is literal. */
	static Pattern pattern(String text)
	{
		StringBuilder regex = new StringBuilder();
		String[] parts = text.split("%", -1);
		for (int i = 0; i < parts.length; i++)
		{
			regex.append(i > 0 ? ".*" : "").append(parts[i].isEmpty() ? "" : Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	/** Names are trimmed and kept free of the reply's separators. */
	static String clean(String name)
	{
		return name.trim().replaceAll("[\t\r\n]", " ");
	}

	static Map<String, String> parse(String raw) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
				{
					query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return query;
	}
}
