package dvms.driverplus.model;

/**
 * An oil change bill (tab_bill_oil). Milestone is the odometer in km.
 */
public class Trip extends Bill {

    private String oilType;

    public Trip(int kind) {
        super(kind);
    }

    public String getOilType() {
        return oilType;
    }

    public void setOilType(String oilType) {
        this.oilType = oilType;
    }
}
