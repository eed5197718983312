/*
 * Reuses the VehicleChooserDialog popup with string rows from arr_vec_type. The tapped row's text
 * and position go to a TypeSelectListener when one is set, and the current vehicle is never
 * changed.
 */
package dvms.driverplus.dialog;

import android.widget.BaseAdapter;

import dvms.driverplus.R;
import dvms.driverplus.adapter.PopupStringAdapter;
import dvms.driverplus.listener.TypeSelectListener;

import java.util.Arrays;

/**
 * Chooser of a vehicle type from arr_vec_type (0 motorbike, 1 car): reports its text and position.
 */
public class VehicleTypeDialog extends VehicleChooserDialog {

    private TypeSelectListener typeSelectListener;

    public static VehicleTypeDialog newInstance() {
        return new VehicleTypeDialog();
    }

    public void setTypeSelectListener(TypeSelectListener typeSelectListener) {
        this.typeSelectListener = typeSelectListener;
    }

    @Override
    protected BaseAdapter createAdapter() {
        // The row views must still carry item_popup_vec, because the inherited click handler reads
        // the label from it.
        return new PopupStringAdapter(getActivity(), Arrays.asList(getResources().getStringArray(R.array.arr_vec_type)));
    }

    @Override
    protected void onRowPicked(String label, String id, int position) {
        // Only the label and position are reported; the id argument is ignored, so no parsing
        // happens here.
        if (typeSelectListener != null) {
            typeSelectListener.onTypeSelected(label, position);
        }
    }
}
