// Stand-in for the Bukkit API: the base of a plug-in. The stand-in server gives it its name, data
// folder and, when plugin.yml asks for one, an Ebean database over an SQLite file in that folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.EbeanServerFactory;
import com.avaje.ebean.config.DataSourceConfig;
import com.avaje.ebean.config.ServerConfig;
import com.avaje.ebean.config.dbplatform.SQLitePlatform;
import com.avaje.ebeaninternal.api.SpiEbeanServer;
import com.avaje.ebeaninternal.server.ddl.DdlGenerator;
import com.avaje.ebeaninternal.server.lib.sql.DataSourcePool;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private Logger logger;
	private File dataFolder;
	private FileConfiguration config;
	private EbeanServer database;

	public void initialize(Server server, String name, File dataFolder, boolean useDatabase) {
		this.server = server;
		this.logger = Logger.getLogger(name);
		this.dataFolder = dataFolder;
		dataFolder.mkdirs();
		if (!useDatabase)
			return;
		final DataSourceConfig dataSource = new DataSourceConfig();
		dataSource.setDriver("org.sqlite.JDBC");
		dataSource.setUrl("jdbc:sqlite:" + new File(dataFolder, name + ".db").getPath());
		dataSource.setUsername(name);
		dataSource.setPassword(name);
		dataSource.setIsolationLevel(8);
		final ServerConfig serverConfig = new ServerConfig();
		serverConfig.setName(name);
		// A pool of its own, not one shared by name, so that each start opens this folder's file.
		serverConfig.setDataSource(new DataSourcePool(null, name, dataSource));
		serverConfig.setDatabasePlatform(new SQLitePlatform());
		serverConfig.setClasses(getDatabaseClasses());
		serverConfig.setRegister(false);
		serverConfig.setDefaultServer(false);
		database = EbeanServerFactory.create(serverConfig);
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	/** config.yml from the data folder, or the one bundled with the plug-in while that is missing. */
	public FileConfiguration getConfig() {
		if (config == null) {
			final File file = new File(dataFolder, "config.yml");
			try (InputStream in = file.exists() ? new FileInputStream(file) : getClass().getResourceAsStream("/config.yml")) {
				config = new FileConfiguration(in);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + file, e);
			}
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			logger.severe("Could not save config.yml: " + e);
		}
	}

	public EbeanServer getDatabase() {
		return database;
	}

	/** Creates the tables of getDatabaseClasses(). */
	protected void installDDL() {
		final DdlGenerator ddl = ((SpiEbeanServer) database).getDdlGenerator();
		ddl.runScript(false, ddl.generateCreateDdl());
	}

	public List<Class<?>> getDatabaseClasses() {
		return new ArrayList<Class<?>>();
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
