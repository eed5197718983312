/*
 * Shows a popup list and passes the tapped row to onRowPicked; subclasses override createAdapter
 * and onRowPicked to change the rows and what a pick does. By default, a set UiUpdateListener
 * receives the row's label and id. Without one, the arguments from newInstance(openScreen, mode)
 * make the picked vehicle current in AppData and in the saved "idvec" setting, and when openscreen
 * is true, openScreen starts the screen for the mode. Every pick or cancel dismisses the popup.
 */
package dvms.driverplus.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dvms.driverplus.ActivityAddKM;
import dvms.driverplus.ActivityHisFill;
import dvms.driverplus.ActivityHisOil;
import dvms.driverplus.ActivityHisParts;
import dvms.driverplus.ActivityMap;
import dvms.driverplus.MainActivity;
import dvms.driverplus.R;
import dvms.driverplus.adapter.PopupTokenAdapter;
import dvms.driverplus.listener.UiUpdateListener;
import dvms.driverplus.model.AppData;
import dvms.driverplus.util.DriverUtils;

/**
 * Chooser of one stored vehicle. With a listener, the pick is reported to it. Made by
 * newInstance(true, mode), the picked vehicle becomes the current one and the screen of the mode
 * opens.
 */
public class VehicleChooserDialog extends DialogFragment {

    /**
     * The listener is not saved in the arguments, so a re-created fragment has none until
     * setListener runs again.
     */
    private UiUpdateListener listener;

    public static VehicleChooserDialog newInstance() {
        return new VehicleChooserDialog();
    }

    /**
     * Modes: 1 petrol history, 2 oil history, 3 parts history, 4 dealers nearby, 5 vehicle
     * overview (the context must be MainActivity), 6 add km.
     */
    public static VehicleChooserDialog newInstance(boolean openScreen, int mode) {
        // Both values travel in the arguments, so they survive re-creation, unlike the listener
        // field.
        final VehicleChooserDialog fragment = new VehicleChooserDialog();
        Bundle b = new Bundle();
        b.putBoolean("openscreen", openScreen);
        b.putInt("mode", mode);
        fragment.setArguments(b);
        return fragment;
    }

    public void setListener(UiUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Rows "name - regnum"; the TextView item_popup_vec of each row holds the vehicle id under
     * TAG_ID.
     */
    protected BaseAdapter createAdapter() {
        AppData appData = (AppData) getActivity().getApplicationContext();
        return new PopupTokenAdapter(getActivity(), appData.getSession().getVehicleList());
    }

    protected void onRowPicked(String label, String id, int position) {
        // The id is parsed as an int here, while the search subclass parses the same tag as a
        // long; a non-numeric tag throws NumberFormatException.
        int vecId = Integer.parseInt(id);
        // A listener takes precedence: when one is set, the arguments are not read and nothing is
        // saved.
        if (listener != null) {
            listener.onVehicleChosen(label, vecId);
        } else if (getArguments() != null) {
            ((AppData) getActivity().getApplicationContext()).setCurrentIndex(vecId);
            // The vehicle id given to setCurrentIndex is stored as a string under "idvec", so the
            // choice outlasts the process.
            DriverUtils.saveSetting(getActivity(), "idvec", "" + vecId);
            // Without openscreen, a pick only changes the current vehicle.
            if (getArguments().getBoolean("openscreen")) {
                openScreen(getArguments().getInt("mode"), vecId);
            }
        }
    }

    private void openScreen(int mode, long vecId) {
        Intent intent;
        // Mode 5 switches MainActivity's view instead of starting an activity, so it returns
        // before startActivity. Every value other than 1 to 5, including 6 and unknown modes,
        // opens ActivityAddKM.
        switch (mode) {
            case 1:
                intent = new Intent(getActivity(), ActivityHisFill.class);
                break;
            case 2:
                intent = new Intent(getActivity(), ActivityHisOil.class);
                break;
            case 3:
                intent = new Intent(getActivity(), ActivityHisParts.class);
                break;
            case 4:
                intent = new Intent(getActivity(), ActivityMap.class);
                // The search parameters travel as one Bundle under "packagesearch", holding the
                // car-dealer place type, 2 for googleormyserver and the picked vehicle id.
                Bundle bundle = new Bundle();
                bundle.putString("nearby_type", DriverUtils.placeTypeCarDealer);
                bundle.putInt("googleormyserver", 2);
                bundle.putLong("vecid", vecId);
                intent.putExtra("packagesearch", bundle);
                break;
            case 5:
                ((MainActivity) getActivity()).setPreviousPos(2);
                ((MainActivity) getActivity()).openDetailScreen(2);
                return;
            default:
                intent = new Intent(getActivity(), ActivityAddKM.class);
        }
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must run before the dialog's content is set, which happens after
        // onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View rootView = inflater.inflate(R.layout.layout_popup_remind_partslist, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.lv);
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows from any createAdapter must contain item_popup_vec with its label text and
                // a String under TAG_ID, since both are read here.
                TextView textView = (TextView) view.findViewById(R.id.item_popup_vec);
                onRowPicked(textView.getText().toString(), (String) textView.getTag(R.id.TAG_ID), position);
                // dismiss follows onRowPicked, so getActivity and getArguments are still available
                // while the pick is handled.
                dismiss();
            }
        });
        rootView.findViewById(R.id.id_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }
}
