package dvms.driverplus.listener;

/**
 * The two buttons of ConfirmDialog.
 */
public interface ConfirmCallback {
    void onOkClick();

    void onCancelClick();
}
