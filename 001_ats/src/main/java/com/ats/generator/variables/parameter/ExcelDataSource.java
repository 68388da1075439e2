package com.ats.generator.variables.parameter;

import com.ats.executor.ActionStatus;
import java.io.InputStream;
import java.util.List;

public class ExcelDataSource {

	public static String[] splitSheet(String dataFile) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static ExcelDataSource.Result read(InputStream in, String fileName, String sheet, ActionStatus status) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static class Result {

		public List<String> columns;

		public List<List<String>> rows;
	}
}
