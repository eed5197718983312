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
		DriverUtils.scheduleDailyAlarm(context);
		Toast.makeText(context, "Run alarm OK",Toast.LENGTH_LONG).show();
	}

}
