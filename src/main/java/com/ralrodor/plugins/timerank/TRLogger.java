/*
 * Wraps a Java Logger so messages pass through only when the config's LOGGING.level is DEBUG; the
 * level is read once, at construction.
 */
package com.ralrodor.plugins.timerank;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public class TRLogger {
	Logger logger = null;
	FileConfiguration configYML;
	String level;
	
	public TRLogger(Logger logger, FileConfiguration configYML)  {
		this.logger = logger;
		this.configYML = configYML;
		readLogLevelFromConfig();
	}
	
	/**
	 * Compares case-insensitively; any other level, including the NOTHING default, drops the
	 * message.
	 */
	public void log(String msg)  {
		if(level.equalsIgnoreCase("DEBUG"))
			logger.info(msg);
	}
	
	/**
	 * Falls back to "NOTHING" when the key is absent, so level is never null after construction
	 * and log cannot throw on it.
	 */
	protected void readLogLevelFromConfig() {
		String configLevel = configYML.getString("LOGGING.level");
		if(configLevel != null)
			this.level = configLevel;
		else
			this.level = "NOTHING";
	}
}
