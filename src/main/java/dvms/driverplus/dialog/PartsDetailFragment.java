/*
 * Shows a read-only popup with the current vehicle's name, registration number and avatar above
 * the date, part name, quantity, price and note of one maintenance record. newInstance stores the
 * record in a static field, and onCreateView sets appData and inflates the layout. bindViews then
 * finds the views and calls refreshDetails, which fills them. Each of the two halves is skipped
 * with a log line when its source is null.
 */
package dvms.driverplus.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import dvms.driverplus.R;
import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.model.Ride;
import dvms.driverplus.util.DriverUtils;

/**
 * This class was built to show details of maintenance fulfill.
 */
public class PartsDetailFragment extends DialogFragment {

    private AppData appData;

    /**
     * Static, so every instance shows the record passed to the latest newInstance call.
     */
    private static Ride bill;

    private TextView vehicleNameView, plateView, dateTimeView, partNameView, countView, priceView, noteView;

    private ImageView avatarView;

    public static PartsDetailFragment newInstance(Ride detail) {
        final PartsDetailFragment fragment = new PartsDetailFragment();
        fragment.setRetainInstance(true);
        bill = detail;
        return fragment;
    }

    private void bindViews(View rootView) {
        vehicleNameView = (TextView) rootView.findViewById(R.id.parts_popup_detail_tv_vec_name);
        plateView = (TextView) rootView.findViewById(R.id.parts_popup_detail_tv_vec_numReg);
        dateTimeView = (TextView) rootView.findViewById(R.id.parts_popup_tv_datetime);
        partNameView = (TextView) rootView.findViewById(R.id.parts_popup_tv_nameparts);
        countView = (TextView) rootView.findViewById(R.id.parts_popup_tv_numof);
        priceView = (TextView) rootView.findViewById(R.id.parts_popup_tv_price);
        noteView = (TextView) rootView.findViewById(R.id.parts_popup_tv_note);

        avatarView = (ImageView) rootView.findViewById(R.id.parts_popup_detail_avatar);

        // Called last so every view field is assigned before refreshDetails writes to it.
        refreshDetails();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // This must be set before bindViews, because refreshDetails reads the current vehicle
        // index from it.
        appData = (AppData) getActivity().getApplicationContext();

        // attachToRoot is false; the dialog adds the returned view itself.
        View rootView = inflater.inflate(R.layout.parts_popup_detail, container, false);
        bindViews(rootView);
        return rootView;
    }

    public void refreshDetails() {
        // The vehicle is looked up by appData's current index rather than from the record, and its
        // avatar is loaded at 40 by 40.
        final DriverDatabase database = new DriverDatabase(getActivity());
        final Member selectedMember = database.getVehicle(appData.getCurrentIndex());
        if (selectedMember != null) {
            vehicleNameView.setText(selectedMember.getName());
            plateView.setText(selectedMember.getRegNumber());

            avatarView.setImageBitmap(selectedMember.loadAvatar(this.getActivity(), 40, 40));
        } else {
            DriverUtils.logInfo("App null");
        }

        //Ride: date, part name, quantity, note, price
        if (bill != null) {
            // Each line is a label string, a space and the value; the date is formatted with the
            // pattern yyyy/MM/dd - HH:mm and the price through DriverUtils.formatNumber.
            dateTimeView.setText(getString(R.string.label_detail_datetime) + " " + DriverUtils.formatDate(bill.getDate().getTime(), "yyyy/MM/dd - HH:mm"));
            partNameView.setText(getString(R.string.label_detail_nameparts) + " " + bill.getPartName());
            countView.setText(getString(R.string.label_detail_numof) + " " + bill.getQuantity());
            priceView.setText(getString(R.string.label_detail_price) + " " + DriverUtils.formatNumber(bill.getPrice()));
            noteView.setText(getString(R.string.label_detail_note) + " " + bill.getNote());
        } else {
            DriverUtils.logInfo("bill null");
        }
    }
}
