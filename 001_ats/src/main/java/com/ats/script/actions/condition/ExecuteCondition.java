package com.ats.script.actions.condition;

public class ExecuteCondition {
}
