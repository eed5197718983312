/*
 * One no-argument callback, signalling that a selection has finished.
 */
package dvms.driverplus.listener;

public interface SelectCallback {
    void onSelectDone();
}
