/*
 * Receives the vehicle id of a chosen row as a long.
 */
package dvms.driverplus.listener;

public interface VehicleChoiceCallback {
    void onRowSelected(long vehicleId);
}
