package dvms.driverplus.listener;

/**
 * The two buttons of ConfirmDialog.
 */
public interface PartsDialogCallback {
    void onOkClick();

    void onCancelClick();
}
