package dvms.driverplus.listener;

/**
 * Receives the vehicle picked in the chooser: its label ("name - regnum") and its id.
 */
public interface UiUpdateListener {
    void onVehicleChosen(String label, int vehicleId);
}
