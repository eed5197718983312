package dvms.driverplus.model;

import dvms.driverplus.util.DriverUtils;

/**
 * A petrol bill (tab_bill_petrol). Capacity is in litres, milestone is the odometer in km.
 */
public class Fare extends Bill {

    private double capacity;
    private String petrolStation;

    public Fare(int kind) {
        super(kind);
    }

    public double getCapacity() {
        return capacity;
    }

    public void setCapacity(double capacity) {
        this.capacity = capacity;
    }

    public String getPetrolStation() {
        return petrolStation;
    }

    public void setPetrolStation(String petrolStation) {
        this.petrolStation = petrolStation;
    }

    /** the date as the history rows show it */
    public String formatDateTime() {
        return DriverUtils.formatDate(getDate().getTime(), "yyyy-MM-dd\nHH:mm");
    }
}
