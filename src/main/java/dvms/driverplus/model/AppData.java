package dvms.driverplus.model;

import android.app.Application;

import dvms.driverplus.database.DriverDatabase;

import java.util.List;

/**
 * The application: state shared by every screen for the life of the process. MainActivity fills
 * it at start from the database and the settings idvec, un_distance and un_petrol.
 */
public class AppData extends Application {

    private DriverDatabase session;
    /** id of the current vehicle, -1 for none */
    private int currentIndex = -1;
    /** number of stored vehicles */
    private int vehicleCount;
    /** distance unit: 1 km, 2 miles */
    private int distanceUnit = 1;
    /** volume unit: 1 litre, 2 gallon */
    private int volumeUnit = 1;
    /** date range of the history search in ms, 0 when unset */
    private long startTime;
    private long endTime;
    /** the vehicles in the order of the vehicle list */
    private List<Member> members;

    public DriverDatabase getSession() {
        // A screen restored after the process was killed comes here before MainActivity.
        if (session == null) {
            session = new DriverDatabase(this);
        }
        return session;
    }

    public void setSession(DriverDatabase session) {
        this.session = session;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getVehicleCount() {
        return vehicleCount;
    }

    public void setVehicleCount(int vehicleCount) {
        this.vehicleCount = vehicleCount;
    }

    public int getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(int distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public int getVolumeUnit() {
        return volumeUnit;
    }

    public void setVolumeUnit(int volumeUnit) {
        this.volumeUnit = volumeUnit;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }
}
