package dvms.driverplus.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import dvms.driverplus.R;

/**
 * Alert dialog with a single OK button. The message comes either from a string resource or from
 * plain text, chosen by the isMsgText argument, and OK can also call finish when isClose was set.
 */
public class MessageDialog extends DialogFragment {

    /**
     * The interface for the Caller action when the dialog is get dismissed
     */
    public interface DismissListener {
        void onDismissed();
    }

    /**
     * Both flags are read back from the arguments in onCreateDialog, so these values are only
     * defaults until then.
     */
    private boolean isMessageText = false;
    private boolean finishActivityOnClose = false;

    private DismissListener dismissListener;// Used to notify the caller when the

    // dialog is get dismissed
    /**
     * Create new instance of MessageDialog
     *
     * @param title     Resource ID of the string that will be used as a title
     * @param msg       Resource ID of the string that will be used as a message
     * @param isFinning True if allow to close the activity when this dialog gets
     *                  dismiss
     * @return The instance of MessageDialog
     */
    public static MessageDialog newResourceMessage(int title, int msg, boolean isFinning) {
        final MessageDialog fragment = new MessageDialog();
        final Bundle arg = new Bundle();

        // The keys "title", "msg", "isMsgText" and "isClose" must match the ones read in
        // onCreateDialog. Here "msg" holds an int resource ID, so isMsgText must be false.
        arg.putInt("title", title);
        arg.putInt("msg", msg);
        arg.putBoolean("isMsgText", false);
        arg.putBoolean("isClose", isFinning);

        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Create new instance of MessageDialog with a text message
     *
     * @param title The Resource ID of the string that will used as a title
     * @param msg   The message string
     * @return The instance of MessageDialog
     */
    public static MessageDialog newTextMessage(int title, String msg) {
        final MessageDialog fragment = new MessageDialog();
        final Bundle arg = new Bundle();

        arg.putInt("title", title);
        // Here "msg" holds a String, so isMsgText must be true for onCreateDialog to read it with
        // getString.
        arg.putString("msg", msg);
        arg.putBoolean("isMsgText", true);
        arg.putBoolean("isClose", false);

        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Same as newTextMessage, but the caller decides whether OK also calls finish.
     */
    public static MessageDialog newTextMessageClosable(int title, String msg,
                                                                boolean finningWhenClosed) {
        final MessageDialog fragment = new MessageDialog();
        final Bundle arg = new Bundle();

        arg.putInt("title", title);
        arg.putString("msg", msg);
        arg.putBoolean("isMsgText", true);
        arg.putBoolean("isClose", finningWhenClosed);

        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Same as newResourceMessage with isFinning set to false.
     */
    public static MessageDialog newResourceMessageNoClose(int title, int msg) {
        final MessageDialog fragment = new MessageDialog();
        final Bundle arg = new Bundle();

        arg.putInt("title", title);
        arg.putInt("msg", msg);
        arg.putBoolean("isMsgText", false);
        arg.putBoolean("isClose", false);

        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touches outside the dialog do not close it, and the screen stays on while it is shown.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * @param dismissListener The DismissListener object to notify the caller
     */
    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arg = getArguments();

        // Read on every creation, including re-creation, so the arguments and not the fields hold
        // the real value of both flags.
        isMessageText = arg.getBoolean("isMsgText");
        finishActivityOnClose = arg.getBoolean("isClose");

        AlertDialog alert;

        // The two branches differ only in the setMessage overload: a String here, a resource ID in
        // the else branch.
        if (isMessageText) {// if this message is String message
            final String msg = arg.getString("msg");
            final int title = arg.getInt("title");

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_launcher)
                    .setTitle(title).setMessage(msg).setCancelable(false);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDialog().dismiss();
                    // The flag is checked when OK is pressed, after dismissal has been requested.
                    if (finishActivityOnClose) {
                        getActivity().finish();
                    }
                }
            };

            alert = builder.setPositiveButton(R.string.label_ok, listener).create();

        } else {
            final int msg = arg.getInt("msg");
            final int title = arg.getInt("title");

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_launcher)
                    .setTitle(title).setMessage(msg).setCancelable(false);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDialog().dismiss();
                    if (finishActivityOnClose) {
                        getActivity().finish();
                    }
                }
            };

            alert = builder.setPositiveButton(R.string.label_ok, listener).create();
        }

        return alert;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs for every dismissal, not only OK, and only when a listener was set. The listener is
        // not stored in the arguments, so a re-created fragment needs it set again.
        if (dismissListener != null) dismissListener.onDismissed();
    }

}
