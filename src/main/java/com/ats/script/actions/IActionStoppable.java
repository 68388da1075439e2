/*
 * Lets an action report, through isStop, whether it stops.
 */
package com.ats.script.actions;

public interface IActionStoppable {

	public boolean isStop();
}
