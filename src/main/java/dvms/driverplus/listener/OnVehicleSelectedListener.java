/*
 * Receives the id of a chosen vehicle, passed as a long.
 */
package dvms.driverplus.listener;

public interface OnVehicleSelectedListener {
    void onItemSelected(long vehicleId);
}
