/*
 * Shows one petrol bill and provides inflateDetails, the popup filler that OilDetailDialog also
 * uses. onCreateView converts the stored km and litres to miles or gallons when the app's unit
 * settings are 2. It then passes the station as the first line and the capacity and km as the
 * second. inflateDetails removes the dialog title and background and fills the current vehicle's
 * header from AppData. It then writes the date, the two lines, the price and the note, each with
 * its label.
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
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Fare;
import dvms.driverplus.model.Member;
import dvms.driverplus.util.DriverUtils;

import java.util.Calendar;

/**
 * Details of one petrol bill, in the popup of the parts bill details: the current vehicle, then
 * date, station, capacity and km, price and note, in the units set.
 */
public class PetrolDetailDialog extends DialogFragment {

    private Fare bill;

    public static PetrolDetailDialog newInstance(Fare detail) {
        final PetrolDetailDialog fragment = new PetrolDetailDialog();
        // keeps the bill over a rotation
        fragment.setRetainInstance(true);
        // The bill is kept only in this field, so the retained instance is what keeps it across a
        // rotation.
        fragment.bill = detail;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppData appData = (AppData) getActivity().getApplicationContext();
        double km = bill.getMilestone();
        double capacity = bill.getCapacity();
        if (appData.getDistanceUnit() == 2) {
            km = DriverUtils.kmToMiles(km);
        }
        // Unit 2 means gallons; any other value shows the stored litres as they are.
        if (appData.getVolumeUnit() == 2) {
            capacity = DriverUtils.litersToGallons(capacity);
        }
        // Capacity and km share the second line as two rows split by a newline.
        return inflateDetails(this, inflater, container, bill.getDate(),
                getString(R.string.col_petrol_station) + ": " + bill.getPetrolStation(),
                getString(R.string.col_capacity) + ": " + capacity + "\n" + getString(R.string.col_milestone) + ": " + km,
                bill.getPrice(), bill.getNote());
    }

    /**
     * The popup parts_popup_detail with the current vehicle's name, plate and photo, then the
     * bill's date, two lines of its own, its price and its note.
     */
    static View inflateDetails(DialogFragment fragment, LayoutInflater inflater, ViewGroup container,
            Calendar date, String firstLine, String secondLine, double price, String note) {
        // requestFeature must run before the dialog's content is set, and onCreateView is called
        // before that happens.
        fragment.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets only the layout's own background show.
        fragment.getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // attachToRoot is false because the fragment adds the returned view itself.
        View rootView = inflater.inflate(R.layout.parts_popup_detail, container, false);

        AppData appData = (AppData) fragment.getActivity().getApplicationContext();
        // The header shows the vehicle at AppData's current index, not a vehicle stored on the
        // bill.
        Member vehicle = appData.getSession().getVehicle(appData.getCurrentIndex());
        ((TextView) rootView.findViewById(R.id.parts_popup_detail_tv_vec_name)).setText(vehicle.getName());
        ((TextView) rootView.findViewById(R.id.parts_popup_detail_tv_vec_numReg)).setText(vehicle.getRegNumber());
        ((ImageView) rootView.findViewById(R.id.parts_popup_detail_avatar)).setImageBitmap(vehicle.loadAvatar(fragment.getActivity(), 40, 40));

        ((TextView) rootView.findViewById(R.id.parts_popup_tv_datetime)).setText(fragment.getString(R.string.label_detail_datetime) + " " + DriverUtils.formatDate(date.getTime(), "yyyy/MM/dd - HH:mm"));
        ((TextView) rootView.findViewById(R.id.parts_popup_tv_nameparts)).setText(firstLine);
        ((TextView) rootView.findViewById(R.id.parts_popup_tv_numof)).setText(secondLine);
        ((TextView) rootView.findViewById(R.id.parts_popup_tv_price)).setText(fragment.getString(R.string.label_detail_price) + " " + DriverUtils.formatNumber(price));
        ((TextView) rootView.findViewById(R.id.parts_popup_tv_note)).setText(fragment.getString(R.string.label_detail_note) + " " + note);
        return rootView;
    }
}
