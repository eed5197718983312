/*
 * Writes lists of fuel, oil and parts records to CSV files in a given directory and reports the
 * outcome in a dialog. Each export method builds a file name from a prefix, the vehicle string and
 * the current time, writes one header row of localized column titles, then one row per record,
 * passing free-text values through field() so they stay one cell. The context supplies the titles
 * and messages and the fragment manager hosts the dialog; both come from the constructor and are
 * used by every export. An IOException closes the writer and shows a failure message instead of
 * the saved path.
 */
package dvms.driverplus.places;

import android.annotation.SuppressLint;
import android.content.Context;

import dvms.driverplus.R;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.model.Fare;
import dvms.driverplus.model.Ride;
import dvms.driverplus.model.Trip;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CsvExporter {

	/**
	 * Used for the column titles and the success message text; must be set before any export runs.
	 */
	private Context context;
	/**
	 * Hosts the result dialog, tagged "msgnotice", shown after each export on success and on
	 * failure.
	 */
	private android.support.v4.app.FragmentManager fragmentManager;
	
	/** Constructor */
	public CsvExporter(Context context, android.support.v4.app.FragmentManager fm) {
		this.fragmentManager = fm;
		this.context = context;
	}


	/** The value as one CSV field: quoted, its quotes doubled, when it holds a comma, quote or line break. */
	private static String field(String value) {
		// The (?s) flag lets the dot cross line breaks, so a break anywhere is found. Example: a,b
		// becomes "a,b" and say "hi" becomes "say ""hi""". A value with none of these characters,
		// or null, comes back unchanged; FileWriter.append then writes a null as the four
		// characters null.
		return value == null || !value.matches("(?s).*[,\"\r\n].*") ? value : "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/** Export data to CSV for Petrol */
	@SuppressLint("SimpleDateFormat")
	public void exportPetrolCsv(String exportDir, List<Fare> list, String vehicle) {
		Calendar cal = Calendar.getInstance();
		// The time stamp makes the name unique only down to the second: two exports of the same
		// vehicle within one second get the same path, and FileWriter replaces the earlier file.
		SimpleDateFormat fdate = new SimpleDateFormat("dd-MM-yyyy_HHmmss");
		
		// tạo file
		String strFilePath = exportDir + File.separator + "HistoryPetroll_" + vehicle + "_"
				+ fdate.format(cal.getTime()) + ".csv";

		FileWriter fileWriter = null;
		try {
			// Opens with the platform default charset and truncates any existing file at this
			// path.
			fileWriter = new FileWriter(strFilePath);

			fileWriter.append(context.getString(R.string.col_id));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_price));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_capacity));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_milestone));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_petrol_station));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_time));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_note));
			fileWriter.append('\n');

			// Each row must list its values in the same order as the header above: seven fields.
			// A text value holding a comma, quote or line break is quoted, so it stays one field.
			for(int i = 0; i < list.size(); i++) {
				Fare fare = list.get(i);
				// Numeric values are written in their string form without quoting, as they are not
				// routed through field().
				fileWriter.append("" + fare.getId());
				fileWriter.append(',');
				fileWriter.append("" + fare.getPrice());
				fileWriter.append(',');
				fileWriter.append("" + fare.getCapacity());
				fileWriter.append(',');
				fileWriter.append("" + fare.getMilestone());
				fileWriter.append(',');
				fileWriter.append(field(fare.getPetrolStation()));
				fileWriter.append(',');
				// A fresh formatter per row gives day-month-year hours:minutes in the default time
				// zone; the long from getTimeInMillis is boxed and formatted as a Number. The
				// pattern holds no comma, so the value needs no quoting.
				fileWriter.append(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(fare.getDate().getTimeInMillis()));
				fileWriter.append(',');
				fileWriter.append(field(fare.getNote()));
				fileWriter.append('\n');
			}

			// Flushing and closing before the dialog means the path shown points to a complete
			// file.
			fileWriter.flush();
			fileWriter.close();
			MessageDialog.newTextMessage(R.string.app_name,
					String.format(context.getString(R.string.msg_export), strFilePath)).show(fragmentManager, "msgnotice");
		} catch (IOException e) {
			// fileWriter is still null here if the constructor itself failed, so the close below
			// is skipped in that case.
			e.printStackTrace();
			// a write that failed midway still releases the file
			if (fileWriter != null)
				try { fileWriter.close(); } catch (IOException ignored) { }
			MessageDialog.newTextMessage(R.string.app_name,
					"Export data to CSV Faile").show(fragmentManager, "msgnotice");
		}
	}

	/** Export data to CSV for Oil */
	@SuppressLint("SimpleDateFormat")
	public void exportOilCsv(String exportDir, List<Trip> list, String vehicle) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat fdate = new SimpleDateFormat("dd-MM-yyyy_HHmmss");

		// tạo file
		String strFilePath = exportDir + File.separator + "HistoryOil_" + vehicle + "_"
				+ fdate.format(cal.getTime()) + ".csv";

		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(strFilePath);

			fileWriter.append(context.getString(R.string.col_id));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_price));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_type));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_milestone));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_time));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_note));
			fileWriter.append('\n');

			// Six fields per row, matching the six titles above: id, price, type, milestone, time,
			// note.
			for(int i = 0; i < list.size(); i++) {
				Trip oil = list.get(i);
				fileWriter.append("" + oil.getId());
				fileWriter.append(',');
				fileWriter.append("" + oil.getPrice());
				fileWriter.append(',');
				// The empty-string concatenation turns a null type into the text null before
				// quoting, so field() never sees null here.
				fileWriter.append(field("" + oil.getOilType()));
				fileWriter.append(',');
				fileWriter.append("" + oil.getMilestone());
				fileWriter.append(',');
				fileWriter.append(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(oil.getDate().getTimeInMillis()));
				fileWriter.append(',');
				fileWriter.append(field(oil.getNote()));
				fileWriter.append('\n');
			}

			fileWriter.flush();
			fileWriter.close();
			MessageDialog.newTextMessage(R.string.app_name,
					String.format(context.getString(R.string.msg_export), strFilePath)).show(fragmentManager, "msgnotice");
		} catch (IOException e) {
			e.printStackTrace();
			// a write that failed midway still releases the file
			if (fileWriter != null)
				try { fileWriter.close(); } catch (IOException ignored) { }
			MessageDialog.newTextMessage(R.string.app_name,
					"Export data to CSV Faile").show(fragmentManager, "msgnotice");
		}
	}

	/** Export data to CSV for Part of Cars */
	@SuppressLint("SimpleDateFormat")
	public void exportPartsCsv(String exportDir, List<Ride> list, String vehicle) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat fdate = new SimpleDateFormat("dd-MM-yyyy_HHmmss");

		// tạo file
		String strFilePath = exportDir + File.separator + "HistoryParts_" + vehicle + "_"
				+ fdate.format(cal.getTime()) + ".csv";

		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(strFilePath);

			fileWriter.append(context.getString(R.string.col_id));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_price));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_nameparts));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_numof));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_milestone));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_time));
			fileWriter.append(',');

			fileWriter.append(context.getString(R.string.col_note));
			fileWriter.append('\n');

			// Seven fields per row, matching the header: id, price, part name, quantity,
			// milestone, time, note.
			for(int i = 0; i < list.size(); i++) {
				Ride ride = list.get(i);
				fileWriter.append("" + ride.getId());
				fileWriter.append(',');
				fileWriter.append("" + ride.getPrice());
				fileWriter.append(',');
				// As with the oil type, concatenation yields the text null for a missing part
				// name, and field() quotes names holding commas.
				fileWriter.append(field("" + ride.getPartName()));
				fileWriter.append(',');
				fileWriter.append("" + ride.getQuantity());
				fileWriter.append(',');
				fileWriter.append("" + ride.getMilestone());
				fileWriter.append(',');
				fileWriter.append(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(ride.getDate().getTimeInMillis()));
				fileWriter.append(',');
				fileWriter.append(field(ride.getNote()));
				fileWriter.append('\n');
			}

			fileWriter.flush();
			fileWriter.close();
			MessageDialog.newTextMessage(R.string.app_name,
					String.format(context.getString(R.string.msg_export), strFilePath)).show(fragmentManager, "msgnotice");
		} catch (IOException e) {
			e.printStackTrace();
			// a write that failed midway still releases the file
			if (fileWriter != null)
				try { fileWriter.close(); } catch (IOException ignored) { }
			MessageDialog.newTextMessage(R.string.app_name,
					"Export data to CSV Faile").show(fragmentManager, "msgnotice");
		}
	}
}
