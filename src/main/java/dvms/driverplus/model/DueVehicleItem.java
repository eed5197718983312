package dvms.driverplus.model;

/**
 * One row of the due-vehicle checklist: the vehicle's name, whether it is ticked and its id.
 */
public class DueVehicleItem {

    private String name;
    private boolean checked;
    private long vehicleId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }
}
