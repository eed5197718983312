package dvms.driverplus.listener;

public interface OnVehicleTypeSelectedListener {
    void onItemSelected(long vehicleId);
}
