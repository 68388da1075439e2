package com.ats.executor.listeners;

import com.ats.AtsSingleton;
import com.ats.script.Project;
import com.ats.tools.Utils;
import com.ats.tools.report.SuitesReportItem;

import java.io.File;

import org.testng.ISuite;
import org.testng.ISuiteListener;
import org.testng.TestListenerAdapter;

public class SuiteListener extends TestListenerAdapter implements ISuiteListener {

	/** The JSON file of the suites of a run. */
	public static final String SUITES_FILE = "ats-suites.json";
	
	@Override
	public void onStart(ISuite suite) {
		ISuiteListener.super.onStart(suite);

		// The tracker id is kept on the suite so onFinish can close the same tracker entry.
		final String trackerId = AtsSingleton.getTrackerInstance().startSuite(suite.getName());
		suite.setAttribute("trackerId", trackerId);

		// The suites file of the run sits in the target folder of the project run from the working folder.
		final Project project = Project.getProjectData(new File(System.getProperty("user.dir")), null, null);
		ExecutionListener.startSuite(new SuitesReportItem(suite.getName(), project.getTargetFolderPath().resolve(SUITES_FILE).toFile(),
				suite.getXmlSuite().getFileName() == null, Utils.string2Int(suite.getParameter("ats-report"), 0) > 0));
	}
	
	@Override
	public void onFinish(ISuite suite) {
		ISuiteListener.super.onFinish(suite);
		// This relies on onStart having stored the id. A missing attribute would throw here.
		AtsSingleton.getTrackerInstance().endSuite(suite.getAttribute("trackerId").toString());
	}
}
