/*
 * Shows one oil bill in the shared popup that PetrolDetailDialog.inflateDetails fills. The oil
 * type is the first line, and the km reading is the second line, converted to miles when the
 * distance unit setting is 2.
 */
package dvms.driverplus.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dvms.driverplus.R;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Trip;
import dvms.driverplus.util.DriverUtils;

/**
 * Details of one oil bill, as PetrolDetailDialog shows a petrol bill: date, oil type, km, price
 * and note.
 */
public class OilDetailDialog extends DialogFragment {

    private Trip bill;

    public static OilDetailDialog newInstance(Trip detail) {
        final OilDetailDialog fragment = new OilDetailDialog();
        // keeps the bill over a rotation
        fragment.setRetainInstance(true);
        // The bill lives only in this field, not in the arguments, and setRetainInstance keeps it
        // across configuration changes.
        fragment.bill = detail;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        double km = bill.getMilestone();
        // Unit 2 means miles; any other value shows the stored km unchanged.
        if (((AppData) getActivity().getApplicationContext()).getDistanceUnit() == 2) {
            km = DriverUtils.kmToMiles(km);
        }
        return PetrolDetailDialog.inflateDetails(this, inflater, container, bill.getDate(),
                getString(R.string.col_type) + ": " + bill.getOilType(),
                getString(R.string.col_milestone) + ": " + km,
                bill.getPrice(), bill.getNote());
    }
}
