package dvms.driverplus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import dvms.driverplus.util.DriverUtils;

/**
 * Tells that the Pro version is needed for what was tapped.
 */
public class ActivityRequirePro extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DriverUtils.applySavedLanguage(this);
        setContentView(R.layout.layout_require_pro);
    }
}
