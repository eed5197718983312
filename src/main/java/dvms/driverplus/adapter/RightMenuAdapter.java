/*
 * Feeds the right-hand menu list with one text row per MenuItem2, showing only its title. Rows are
 * inflated once and reused through a holder stored under TAG_HOLDVIEW; setItems swaps the list
 * without refreshing, so the caller must call notifyDataSetChanged afterwards.
 */
package dvms.driverplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dvms.driverplus.R;
import dvms.driverplus.model.MenuItem2;

import java.util.List;

public class RightMenuAdapter extends BaseAdapter {
    private List<MenuItem2> items;
    private Context context;

    public RightMenuAdapter(Context context, List<MenuItem2> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<MenuItem2> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class RightMenuHolder {
        TextView titleView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RightMenuHolder rightMenuHolder;

        // All rows share one layout, so a recycled view always holds a RightMenuHolder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_menu_right, null);
            rightMenuHolder = new RightMenuHolder();

            rightMenuHolder.titleView = (TextView) convertView.findViewById(R.id.item_menu_tv);

            convertView.setTag(R.id.TAG_HOLDVIEW, rightMenuHolder);
        } else {
            rightMenuHolder = (RightMenuHolder) convertView.getTag(R.id.TAG_HOLDVIEW);
        }

        MenuItem2 menuItem = items.get(position);

        rightMenuHolder.titleView.setText(menuItem.getTitle());

        return convertView;
    }
}
