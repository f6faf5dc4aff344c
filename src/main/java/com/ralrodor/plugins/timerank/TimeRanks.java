/*
 * Bukkit plugin that measures each player's play time in the players table and grants time ranks.
 * Each top-level config section other than Logging defines a rank with a playingTime in minutes
 * and a console command. Joining opens a session by storing last_login with the flag set to 0;
 * quitting or disabling the plugin closes it by adding the elapsed seconds to total_login and
 * setting the flag to 1. The TimeRanks command closes and immediately reopens the session to bring
 * the total up to date, dispatches the qualifying rank command once, and shows or saves a report.
 * Every database helper looks the row up again by name with a fresh query.
 */
package com.ralrodor.plugins.timerank;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.Query;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.persistence.PersistenceException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class TimeRanks extends JavaPlugin implements Listener {
	/**
	 * Stays null until onEnable, which must run before onDisable or onCommand use it.
	 */
	TRLogger trLogger = null;
	
    public void onEnable(){
    	getServer().getPluginManager().registerEvents(this, this);
        final FileConfiguration config = getConfig();
        // Writes the loaded configuration out to config.yml in the data folder.
        saveConfig();
        
        // Created before initDB because initDB logs through it.
        this.trLogger = new TRLogger(getLogger(), config);
        trLogger.log("onEnableX: Initializing DB");
        
        initDB();
        trLogger.log("onEnableX: DB Initialized");        
        // Reopens the sessions that onDisable closed for players still online after a reload.
        for(Player player : getServer().getOnlinePlayers())
        	saveStartLoginTime(player.getName(), new Date().getTime());
    	
        getLogger().info("TimeRank Started");    	
    }
    
    public void onDisable(){
    	// Uses one timestamp for every open session, so all of them are closed at the same
    	// instant.
    	saveTotalLoginTimeForServerStop(new Date().getTime());
    	trLogger.log("onDisable: Completed");
    }
    
    /**
     * Console senders may use savereport, which writes a file, or list, which needs op or
     * timeranks.list; any other argument is treated as a player name. Players may only use list,
     * or give no argument to update and view their own rank. Returns true for this command so
     * Bukkit does not print its usage text.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    	Player player;        
    	trLogger.log("Processing cmd: "+label);
    	
        if (cmd.getName().equalsIgnoreCase("TimeRanks")) {
            if (!(sender instanceof Player)) {                
                if(args.length > 0) {
                	final String param = args[0];
                	if(param.equalsIgnoreCase("savereport")) {
                		saveReport(true, sender);
                	} else if(param.equalsIgnoreCase("list")) {
                		if(sender.isOp() || sender.hasPermission("timeranks.list")) {
                    		saveReport(false, sender);
                    	} else {
                    		sender.sendMessage("You do not have permission to do this.");
                    	}
                	} else {
                		// Shows the result to the console; the name must belong to an online
                		// player, or nothing happens.
                		timeRankUser(true, true, param, sender);
                	}
                } else {
                	sender.sendMessage("Please enter a player or a command");
                }
            } else {
            	player = (Player) sender;
            	
            	if(args.length > 0) {
            		final String param = args[0];
            		
            		if(param.equalsIgnoreCase("list")) {                		
                    	if(sender.isOp() || sender.hasPermission("timeranks.list")) {
                    		saveReport(false, sender);
                    	} else {
                    		sender.sendMessage("You do not have permission to do this.");
                    	}
                    } else {
                        sender.sendMessage("Unknown argument: " + param);
                    }
            	} else  {
            		timeRankUser(false, true, player.getName(), sender);
            	}
            }
            return true;
        }
        return false;
    }

    /**
     * Closes the open session and reopens it at the same timestamp, so the total includes time up
     * to now without losing or double-counting any of it. The total must be saved before
     * executeCommandTimeRank so the rank check sees fresh time. For example, with last_login at
     * 10:00:00 and a call at 10:30:00, 1800 seconds are added and last_login becomes 10:30:00.
     */
    protected void  timeRankUser( boolean fromConsole, 
    							  boolean displayMessage,
    							  String playerName, 
    							  CommandSender sender) {
    	Player player = null;
    	
    	// For console calls the name is resolved to an online player; offline names give null and
    	// return below.
    	if(fromConsole)
    		player = getServer().getPlayer(playerName);
    	else
    		player = (Player) sender;
    				
    	if(player == null) return;
    	
    	// Players with this permission never have their time updated here.
    	if(player.hasPermission("timeranks.bypass")) {
    		if(displayMessage)
    			sender.sendMessage("You have the permission timeranks.bypass, therefore your time is not being updated.");
    		return;
    	}
    	
    	if( playerExists(player.getName()) ) {
    		final Date currentTime = new Date();
    		final Long loginTime = currentTime.getTime(); 
    		    		
    		saveTotalLoginTime(player.getName(), loginTime);
    		executeCommandTimeRank(player.getName());
    		saveStartLoginTime(player.getName(), loginTime);
    		
    		if(displayMessage)
    			sender.sendMessage(displayTimeRank(player.getName()));
    		return;
    	}
    	
    	trLogger.log("Player does not exist in db: "+player.getName());
    	return;
    }
    
    @EventHandler
    public void onPlayerJoinEvent(PlayerJoinEvent event) {
    	final Date currentTime = new Date();
    	final Long loginTime = currentTime.getTime();
    	// Runs before the existence check, so a first-time player gets a row inserted here and is
    	// found below.
    	saveStartLoginTime(event.getPlayer().getName(), loginTime);
    	
    	final Player player = event.getPlayer();
    	 if(!player.hasPermission("timeranks.bypass")) {
	        // The rank check on join sees only time from earlier sessions, because this session
	        // has just begun.
	        if(playerExists(player.getName())) {
	            executeCommandTimeRank(player.getName());
	        } else {
	        	trLogger.log("Player does not exist in db: "+player.getName());
	        }
	        	
    		player.sendMessage(displayTimeRank(player.getName()));
    	}
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
    	trLogger.log("Player: " + event.getPlayer().getName() + " logged out");
    	
    	final Date currentTime = new Date();
    	final Long loginTime = currentTime.getTime();
    	
    	// Adds this session's elapsed seconds and marks the session closed.
    	saveTotalLoginTime(event.getPlayer().getName(), loginTime);
    }
    
    /**
     * Picks the command of the last config section, in getKeys order, whose threshold the player's
     * total reaches. Each playingTime is parsed with Long.parseLong, so a missing or non-numeric
     * value throws NumberFormatException. A total of -1, meaning no row or a null total, counts as
     * 0.
     */
    protected void executeCommandTimeRank(String playerName) {   	
    	long totalPlayerTime = getPlayerTotalTime(playerName);
    	
    	if(totalPlayerTime == -1) totalPlayerTime = 0;

    	Set<String> keys = getConfig().getKeys(false);
    	
    	String commandToExecute = null;
    	
    	for(String key : keys) {
    		// Compared case-insensitively, so the LOGGING section holding the log level is never
    		// read as a rank.
    		if(key.equalsIgnoreCase("Logging")) continue;
    		
    		trLogger.log("Found Key: " + key);
    		final String playingTime = getConfig().getString(key + ".playingTime");
    		final String command = getConfig().getString(key + ".command");
    		trLogger.log("Found playingTime: " + playingTime);
    		trLogger.log("Found command: " + command);
    		
    		//Minutes to seconds
    		long rankTime = Long.parseLong(playingTime);
    		// For example, playingTime "30" becomes 1800 seconds, which a player with 2000 seconds
    		// reaches.
    		rankTime = rankTime * 60;
    		
    		
    		// Later qualifying keys overwrite earlier ones, so the order of keys decides which
    		// command wins, not the size of the threshold.
    		if(totalPlayerTime >= rankTime)  {
    			commandToExecute = command;    			
    		} 
    	}
    	
    	if(commandToExecute != null) {
    		trLogger.log("Found command to execute: " + commandToExecute);
    		final String lastCommandRun = getPlayerLastCommand(playerName);

    		// Only the most recently stored template is compared, case-insensitively, so a command
    		// runs once per rank change rather than on every check.
    		if(lastCommandRun != null && lastCommandRun.equalsIgnoreCase(commandToExecute))
    			trLogger.log("Command has already been run");
    		else {
    			// Replaces every <player> in the template; the unexpanded template is what gets
    			// stored afterwards.
    			String newCommand = commandToExecute.replaceAll("<player>", playerName);
    			trLogger.log("The following command will be run: " + newCommand);
    			// Dispatched as the console sender, so the command does not depend on the player's
    			// own permissions.
    			getServer().dispatchCommand(getServer().getConsoleSender(),newCommand);
    			
    			trLogger.log("Command executed...saving as lastCommandRun");
    			saveLastCommandRun(playerName, commandToExecute);
    		}
    	}
    }
    
    /**
     * Builds a multi-line coloured message with the current rank, the formatted total time and, if
     * one exists, the next rank. Below every threshold the current rank is null and is
     * concatenated as the text "null". The time shown for the next rank is that rank's full
     * threshold, not the time still remaining.
     */
    protected String displayTimeRank(String playerName) {
    	String rankMsg = ChatColor.DARK_RED + "Time Rank is " + ChatColor.DARK_AQUA;
    	
    	long totalPlayerTime = getPlayerTotalTime(playerName);
    	
    	if(totalPlayerTime == -1) 
    		totalPlayerTime = 0;
    	
    	String currentRank = getRank(totalPlayerTime);
    	
    	String nextRank   =  getNextRank(totalPlayerTime);
    	
    	rankMsg += currentRank + "\n" + ChatColor.GOLD + getPlayerInfo(playerName);
    	
    	if(nextRank != null) {
    		final String nextRankTime = getFormattedTimeRank(getRankTime(nextRank));
    		rankMsg += "\n" + ChatColor.DARK_RED + "Next Rank is:" + ChatColor.DARK_AQUA + nextRank;
    		rankMsg += "\n" + ChatColor.GOLD + nextRankTime;
    	}
    	
    	return rankMsg;
    }
    
    /**
     * Uses the same last-match-in-key-order rule as executeCommandTimeRank, so the rank shown
     * agrees with the command chosen; returns null if no threshold is reached.
     */
    private String getRank(long timePlayed) {
    	Set<String> keys = getConfig().getKeys(false);
    	String currentRank = null;
    	
    	for(String key : keys) {
    		if(key.equalsIgnoreCase("Logging")) continue;
    		
        	final String playingTime = getConfig().getString(key + ".playingTime");
    		long rankTime = Long.parseLong(playingTime);
    		
    		//we store time as minutes, so converts to seconds
    		rankTime = rankTime * 60;
    		
    		if(timePlayed >= rankTime)
    			currentRank = key;    			   	    		
    	}
    	
    	return currentRank;
    }
    
    /**
     * Returns the named rank's threshold in seconds, matching the key case-insensitively, or 0 if
     * no section has that name.
     */
    private long getRankTime(String rank) {
    	Set<String> keys = getConfig().getKeys(false);
    	
    	for(String key : keys) {
    		if(key.equalsIgnoreCase("Logging")) continue;
    		
        	final String playingTime = getConfig().getString(key + ".playingTime");
    		long rankTime = Long.parseLong(playingTime);
    		
    		//we store time as minutes, so converts to seconds
    		rankTime = rankTime * 60;
    		
    		if(rank.equalsIgnoreCase(key)) {
    			return rankTime;
    		}
    	}
    	
    	return 0;
    }
    
    /**
     * Returns the unreached rank with the smallest positive gap, using -1 as the "none found yet"
     * sentinel. For example, with 1000 seconds played and ranks at 10, 30 and 60 minutes, the
     * 600-second rank is skipped, 1800 gives a gap of 800 and 3600 a gap of 2600, so the 30-minute
     * rank is returned. On equal gaps the first key is kept because the comparison is strict.
     */
    private String getNextRank(long timePlayed) {
    	long closest = -1l;
    	
    	Set<String> keys = getConfig().getKeys(false);
    	String nextRank = null;
    	
    	for(String key : keys) {
    		if(key.equalsIgnoreCase("Logging")) continue;
    		
        	final String playingTime = getConfig().getString(key + ".playingTime");
    		long rankTime = Long.parseLong(playingTime);
    		
    		//we store time as minutes, so converts to seconds
    		rankTime = rankTime * 60;
    		
    		//Currently ranked
    		if(timePlayed >= rankTime)
    			continue;
    		    		
    		//Not currently ranked
    		if(closest == -1) {
    			nextRank = key;
    			closest = rankTime - timePlayed;
    		} else {
    			//find the closest rank
    			final long diff = rankTime - timePlayed;
    			
    			//skip ranks with times that are already cleared
    			if( diff <= 0) continue;
    			
    			if(diff < closest) {
    				closest = diff;
    				nextRank = key;
    			}
    		}
    	}
    	
    	return nextRank;
    }
    
    /**
     * The row count is a probe: if querying the table throws PersistenceException, installDDL
     * creates the tables for the classes listed by getDatabaseClasses.
     */
    protected void initDB() {
    	try {
    		final EbeanServer eb = getDatabase();
    		trLogger.log("eb: " + eb);
    		getDatabase().find(PlayersTable.class).findRowCount();
    	} catch(PersistenceException e) {
    		trLogger.log("Exception thrown: " + e.getMessage());
    		trLogger.log("No PLayers table Creating table...");
    		installDDL();
    		trLogger.log("Created table...");
    	}
    }
    
    /**
     * Registers the entity with Bukkit's Ebean support; only classes returned here are handled by
     * getDatabase and installDDL.
     */
    @Override
    public List<Class<?>> getDatabaseClasses() {
        List<Class<?>> classes = new LinkedList<Class<?>>();
        classes.add(PlayersTable.class); 
        return classes;
    }
    
    /**
     * Inserts a row for an unknown name or updates an existing one; either way last_login is set
     * and the session flag becomes 0. A new row leaves total_login and lastCommandRun null, which
     * the readers treat as 0 time and no command run.
     */
    private void saveStartLoginTime(String playerName, Long loginTime) {
        if( !playerExists(playerName) ) {
        	final PlayersTable player = getDatabase().createEntityBean(PlayersTable.class);
            player.setName(playerName);
            player.setLast_login(loginTime);
            //set to false since the last login time hasn't been saved yet
            player.setLoginTimeCompleted(new Long(0));
            trLogger.log("Did not find player:" + playerName + " inserting new row");
            getDatabase().save(player);
        } else {
        	trLogger.log("Found Player:" + playerName + " updating");
        	updatePlayer(playerName, loginTime);
        }       
    }
    
    /**
     * Matches the name exactly and fetches at most one row, which is enough to know whether one
     * exists.
     */
    private boolean playerExists(String playerName) {    	
    	final Query<PlayersTable> query = getDatabase().find(PlayersTable.class);
        query.where().eq("name",playerName);
        query.setMaxRows(1);
        final List<PlayersTable> players = query.findList();
         
        if(players == null || players.size() == 0)
        	return false;
        else
        	return true;
    }
    
    private void updatePlayer(String playerName, Long loginTime) {
    	final Query<PlayersTable> query = getDatabase().find(PlayersTable.class);
        query.where().eq("name",playerName);
        query.setMaxRows(1);
        final List<PlayersTable> players = query.findList();
             
        if( players != null && players.size() > 0 ) {
        	players.get(0).setLast_login(loginTime);
        	//set logout to false because the user just logged in
        	players.get(0).setLoginTimeCompleted(new Long(0));
            getDatabase().update(players.get(0));
            trLogger.log("updatePlayer: Updated Player:" + playerName); 
        } else {
            trLogger.log("updatePlayer: Couln't not find Player:" + playerName +" to update!");
        }
    }
    
    /**
     * Adds the whole seconds since last_login, using integer division. For example, last_login
     * 1000 and logoutTime 61999 add (60999)/1000 = 60 seconds. A null total starts from 0. The
     * flag is then set to 1; a missing row is only logged.
     */
    private void saveTotalLoginTime(String playerName, Long logoutTime) {
    	final Query<PlayersTable> query = getDatabase().find(PlayersTable.class);
        query.where().eq("name",playerName);
        query.setMaxRows(1);
        final List<PlayersTable> players = query.findList();
             
        if( players != null && players.size() > 0 ) {
        	final Long lastLogin = players.get(0).getLast_login();
        	Long overallTotal = new Long(0);
        	
        	if( players.get(0).getTotal_login() != null)
        		overallTotal = players.get(0).getTotal_login();
        	
        	Long totalElapsedTimeForThisLogin = (logoutTime - lastLogin)/1000;
        	
        	overallTotal = overallTotal + totalElapsedTimeForThisLogin;
        	
        	players.get(0).setTotal_login(overallTotal);
        	//set logout to true because the player has just logged out
        	players.get(0).setLoginTimeCompleted(new Long(1));
            getDatabase().update(players.get(0));
            trLogger.log("saveTotalLoginTime: Updated Player:" + playerName + " , time passed since last check: " + totalElapsedTimeForThisLogin + " overall:" + getFormattedTimeRank(overallTotal));
        } else {
            trLogger.log("saveTotalLoginTime: Couln't not find Player:" + playerName +" to update!");
        }
    }
    
    /**
     * Selects every row whose session is still open (flag 0) and closes each one at the shutdown
     * time; onEnable reopens sessions for players still online.
     */
    private void saveTotalLoginTimeForServerStop(Long serverShutDownTime) {
    	trLogger.log("Iterating through to find players still logged in...");
    	
    	final Query<PlayersTable> query = getDatabase().find(PlayersTable.class);
        query.where().eq("loginTimeCompleted",0);
        final List<PlayersTable> players = query.findList();
             
        if( players != null && players.size() > 0 ) {
        	for(PlayersTable player : players)
        		saveTotalLoginTime(player.getName(), serverShutDownTime);
        } else {
            return;
        }
    }
    
    /**
     * Returns the formatted total, "0 seconds" when the total is null, or "Player Not Found" when
     * there is no row.
     */
    private String getPlayerInfo(String playerName) {
    	final Query<PlayersTable> query = getDatabase().find(PlayersTable.class);
        query.where().eq("name",playerName);
        query.setMaxRows(1);
        final List<PlayersTable> players = query.findList();
        String playerInfo = "Player Not Found";
        
        if(players != null && players.size() != 0) {
        	if( players.get(0).getTotal_login() == null)
        		playerInfo = "0 seconds";
        	else
        		playerInfo = getFormattedTimeRank(players.get(0).getTotal_login());
        }
        
        return playerInfo;
    }
    
    /**
     * Returns -1 both when there is no row and when the total is null; callers map this to 0.
     */
    private long getPlayerTotalTime(String playerName) {
    	final Query<PlayersTable> query = getDatabase().find(PlayersTable.class);
        query.where().eq("name",playerName);
        query.setMaxRows(1);
        final List<PlayersTable> players = query.findList();
        
        if(players != null && players.size() != 0) {
        	if( players.get(0).getTotal_login() == null)
        		return -1;
        	else
        		return players.get(0).getTotal_login();
        } else
        	return -1;
    }
    
    private String getPlayerLastCommand(String playerName) {
    	final Query<PlayersTable> query = getDatabase().find(PlayersTable.class);
        query.where().eq("name",playerName);
        query.setMaxRows(1);
        final List<PlayersTable> players = query.findList();
        
        if(players != null && players.size() != 0) {
        	return players.get(0).getLastCommandRun();
        } else
        	return null;
    }
    
    /**
     * Stores the template only; a missing row is logged and nothing is saved.
     */
    private void saveLastCommandRun(String playerName, String lastCommandRun) {
        final Query<PlayersTable> query = getDatabase().find(PlayersTable.class);
        query.where().eq("name",playerName);
        query.setMaxRows(1);
        final List<PlayersTable> players = query.findList();
             
        if( players != null && players.size() > 0 ) {
        		players.get(0).setLastCommandRun(lastCommandRun);
            getDatabase().update(players.get(0));
            trLogger.log("saveLastCommandRun: Updated Player:" + playerName); 
        } else {
            trLogger.log("saveLastCommandRun: Couln't not find Player:" + playerName +" to update!");
        }
    }
    
    /**
     * Lists every stored name, ordered by total_login from highest to lowest.
     */
    private List<String> getAllPlayers() {
    	final List<String> playersList = new ArrayList<String>();
    	
    	final Query<PlayersTable> query = getDatabase().find(PlayersTable.class);
    	
    	query.orderBy().desc("total_login");
    	
    	final List<PlayersTable> players = query.findList();
    	
    	for(PlayersTable player : players) {
    		playersList.add(player.getName());
    	}
    	
    	return playersList;
    }
    
    /**
     * Calls timeRankUser as from the console with messages off, so only names of players currently
     * online are updated and offline ones return early.
     */
    private void updateAllUsersTimeRanks() {
    	final List<String> allPlayersList = getAllPlayers();
    	
    	for(String playerName : allPlayersList) {
    		timeRankUser(true, false, playerName, getServer().getConsoleSender());
    	}
    }
    
    /**
     * Refreshes online players' totals first, then builds comma-separated lines of rank, name and
     * formatted time in descending order of total. A player below every threshold gets "null" as
     * their rank. With toFile the text goes to TimeRanks_Report.txt in the data folder; otherwise
     * it is sent to the sender.
     */
    private void saveReport(boolean toFile, CommandSender sender) {
    	
    	trLogger.log("Saving Report");
    	
    	updateAllUsersTimeRanks();
    	    	
    	final Query<PlayersTable> query = getDatabase().find(PlayersTable.class);
    	
    	query.orderBy().desc("total_login");
    	
        final List<PlayersTable> players = query.findList();  
        String reportFileStr = "Rank, Name, Total Login Time\n";
        
        for(PlayersTable player : players) {
        	long totalLoginTime = 0;
        	
        	if(player.getTotal_login() != null) {
        		totalLoginTime = player.getTotal_login();
        	}
        	
        	final String currentRank = getRank(totalLoginTime);
        	
        	reportFileStr += currentRank + "," + 
        	player.getName() + "," + 
        	getFormattedTimeRank(totalLoginTime) + "\n";
        }
        
        if(toFile) {
        	String fileName = "/TimeRanks_Report.txt";
        	getLogger().info("Time Ranks file saved to:"+getDataFolder().getPath() + fileName);
        	
        	writeToFile(getDataFolder().getPath() + fileName, reportFileStr);
        }
        else
        	sender.sendMessage(reportFileStr);
    }
    
    /**
     * FileWriter replaces any existing file. The writer is closed in finally whether or not the
     * write succeeded, and IOExceptions from either step are caught without being reported.
     */
    private void writeToFile(String filename, String txt) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(filename));
            writer.write(txt);           
        } catch (IOException e) {
        } finally{
            try {
                if (writer != null)
                writer.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Splits seconds into days, hours, minutes and seconds by subtracting the whole larger units.
     * For example, 90061 gives 1 day, 25 - 24 = 1 hour, 1501 - 25*60 = 1 minute and 90061 -
     * 1501*60 = 1 second.
     */
    private String getFormattedTimeRank(long seconds) {
    	final int day = (int) TimeUnit.SECONDS.toDays(seconds);
        final long hours = TimeUnit.SECONDS.toHours(seconds) - (day * 24);
        final long minutes = TimeUnit.SECONDS.toMinutes(seconds) - ((TimeUnit.SECONDS.toHours(seconds))*60);
        final long secondsremaining = TimeUnit.SECONDS.toSeconds(seconds) - ((TimeUnit.SECONDS.toMinutes(seconds)))*60;
 
        return "Days: " + day + " " +
        	   "Hours: " +  hours + " "+ 
        	   "Minutes: " + minutes + " " +
        	   "Seconds: " + secondsremaining;
    }
}
