/*
 * Shows a two-button confirmation dialog whose message and OK label come from resource ids that
 * newInstance stores in the arguments and onCreateView applies. Button presses go to a
 * ConfirmCallback set through setCallback. OK dismisses first and then calls onOkClick, while
 * cancel calls onCancelClick first and then dismisses.
 */
package dvms.driverplus.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import dvms.driverplus.R;
import dvms.driverplus.listener.ConfirmCallback;

public class ConfirmDialog extends DialogFragment {

	private Button okButton;
	private Button cancelButton;
	private TextView messageView;
	/**
	 * Kept only in this field, not in the arguments, so it stays null unless setCallback is called
	 * on this instance; both listeners skip the call when it is null.
	 */
	private ConfirmCallback callback;

	/**
	 * Both parameters are resource ids, since onCreateView passes them to the int overload of
	 * setText.
	 */
	public static ConfirmDialog newInstance(int title,int btnOK) {
		final ConfirmDialog alarm = new ConfirmDialog();

		Bundle b = new Bundle();		
		b.putInt("title",title);
		b.putInt("btnOK",btnOK);

		alarm.setArguments(b);
		return alarm;
	}


	private void initViews(View rootView) {
		okButton = (Button) rootView.findViewById(R.id.btnOk);
		cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
		messageView = (TextView) rootView.findViewById(R.id.tv_msg);
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);		
	}

	private View.OnClickListener okListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			getDialog().dismiss();
			if (null != callback) {
				callback.onOkClick();
			}
		}
	};
	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (null != callback) {
				callback.onCancelClick();
			}
			getDialog().dismiss();
		}
	};
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		View rootView = inflater.inflate(R.layout.layout_exit, container);
		initViews(rootView);
		Bundle b = getArguments();
		messageView.setText(b.getInt("title"));
		okButton.setText(b.getInt("btnOK"));
		return rootView;
	}

	public void setCallback(ConfirmCallback confirmCallback) {
		callback = confirmCallback;
	}

}
