/*
 * Shows the layout_reg screen with the saved language applied and the action bar hidden; initViews
 * sets up nothing.
 */
package dvms.driverplus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import dvms.driverplus.util.DriverUtils;

public class ActivityReg extends AppCompatActivity {

	private void initViews() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DriverUtils.applySavedLanguage(this);
		setContentView(R.layout.layout_reg);
		initViews();
		getSupportActionBar().hide();
	}

}
