package dvms.driverplus.model;

import java.util.Calendar;

/**
 * What the petrol, oil and parts bills share. Kind 0 is the search row of a history list, 1 its
 * title row and 2 a bill; selected is the tick of a bill row.
 */
public abstract class Bill {

    private int kind;
    private long id;
    private double price;
    private double milestone;
    private Calendar date;
    private long vehicleId;
    private String note;
    private boolean selected;

    Bill(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getMilestone() {
        return milestone;
    }

    public void setMilestone(double milestone) {
        this.milestone = milestone;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
