package com.ats.script.actions.network;

import com.ats.script.Script;
import com.ats.script.actions.Action;

/**
 * Base of the network-traffic actions.
 */
public class ActionNetwork extends Action {
	
	/**
	 * Label prefix of the network-traffic actions.
	 */
	public static final String SCRIPT_NETWORK_LABEL = "net";
	
	/**
	 * Default Constructor
	 */
	public ActionNetwork() {
		// Builds the action with no script attached; the other constructor hands the script to
		// Action.
		super();
	}
	
	/**
	 * @param script reference to the script
	 */
	public ActionNetwork(Script script) {
		super(script);
	}
	
}
