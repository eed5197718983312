/*
 * Stores one vehicle, starts MainActivity, polls until the main list has rows, prints the list's
 * texts and requires the vehicle's name among them.
 */
package dvms.driverplus;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import dvms.driverplus.database.DriverDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The start (README): the app started as a user would, printing what the vehicle list shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheStoredVehicles() throws Exception {
        new DriverDatabase(RuntimeEnvironment.getApplication()).insertVehicle(AppRun.vehicle("Wave Alpha", 0, 0));

        MainActivity main = AppRun.startMain(true);
        ListView list = main.findViewById(R.id.main_lv);
        // The list is filled after the activity starts, so it is polled instead of read at once.
        AppRun.waitFor(() -> list.getChildCount() > 0);
        List<String> shown = AppRun.texts(list);
        System.out.println("Vehicle list: " + shown);
        assertTrue(shown.contains("Wave Alpha"));
    }
}
