/*
 * Lets an action carry an ExecuteCondition that can be set and read.
 */
package com.ats.script.actions;

import com.ats.script.actions.condition.ExecuteCondition;

public interface IActionCondition {

	public void setCondition(ExecuteCondition condition);

	public ExecuteCondition getCondition();

}
