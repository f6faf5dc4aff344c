// Stand-in for a Bukkit server, not a game server: it loads the one plug-in that plugin.yml on the
// class path names, and turns console lines into the player events and commands that reach it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import com.avaje.ebeaninternal.server.lib.ShutdownManager;

public class Server {
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> players = new TreeMap<String, Player>(String.CASE_INSENSITIVE_ORDER);
	private final CommandSender console = new CommandSender("CONSOLE", true, Collections.<String>emptySet());
	private final Map<String, Object> commands;
	private final JavaPlugin plugin;

	/** Loads and enables the plug-in, its data folder under pluginsFolder. */
	@SuppressWarnings("unchecked")
	public Server(File pluginsFolder) throws Exception {
		final Map<String, Object> description;
		try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
			description = new Yaml().load(in);
		}
		commands = (Map<String, Object>) description.get("commands");
		final String name = (String) description.get("name");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.initialize(this, name, new File(pluginsFolder, name), Boolean.TRUE.equals(description.get("database")));
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
		final Server server = new Server(new File("plugins"));
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		do {
			line = in.readLine();
			try {
				if (!server.handle(line == null ? "stop" : line))
					break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (line != null);
		// Shuts Ebean down now, while its classes can still be loaded, not later in its shutdown hook.
		ShutdownManager.shutdown();
	}

	/** One console line: join, quit, as, reload, stop or a console command. Returns false once stopped. */
	public boolean handle(String line) throws Exception {
		final String[] words = line.trim().split(" +");
		if (words[0].equals("join")) {
			final Player player = new Player(words[1], new HashSet<String>(Arrays.asList(words).subList(2, words.length)));
			players.put(player.getName(), player);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (words[0].equals("quit") || words[0].equals("as")) {
			final Player player = players.get(words[1]);
			if (player == null) {
				console.sendMessage(words[1] + " is not online");
			} else if (words[0].equals("as")) {
				dispatchCommand(player, line.trim().split(" +", 3)[2]);
			} else {
				pluginManager.callEvent(new PlayerQuitEvent(player));
				players.remove(words[1]);
			}
		} else if (words[0].equals("reload")) {
			plugin.onDisable();
			plugin.onEnable();
		} else if (words[0].equals("stop")) {
			plugin.onDisable();
			return false;
		} else if (!line.isBlank()) {
			dispatchCommand(console, line);
		}
		return true;
	}

	public JavaPlugin getPlugin() {
		return plugin;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/** Online players only. */
	public Player getPlayer(String name) {
		return players.get(name);
	}

	public Player[] getOnlinePlayers() {
		return players.values().toArray(new Player[0]);
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		final String[] words = commandLine.trim().split(" +");
		// Only the commands listed in plugin.yml reach the plug-in, and say just prints its text
		// after [Server]. A real server would also run its other built-in commands instead of
		// answering Unknown command.
		for (String command : commands.keySet())
			if (command.equalsIgnoreCase(words[0]))
				return plugin.onCommand(sender, new Command(command), words[0], Arrays.copyOfRange(words, 1, words.length));
		if (!words[0].equalsIgnoreCase("say")) {
			sender.sendMessage("Unknown command: " + words[0]);
			return false;
		}
		System.out.println("[Server] " + commandLine.trim().substring(3).trim());
		return true;
	}
}
