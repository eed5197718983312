/*
 * Receives a chosen entry's text together with its list position.
 */
package dvms.driverplus.listener;

public interface TypeSelectListener {
    void onTypeSelected(String text, int position);
}
