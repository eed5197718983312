package dvms.driverplus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import dvms.driverplus.util.DriverUtils;

public class RebootAlarmBroadcastReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Schedules the daily alarm again every time this receiver runs, then shows a confirmation
		// toast.
		// A reboot clears the alarm, so the "already set" flag is cleared first.
		DriverUtils.saveSetting(context, "is_start_alarm", "0");
		DriverUtils.scheduleDailyAlarm(context);
		Toast.makeText(context, "Run alarm OK",Toast.LENGTH_LONG).show();
	}

}
