package com.ats.tools.wait;

import com.ats.tools.logger.ExecutionLogger;

/**
 * Contexte d'appel d'une stratégie d'attente : l'événement, l'action, le script
 * et la ligne concernés.
 */
public final class WaitContext {

	/** Moment de l'appel de la stratégie d'attente. */
	public enum Event { BEFORE_ACTION, SEARCH_ELEMENT, MOUSE_MOVE, ENTER_TEXT, SWITCH_WINDOW, GOTO_URL, AFTER_ACTION }

	private final Event  event;
	private final String action;
	private final String script;
	private final int    line;
	private final int    searchCount;
	private final long   actionElapsed;
	private final long   actionWaited;
	private final ExecutionLogger logger;

	public WaitContext(final Event event, final String action, final String script, final int line,
			final int searchCount, final long actionElapsed, final ExecutionLogger logger) {
		// Callers without a waited time get 0 ms.
		this(event, action, script, line, searchCount, actionElapsed, 0L, logger);
	}

	public WaitContext(final Event event, final String action, final String script, final int line,
			final int searchCount, final long actionElapsed, final long actionWaited, final ExecutionLogger logger) {
		this.event         = event;
		// Action and script are never null after construction, which toString relies on for
		// isEmpty.
		this.action        = action == null  ? "" : action;
		this.script        = script == null  ? "" : script;
		this.line          = line;
		this.searchCount   = searchCount;
		this.actionElapsed = actionElapsed;
		this.actionWaited  = actionWaited;
		this.logger        = logger;
	}

	public Event  getEvent()        { return this.event; }
	public String getAction()       { return this.action; }
	public String getScript()       { return this.script; }
	public int    getLine()         { return this.line; }

	/** Rang de la recherche d'élément. */
	public int  getSearchCount()    { return this.searchCount; }

	/** Temps écoulé de l'action, en ms. */
	public long getActionElapsed()  { return this.actionElapsed; }

	/** Temps déjà attendu pendant l'action, en ms. */
	public long getActionWaited()   { return this.actionWaited; }

	/** Envoie le message comme information du script. */
	public void log(final String message) {
		// A context built without a logger drops messages silently.
		if (this.logger != null) {
			this.logger.sendScriptInfo("custom wait", message);
		}
	}

	/** Envoie le message comme information de débogage. */
	public void debug(final String message) {
		if (this.logger != null) {
			this.logger.sendInfo("custom wait", message);
		}
	}

	@Override
	public String toString() {
		// The script location is shown only when a script name is set; for example "SEARCH_ELEMENT
		// click (main:12) search 3".
		return this.event
				+ (this.action.isEmpty() ? "" : " " + this.action)
				+ (this.script.isEmpty() ? "" : " (" + this.script + ":" + this.line + ")")
				+ (this.event == Event.SEARCH_ELEMENT ? " search " + this.searchCount : "");
	}
}
