/*
 * Shows a list of strings, one per row inflated from item_layout_popup_list_vec, recycling rows
 * through a holder stored under R.id.TAG_HOLDVIEW.
 */
package dvms.driverplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dvms.driverplus.R;

import java.util.List;

public class PopupStringAdapter extends BaseAdapter {

	private Context context;
	private List<String> items;
	
	public PopupStringAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is returned and every id is 0; the strings are read from items by
		// position in getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		StringHolder holder = null;
		// The holder spares repeated findViewById calls when the list hands back a recycled row;
		// each bind then sets the text again.
		if(rowView == null) {
			LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_layout_popup_list_vec, null);
			
			holder = new StringHolder();
			holder.textView = (TextView)rowView.findViewById(R.id.item_popup_vec);
			rowView.setTag(R.id.TAG_HOLDVIEW, holder);
		}
		else {
			holder = (StringHolder)rowView.getTag(R.id.TAG_HOLDVIEW);
		}
		String item = items.get(position);
		holder.textView.setText(item);
		return rowView;
	}
	private class StringHolder {
		TextView textView;
	}
}
