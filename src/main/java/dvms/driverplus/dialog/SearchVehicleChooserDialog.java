/*
 * Reuses the VehicleChooserDialog list but reports the tapped row's id, parsed as a long, to each
 * of its two listeners that is set. Because onRowPicked is overridden, the current vehicle and
 * setting are left unchanged and no screen opens.
 */
package dvms.driverplus.dialog;

import dvms.driverplus.listener.OnVehicleSelectedListener;
import dvms.driverplus.listener.VehicleChoiceCallback;

/**
 * Vehicle chooser of the dealer and repair searches: reports the id of the picked vehicle.
 */
public class SearchVehicleChooserDialog extends VehicleChooserDialog {

    private VehicleChoiceCallback callback;
    private OnVehicleSelectedListener listener;

    public static SearchVehicleChooserDialog newInstance() {
        return new SearchVehicleChooserDialog();
    }

    public void setCallback(VehicleChoiceCallback callback) {
        this.callback = callback;
    }

    public void setListener(OnVehicleSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onRowPicked(String label, String id, int position) {
        if (callback != null) {
            // The id is the row's TAG_ID string; a non-numeric tag throws NumberFormatException.
            callback.onRowSelected(Long.parseLong(id));
        }
        if (listener != null) {
            listener.onItemSelected(Long.parseLong(id));
        }
    }
}
