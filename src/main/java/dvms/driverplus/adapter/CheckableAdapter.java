package dvms.driverplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import dvms.driverplus.R;
import dvms.driverplus.model.DueVehicleItem;

import java.util.List;

/**
 * Shows DueVehicleItem rows as checkboxes whose checked state mirrors isChecked. A click flips
 * that flag in the shared list.
 */
public class CheckableAdapter extends BaseAdapter {

	
	List<DueVehicleItem> items;
	Context context;
	public CheckableAdapter(Context context, List<DueVehicleItem> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Returns the live list, so callers see every toggle made through the checkboxes.
	 */
	public List<DueVehicleItem> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		CheckBoxHolder holder = null;
		if(rowView == null) {
			LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_vec_checkbox, null);
			holder = new CheckBoxHolder();
			
			holder.checkBox = (CheckBox)rowView.findViewById(R.id.item_vec_checkbox_cb);
			
			rowView.setTag(R.id.TAG_HOLDVIEW, holder);
		}
		else {
			holder = (CheckBoxHolder)rowView.getTag(R.id.TAG_HOLDVIEW);
		}
		DueVehicleItem item = items.get(position);
		holder.checkBox.setText(item.getName());
		// setChecked does not fire the click listener, so rebinding a recycled row never toggles
		// an item.
		holder.checkBox.setChecked(item.isChecked());
		// The position is stored on the checkbox because recycled rows are rebound to other
		// positions. The listener reads it at click time.
		holder.checkBox.setTag(R.id.TAG_POS, position);
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggle the item at the position stored on the clicked checkbox
				int localPosition = (Integer) v.getTag(R.id.TAG_POS);
				DueVehicleItem item = items.get(localPosition);
				item.setChecked(!item.isChecked());
				
				// Rebinds every visible row so each checkbox reflects its item's current flag.
				notifyDataSetChanged();
			}
		});
		return rowView;
	}
	private class CheckBoxHolder {
		CheckBox checkBox;
	}
}
