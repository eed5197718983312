package dvms.driverplus.model;

/**
 * One row of the due-vehicle checklist: the vehicle name as message, the tick as read and the
 * vehicle id as timestamp.
 */
public class Alert {

    private String message;
    private boolean read;
    private long timestamp;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
