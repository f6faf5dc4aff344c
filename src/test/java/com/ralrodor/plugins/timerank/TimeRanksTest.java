/*
 * Each test starts a Server over a fresh JUnit temp folder, sometimes after writing config.yml,
 * and feeds it console lines through run, which captures what was printed while those lines ran.
 * To avoid waiting in real time, seed rewrites a player's stored login time and total through the
 * plug-in's Ebean database. The tests then check the printed text and the stored row. start must
 * run before run, row or seed, and restoreOut puts System.out back after every test.
 */
package com.ralrodor.plugins.timerank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plug-in through the stand-in server's console lines, and reads what it printed and
 * stored.
 */
class TimeRanksTest {
	/**
	 * Gold is listed before Silver and Iron, so key order differs from threshold order. The tests
	 * show playingTime is in minutes: 700 seconds reaches Silver (600) but not Iron (1800). Level
	 * NOTHING keeps the debug lines out of the log.
	 */
	static final String RANKS_OUT_OF_ORDER = "LOGGING:\n  level: NOTHING\n"
			+ "Gold:\n  playingTime: 60\n  command: say <player> is Gold\n"
			+ "Silver:\n  playingTime: 10\n  command: say <player> is Silver\n"
			+ "Iron:\n  playingTime: 30\n  command: say <player> is Iron\n";

	/**
	 * The plug-in's data folder is TimeRanks under this folder, so a second Server in the same
	 * test reopens the same config and SQLite file.
	 */
	@TempDir
	File folder;
	Server server;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final PrintStream stdout = System.out;

	void start(String config) throws Exception {
		if (config != null) {
			new File(folder, "TimeRanks").mkdirs();
			Files.writeString(new File(folder, "TimeRanks/config.yml").toPath(), config);
		}
		// Autoflush makes each println reach out at once. Output printed during enable is also
		// captured here, but run clears it.
		System.setOut(new PrintStream(out, true));
		server = new Server(folder);
	}

	@AfterEach
	void restoreOut() {
		System.setOut(stdout);
	}

	String run(String... lines) throws Exception {
		// The reset limits the returned text to these lines, which are handled in order.
		out.reset();
		for (String line : lines)
			server.handle(line);
		return out.toString();
	}

	PlayersTable row(String name) {
		// A name with no row gives null, so seed needs the player to have joined first.
		return server.getPlugin().getDatabase().find(PlayersTable.class).where().eq("name", name).findUnique();
	}

	void seed(String name, Long lastLogin, Long total) {
		final PlayersTable row = row(name);
		// A null lastLogin keeps the stored session start. A past time makes the open session
		// count as that many seconds.
		if (lastLogin != null)
			row.setLast_login(lastLogin);
		row.setTotal_login(total);
		server.getPlugin().getDatabase().update(row);
	}

	@Test
	void enableWritesConfigCreatesTableAndKeepsRowsOnRestart() throws Exception {
		start(null);
		assertTrue(new File(folder, "TimeRanks/config.yml").exists());
		run("join Alice");
		seed("Alice", null, 100L);
		// The new Server reads the same database file, so the seeded total of 100 survives the
		// restart.
		server = new Server(folder);
		assertEquals(100L, row("Alice").getTotal_login());
	}

	@Test
	void joinOpensSessionAndQuitAddsWholeSeconds() throws Exception {
		start(null);
		run("join Alice");
		assertEquals(0L, row("Alice").getLoginTimeCompleted());
		// The session began 125 seconds ago and the prior total was 10, so quitting stores 135 and
		// marks the session completed.
		seed("Alice", System.currentTimeMillis() - 125_000, 10L);
		run("quit Alice");
		assertEquals(135L, row("Alice").getTotal_login());
		assertEquals(1L, row("Alice").getLoginTimeCompleted());
		run("join Alice");
		seed("Alice", System.currentTimeMillis() - 100_000, 135L);
		// The reload between join and quit does not lose the session: 135 + 100 = 235.
		run("reload", "quit Alice");
		assertEquals(235L, row("Alice").getTotal_login());
	}

	@Test
	void playerSeesRankTimeAndNextRank() throws Exception {
		start(null);
		run("join Alice");
		// lastLogin is now, so the total stays 3700 s, which is 1 h 1 min 40 s. The next rank
		// shows its own 10-hour threshold.
		seed("Alice", System.currentTimeMillis(), 3700L);
		final String shown = run("as Alice timeranks");
		assertTrue(shown.contains("[Alice] §4Time Rank is §3Regular\n§6Days: 0 Hours: 1 Minutes: 1 Seconds: 40\n"
				+ "§4Next Rank is:§3Veteran\n§6Days: 0 Hours: 10 Minutes: 0 Seconds: 0"), shown);
	}

	@Test
	void reachingRankRunsItsCommandOnce() throws Exception {
		start(null);
		assertTrue(run("join Alice").contains("[Server] Welcome Alice, you are now a Newcomer\n"));
		// None of these lines repeats the Newcomer command, because the row remembers the last
		// command it ran.
		assertFalse(run("as Alice timeranks", "quit Alice", "join Alice").contains("[Server]"));
		assertEquals("say Welcome <player>, you are now a Newcomer", row("Alice").getLastCommandRun());
		seed("Alice", System.currentTimeMillis(), 3600L);
		assertTrue(run("as Alice timeranks").contains("[Server] Alice is now a Regular\n"));
	}

	/**
	 * Bob (4000 s = 1 h 6 min 40 s) comes before Alice (100 s). The header has spaces after its
	 * commas; the data lines do not.
	 */
	static final String REPORT = "Rank, Name, Total Login Time\n"
			+ "Regular,Bob,Days: 0 Hours: 1 Minutes: 6 Seconds: 40\n"
			+ "Newcomer,Alice,Days: 0 Hours: 0 Minutes: 1 Seconds: 40\n";

	void startWithTwoPlayers() throws Exception {
		start(null);
		// Words after a joining name become that player's permissions.
		run("join Alice", "join Bob timeranks.list");
		seed("Alice", System.currentTimeMillis(), 100L);
		seed("Bob", System.currentTimeMillis(), 4000L);
	}

	@Test
	void listShowsReportHighestFirst() throws Exception {
		startWithTwoPlayers();
		// The report goes out as one message with a single prefix. println adds a newline after
		// the report's own.
		assertTrue(run("as Bob timeranks list").endsWith("[Bob] " + REPORT + "\n"));
		assertEquals(REPORT + "\n", run("timeranks list"));
	}

	@Test
	void saveReportWritesFileInDataFolder() throws Exception {
		startWithTwoPlayers();
		run("timeranks savereport");
		assertEquals(REPORT, Files.readString(new File(folder, "TimeRanks/TimeRanks_Report.txt").toPath()));
	}

	@Test
	void consoleRanksOnlinePlayerAndCountsTime() throws Exception {
		start(null);
		run("join Alice");
		seed("Alice", System.currentTimeMillis() - 60_000, 0L);
		// Lowercase alice still finds Alice. The 60 open seconds go into the total, but the
		// session stays open.
		assertTrue(run("timeranks alice").startsWith("§4Time Rank is §3Newcomer\n§6Days: 0 Hours: 0 Minutes: 1"));
		assertEquals(60L, row("Alice").getTotal_login());
		assertEquals(0L, row("Alice").getLoginTimeCompleted());
	}

	@Test
	void stopClosesEveryOpenSession() throws Exception {
		start(null);
		run("join Alice", "join Bob", "join Carol", "quit Carol");
		seed("Alice", System.currentTimeMillis() - 5_000, 0L);
		seed("Carol", System.currentTimeMillis() - 5_000, 3L);
		// Alice's 5 seconds are added and her session closed. Bob's session is closed too. Carol
		// had already quit, so her seeded start time adds nothing to her 3.
		assertFalse(server.handle("stop"));
		assertEquals(5L, row("Alice").getTotal_login());
		assertEquals(1L, row("Alice").getLoginTimeCompleted());
		assertEquals(1L, row("Bob").getLoginTimeCompleted());
		assertEquals(3L, row("Carol").getTotal_login());
	}

	@Test
	void bypassPlayerKeepsTotalAndGetsNoRankCommand() throws Exception {
		start(null);
		// A bypass holder gets no rank command on join.
		assertFalse(run("join Carol timeranks.bypass").contains("[Server]"));
		seed("Carol", System.currentTimeMillis() - 60_000, 50L);
		assertEquals("[Carol] You have the permission timeranks.bypass, therefore your time is not being updated.\n",
				run("as Carol timeranks"));
		assertEquals(50L, row("Carol").getTotal_login());
	}

	@Test
	void onlyDebugLevelLogs() throws Exception {
		final List<String> logged = new ArrayList<String>();
		// Logger.getLogger returns the same logger the plug-in uses, and it outlives the test, so
		// the handler is removed in finally.
		final Logger logger = Logger.getLogger("TimeRanks");
		final Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			start(null);
			assertFalse(logged.contains("onEnableX: Initializing DB"));
			assertTrue(logged.contains("TimeRank Started"));
			// This overwrites config.yml and enables a new Server with debug logging.
			start(RANKS_OUT_OF_ORDER.replace("NOTHING", "debug"));
			assertTrue(logged.contains("onEnableX: Initializing DB"));
		} finally {
			logger.removeHandler(handler);
		}
	}

	@Test
	void rankIsLastReachedInKeyOrderAndNextIsSmallestGap() throws Exception {
		start(RANKS_OUT_OF_ORDER);
		run("join Alice");
		seed("Alice", System.currentTimeMillis(), 700L);
		String shown = run("as Alice timeranks");
		assertTrue(shown.contains("[Server] Alice is Silver\n"), shown);
		assertTrue(shown.contains("Time Rank is §3Silver\n"), shown);
		assertTrue(shown.contains("Next Rank is:§3Iron\n§6Days: 0 Hours: 0 Minutes: 30 Seconds: 0"), shown);
		// 90061 s is 1 day 1 h 1 min 1 s, which reaches all three ranks. The last one in key
		// order, Iron, is the rank, and no next rank is shown.
		seed("Alice", System.currentTimeMillis(), 90061L);
		shown = run("as Alice timeranks");
		assertTrue(shown.contains("Time Rank is §3Iron\n§6Days: 1 Hours: 1 Minutes: 1 Seconds: 1\n"), shown);
		assertFalse(shown.contains("Next Rank"), shown);
	}

	@Test
	void refusalsChangeNothing() throws Exception {
		start(null);
		run("join Alice");
		seed("Alice", System.currentTimeMillis() - 60_000, 7L);
		assertEquals("[Alice] You do not have permission to do this.\n", run("as Alice timeranks list"));
		assertEquals("[Alice] Unknown argument: foo\n", run("as Alice timeranks foo"));
		assertEquals("Please enter a player or a command\n", run("timeranks"));
		// Neither an unknown name nor an offline player prints anything. The quit adds Alice's 60
		// seconds: 7 + 60 = 67.
		assertEquals("", run("timeranks Nobody", "quit Alice", "timeranks Alice"));
		assertEquals(67L, row("Alice").getTotal_login());
	}
}
