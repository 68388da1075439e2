package com.ats.executor.listeners;

import com.ats.AtsSingleton;

import org.testng.ISuite;
import org.testng.ISuiteListener;
import org.testng.TestListenerAdapter;

public class SuiteListener extends TestListenerAdapter implements ISuiteListener {
	
	@Override
	public void onStart(ISuite suite) {
		ISuiteListener.super.onStart(suite);

		// The tracker id is kept on the suite so onFinish can close the same tracker entry.
		final String trackerId = AtsSingleton.getTrackerInstance().startSuite(suite.getName());
		suite.setAttribute("trackerId", trackerId);
	}
	
	@Override
	public void onFinish(ISuite suite) {
		ISuiteListener.super.onFinish(suite);
		// This relies on onStart having stored the id. A missing attribute would throw here.
		AtsSingleton.getTrackerInstance().endSuite(suite.getAttribute("trackerId").toString());
	}
}
