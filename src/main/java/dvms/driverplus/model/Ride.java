package dvms.driverplus.model;

/**
 * A parts bill (tab_bill_parts). Milestone is the km at which the part is due again.
 */
public class Ride extends Bill {

    private String partName;
    private int quantity;

    public Ride(int kind) {
        super(kind);
    }

    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
