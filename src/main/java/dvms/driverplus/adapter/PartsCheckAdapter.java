/*
 * Lists rides as tappable part names, one TextView per row, with views recycled through a holder.
 * Each label carries the part id, vehicle id and name as view tags, and a tap reads them back from
 * the tapped view to open a reminder dialog for that part on the hosting ActivityHisParts. Reading
 * from tags rather than the bound position keeps the dialog matched to the label even after the
 * view is reused for another row.
 */
package dvms.driverplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dvms.driverplus.ActivityHisParts;
import dvms.driverplus.R;
import dvms.driverplus.dialog.PartsReminderFragment;
import dvms.driverplus.model.Ride;

import java.util.List;

public class PartsCheckAdapter extends BaseAdapter {
    private List<Ride> items;
    private Context context;

    public PartsCheckAdapter(Context context, List<Ride> rides) {
        this.context = context;
        this.items = rides;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Unlike the menu adapters, this returns the real ride so callers can look items up by
     * position.
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the part bill ids.
        return items.get(position).getId();
    }

    private class PartsCheckHolder {
        private TextView label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PartsCheckHolder partsCheckHolder;
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_part_checkbox, null);

            partsCheckHolder = new PartsCheckHolder();
            partsCheckHolder.label = (TextView) convertView.findViewById(R.id.item_part_tv);

            convertView.setTag(R.id.TAG_HOLDVIEW, partsCheckHolder);
        } else {
            partsCheckHolder = (PartsCheckHolder) convertView.getTag(R.id.TAG_HOLDVIEW);
        }

        Ride ride = items.get(position);

        partsCheckHolder.label.setText(ride.getPartName());
        // These three tags are rewritten on every bind, so a recycled label always describes the
        // ride now shown in it.
        partsCheckHolder.label.setTag(R.id.TAG_ID, ride.getId());
        partsCheckHolder.label.setTag(R.id.TAG_IDVEC, ride.getVehicleId());
        partsCheckHolder.label.setTag(R.id.TAG_NAME_PARTS, ride.getPartName());
        partsCheckHolder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an ActivityHisParts, or this cast throws when the label is
                // tapped.
                ActivityHisParts activity = (ActivityHisParts) context;
                long partId = (Long) v.getTag(R.id.TAG_ID);
                long vehicleId = (Long) v.getTag(R.id.TAG_IDVEC);
                String partName = (String) v.getTag(R.id.TAG_NAME_PARTS);
                PartsReminderFragment fragment = PartsReminderFragment.newInstance(partName, partId, vehicleId);
                fragment.show(activity.getSupportFragmentManager(), "dialogparts");
            }
        });

        return convertView;
    }

}
