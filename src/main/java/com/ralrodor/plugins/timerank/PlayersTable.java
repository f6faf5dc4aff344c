/*
 * Ebean/JPA entity mapped to the players table, holding one row per player name: the session start
 * in epoch milliseconds, accumulated play time in seconds, a 0/1 flag for whether the current
 * session has been closed, and the last rank command dispatched for that player.
 */
package com.ralrodor.plugins.timerank;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "players")
public class PlayersTable implements Serializable {
	private static final long serialVersionUID = 73843275834l;
	
	@Column
	private String name;
	
	@Column
	private Long last_login;
	
	@Column
	private Long total_login;
	
	/**
	 * 0 while a session is open and 1 once its elapsed time has been added to total_login;
	 * TimeRanks selects rows by this value at shutdown.
	 */
	@Column
	private Long loginTimeCompleted;
	
	/**
	 * Holds the command template before <player> is substituted, so it can be compared with
	 * configured commands.
	 */
	@Column
	private String lastCommandRun;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getLast_login() {
		return last_login;
	}

	public void setLast_login(Long last_login) {
		this.last_login = last_login;
	}

	public Long getTotal_login() {
		return total_login;
	}

	public void setTotal_login(Long total_login) {
		this.total_login = total_login;
	}
	
	public Long getLoginTimeCompleted() {
		return loginTimeCompleted;
	}

	public void setLoginTimeCompleted(Long loginTimeCompleted) {
		this.loginTimeCompleted = loginTimeCompleted;
	}

	public String getLastCommandRun() {
		return lastCommandRun;
	}

	public void setLastCommandRun(String lastCommandRun) {
		this.lastCommandRun = lastCommandRun;
	}
	
}
