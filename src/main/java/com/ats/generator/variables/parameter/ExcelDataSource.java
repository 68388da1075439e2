package com.ats.generator.variables.parameter;

import com.ats.executor.ActionStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * An Excel workbook (.xlsx or .xls) used as a data file.
 *
 * <p>A data-file reference names a sheet after a {@code #} written right after the workbook's
 * name, for example {@code assets:///data/users.xlsx#Customers}: the sheet is everything after the
 * first {@code #} that directly follows {@code .xlsx} or {@code .xls} (any case). Without it the
 * first sheet is read. A {@code #} anywhere else (in a CSV name, a URL fragment) is not a sheet.</p>
 */
public class ExcelDataSource {

	/** The error code of an unreadable data source, as for the other data sources. */
	private static final int DATA_SOURCE_ERROR = -24;

	/** A workbook name, then {@code #} and the sheet name (which may hold a {@code #} itself). */
	private static final Pattern WORKBOOK_SHEET = Pattern.compile("(?i)(.*?\\.xlsx?)#(.*)");

	/**
	 * Splits a data-file reference into its file and its sheet.
	 *
	 * @param dataFile a data-file reference, for example {@code data/users.xlsx#Customers}
	 * @return {file, sheet}: the sheet is null when the reference names none, or when the file is
	 *         not an Excel workbook (then the file is the whole reference)
	 */
	public static String[] splitSheet(final String dataFile) {
		// The lazy match stops at the first ".xls" or ".xlsx" followed by "#", so "a.xlsx#b#c"
		// gives file "a.xlsx" and sheet "b#c". A null reference throws.
		final Matcher m = WORKBOOK_SHEET.matcher(dataFile);
		if (m.matches()) {
			final String sheet = m.group(2).trim();
			// A blank sheet name, as in "a.xlsx# ", means the first sheet, but the "#" is still
			// cut from the file.
			return new String[] {m.group(1), sheet.isEmpty() ? null : sheet};
		}
		return new String[] {dataFile, null};
	}

	/**
	 * Reads one sheet of a workbook: its first row gives the columns, the following rows the data.
	 * Cells are read as Excel displays them (formulas give their last computed value).
	 *
	 * @param in       the workbook content
	 * @param fileName the name of the workbook, for the error messages
	 * @param sheet    the sheet name, null for the first sheet
	 * @param status   the status of the action reading the data, which a read error fails; may be null
	 * @return the columns and the rows of the sheet
	 * @throws IOException when the content is not a workbook or the sheet does not exist
	 */
	public static ExcelDataSource.Result read(final InputStream in, final String fileName, final String sheet, final ActionStatus status) throws IOException {
		try (Workbook workbook = WorkbookFactory.create(in)) {
			final Sheet data = sheet == null ? workbook.getSheetAt(0) : workbook.getSheet(sheet);
			if (data == null) {
				// This is thrown inside the try, so the catch below reports it on the status as
				// well.
				throw new IOException("no sheet named '" + sheet + "' in " + fileName);
			}

			final DataFormatter formatter = new DataFormatter();
			formatter.setUseCachedValuesForFormulaCells(true);

			final Result result = new Result();
			result.columns = new ArrayList<>();
			result.rows = new ArrayList<>();

			// The first row the sheet's iterator yields becomes the header. An empty sheet leaves
			// both lists empty.
			boolean header = true;
			for (final Row row : data) {
				final List<String> cells = new ArrayList<>();
				// getLastCellNum is one past the last cell, -1 for a row without cells.
				for (int i = 0; i < row.getLastCellNum(); i++) {
					// A missing cell formats as an empty string. Rows are not padded to the
					// header's width.
					cells.add(formatter.formatCellValue(row.getCell(i)));
				}
				if (header) {
					result.columns = cells;
					header = false;
				} else {
					result.rows.add(cells);
				}
			}
			return result;
		} catch (final IOException | RuntimeException e) {
			if (status != null) {
				status.setError(DATA_SOURCE_ERROR, fileName + " cannot be read -> " + e.getMessage());
			}
			throw e;
		}
	}

	/** The content of a sheet. */
	public static class Result {

		/** The values of the first row. */
		public List<String> columns;

		/** The values of the other rows, row by row. */
		public List<List<String>> rows;
	}
}
