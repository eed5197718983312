/*
 * Shows tab-separated strings in rows inflated from item_layout_popup_list_vec, splitting each
 * string when its row is bound. The first and third fields form the visible text and the second is
 * stored on the text view under R.id.TAG_ID, so the shown text and the hidden value stay on the
 * same view.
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
import java.util.StringTokenizer;

public class PopupTokenAdapter extends BaseAdapter {

	private Context context;
	private List<String> items;
	
	public PopupTokenAdapter(Context context, List<String> items) {
		this.context = context;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		PopupHolder holder = null;
		if(rowView == null) {
			LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_layout_popup_list_vec, null);
			
			holder = new PopupHolder();
			holder.textView = (TextView)rowView.findViewById(R.id.item_popup_vec);
			rowView.setTag(R.id.TAG_HOLDVIEW, holder);
		}
		else {
			holder = (PopupHolder)rowView.getTag(R.id.TAG_HOLDVIEW);
		}
		String item = items.get(position);
		// Items are tab-separated: first, second (kept as tag) and third field
		StringTokenizer st = new StringTokenizer(item,"\t");
		
		// For "AB-100\t7\tEast" the row shows "AB-100 - East" and is tagged "7". StringTokenizer
		// skips empty fields, fewer than three tokens makes nextToken throw
		// NoSuchElementException, and any fourth field is ignored.
		String plateNumber = st.nextToken();
		String vehicleID = st.nextToken();
		String localGroup = st.nextToken();
		holder.textView.setText(plateNumber + " - " + localGroup);
		holder.textView.setTag(R.id.TAG_ID, vehicleID);
		return rowView;
	}
	private class PopupHolder {
		TextView textView;
	}
}
