package dvms.driverplus.dialog;

import dvms.driverplus.listener.OnVehicleTypeSelectedListener;
import dvms.driverplus.listener.VehicleChoiceCallback;

/**
 * Vehicle chooser of the dealer and repair searches: reports the id of the picked vehicle.
 */
public class VehicleTypeDialog extends VehicleChooserDialog {

    private VehicleChoiceCallback callback;
    private OnVehicleTypeSelectedListener listener;

    public static VehicleTypeDialog newInstance() {
        return new VehicleTypeDialog();
    }

    public void setCallback(VehicleChoiceCallback callback) {
        this.callback = callback;
    }

    public void setListener(OnVehicleTypeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onRowPicked(String label, String id, int position) {
        if (callback != null) {
            callback.onRowSelected(Long.parseLong(id));
        }
        if (listener != null) {
            listener.onItemSelected(Long.parseLong(id));
        }
    }
}
