/*
 * When the alarm fires, checks each stored vehicle and posts one notification listing the vehicles
 * due for maintenance, an oil change or parts. For each id from the database it reads the
 * vehicle's current mileage and name, then runs three database checks with the current time and
 * that mileage. Each true result adds a localized line ending with the vehicle name. The saved
 * language is applied first so those strings come out in the chosen locale. No notification is
 * shown when there are no vehicles or nothing is due.
 */
package dvms.driverplus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dvms.driverplus.R;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.util.DriverUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RunAlarmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		DriverUtils.logError("Alarm Run receiver execute");
		try {
			// A failure to apply the language is ignored, so the checks still run with the default
			// locale.
			DriverUtils.applySavedLanguage(context);
		} catch (Exception ex) {
		}

		final DriverDatabase db = new DriverDatabase(context);
		List<String> msgs = new ArrayList<String>();
		long[] idvecs = db.getVehicleIds();
		if (idvecs == null) {
			DriverUtils.logInfo("DANH sach idvec null, ");
			return;
		} else
			for (long vec_id : idvecs) {
				DriverUtils.logInfo("IDVEC [" + vec_id + "]");
			}

		// idvecs cannot be null at this point, so only the length matters; an empty array just
		// logs and stops.
		if (idvecs != null && idvecs.length > 0) {
			boolean maintenanceDue = false;
			boolean oilDue = false;
			boolean partsDue = false;
			String vecName = "";
			double currMiles = 0;
			// The three checks are independent, so one vehicle can add up to three lines.
			for (int i = 0; i < idvecs.length; i++) {
				long vecid = idvecs[i];
				currMiles = db.getVehicleMilestone(vecid);
				Calendar calendar = Calendar.getInstance();
				DriverUtils.logError("Alarm notice");
				vecName = db.getVehicleName(vecid);
				maintenanceDue = db.checkMaintenanceVec(vecid, calendar.getTimeInMillis(), currMiles);
				oilDue = db.checkOilState(vecid, calendar.getTimeInMillis(), currMiles);
				partsDue = db.checkPartState(vecid, calendar.getTimeInMillis(), currMiles);
				if (maintenanceDue) {
					msgs.add(context.getString(R.string.label_notify_vec) + " " + vecName);
				} else
					DriverUtils.logError("Ko co bao tri toan bo xe " + vecName);

				if (oilDue) {
					msgs.add(context.getString(R.string.label_notify_oil) + " " + vecName);
				} else
					DriverUtils.logError("Ko co thay nhot xe " + vecName);

				if (partsDue) {
					msgs.add(context.getString(R.string.label_notify_parts) + " " + vecName);
				} else
					DriverUtils.logError("Ko co phu tung de thay xe " + vecName);
			}

			// All lines go into a single notification. For example, two vehicles each with an oil
			// change due produce two lines under one title.
			if (msgs.size() > 0) {
				DriverUtils.logInfo("CHAY  thong bao trong run alarm broadcast receiver");
				DriverUtils.showPushNotification(context, context.getString(R.string.label_notify_title),
						context.getString(R.string.lavel_notify_msg), msgs);
			} else
				DriverUtils.logInfo("KHONG CHAY thong bao trong run alarm broadcast receiver");
		} else
			DriverUtils.logInfo("DANH sach idvec ==0");
	}
}
