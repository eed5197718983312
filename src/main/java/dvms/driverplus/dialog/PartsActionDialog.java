/*
 * Shows a done/later prompt for a vehicle's maintenance and, on done, marks the matching database
 * records complete according to the typeState passed in. The two newInstance factories put the
 * message, state and vehicle id into the arguments, and the second also adds part names and ids.
 * onCreateView reads these back into fields that okListener later uses. After marking, it tries to
 * hide the related notice icon on the OverviewFragment in MainActivity's content frame.
 */
package dvms.driverplus.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import dvms.driverplus.MainActivity;
import dvms.driverplus.R;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.fragment.OverviewFragment;
import dvms.driverplus.util.DriverUtils;

public class PartsActionDialog extends DialogFragment {

	private Button okButton;
	private Button cancelButton;
	private TextView messageView;


	private int typeState;
	private long vecId;
	private long partId;
	private String[] partNames;
	private long[] partIds;
	/**
	 * Carries no part arrays; for state 3 the message is then shown without a part list.
	 */
	public static PartsActionDialog newInstance(String message, int typeState,
			long idvec) {

		final PartsActionDialog alarm = new PartsActionDialog();

		Bundle b = new Bundle();
		b.putString("title", message);
		b.putInt("typeState", typeState);
		b.putLong("idvec", idvec);
		alarm.setArguments(b);
		return alarm;
	}

	/**
	 * Used for state 3: the part names are appended to the message and every id in arrIdPart is
	 * marked done on OK.
	 */
	public static PartsActionDialog newInstance(String message, int typeState,
			long idvec, String[] listPartNames, long[] arrIdPart) {

		final PartsActionDialog alarm = new PartsActionDialog();

		Bundle b = new Bundle();
		b.putString("title", message);
		b.putInt("typeState", typeState);
		b.putLong("idvec", idvec);		
		b.putStringArray("listPartsName", listPartNames);
		b.putLongArray("arrIdParts", arrIdPart);

		alarm.setArguments(b);
		return alarm;
	}

	private void initViews(View rootView) {
		okButton = (Button) rootView.findViewById(R.id.btnOk);
		cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
		okButton.setText(R.string.label_btn_done);
		cancelButton.setText(R.string.label_btn_later);
		messageView = (TextView) rootView.findViewById(R.id.tv_msg);
		messageView.setSingleLine(false);
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);
	}

	private View.OnClickListener okListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			DriverDatabase dao = new DriverDatabase(getActivity());
			// State 2 marks the oil change done, state 1 the vehicle, and state 3 each listed
			// part.
			if (2 == typeState) {
				dao.setOilDone(vecId);
				FragmentManager manager = ((MainActivity) getActivity()).getSupportFragmentManager();
				// The cast and lookup are wrapped so that a missing or different fragment in the
				// content frame leaves the icon alone instead of failing the click.
				try {
					((OverviewFragment) manager
							.findFragmentById(R.id.content_frame)).getOilNoticeIcon()
					.setVisibility(View.INVISIBLE);
				} catch (Exception e) {

				}
			} else if (1 == typeState) {
				dao.setVehicleDone(vecId);
			}else if(3 == typeState){
				DriverUtils.logInfo("arrIdPart.lenght ["+partIds.length+"]");
				for(int i=0; i<partIds.length;++i){
					dao.setPartDone(vecId,partIds[i]);
				}
				// State 3 dismisses before touching the fragment and returns, so it skips the
				// shared dismiss below.
				getDialog().dismiss();
				FragmentManager manager = ((MainActivity) getActivity()).getSupportFragmentManager();
				try {
					((OverviewFragment) manager
							.findFragmentById(R.id.content_frame)).getPartsNoticeIcon()
					.setVisibility(View.INVISIBLE);
				} catch (Exception e) {

				}
				return;
			} else {
				// Unknown state: leave the dialog open
				return;
			}
			getDialog().dismiss();
		}
	};
	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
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
		messageView.setText(b.getString("title"));
		typeState = b.getInt("typeState");
		vecId = b.getLong("idvec");
		partId = b.getLong("idparts");
		partNames = b.getStringArray("listPartsName");
		partIds = b.getLongArray("arrIdParts");
		if(typeState==3 && partIds!=null){
			// Joins the names with commas and then drops the last comma, so names A and B give the
			// message, a new line, and (A,B).
			String status = "";
			for(int i=0; i<partNames.length; ++i){
				status+=partNames[i]+",";
			}
			String newstate = status.substring(0,status.length()-1);
			messageView.setText(b.getString("title")+"\n("+newstate+")");
		}
		return rootView;
	}

}
