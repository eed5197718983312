/*
 * Binds DealCategory items to rows inflated from category_item_id, recycling rows through a holder
 * stored under R.id.TAG_HOLDVIEW. Each bind overwrites the title text, its TAG_ID tag and the
 * image, so nothing from a previous item stays on a reused row.
 */
package dvms.driverplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dvms.driverplus.R;
import dvms.driverplus.imageloader.AvatarLoader;
import dvms.driverplus.model.DealCategory;

import java.util.List;

/**
 * Shows DealCategory items, using the label as text and the value as the image source. The code is
 * tagged on the title view.
 */
public class CategoryIdAdapter extends BaseAdapter {

	private Context context;
	private List<DealCategory> items;
	private AvatarLoader imageLoader;
	
	public CategoryIdAdapter(Context context, List<DealCategory> items) {
		this.context = context;
		this.items = items;
		imageLoader = new AvatarLoader(context);
		// Set before any row binds, so every image load goes through a loader that already has
		// ic_location_normal registered as its default.
		imageLoader.setDefaultImage(R.drawable.ic_location_normal);
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is returned; row data is read from items by position inside getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		CategoryHolder holder = null;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.category_item_id, null);
			
			holder = new CategoryHolder();
			holder.title = (TextView)rowView.findViewById(R.id.item_category_name);
			holder.image = (ImageView) rowView.findViewById(R.id.item_category_img);
			rowView.setTag(R.id.TAG_HOLDVIEW, holder);
		}
		else {
			holder = (CategoryHolder) rowView.getTag(R.id.TAG_HOLDVIEW);
		}
		DealCategory item = items.get(position);
		holder.title.setText(item.getLabel());
		// The code sits under its own key R.id.TAG_ID, apart from the holder tag on the row view,
		// so code holding the title view can read it back.
		holder.title.setTag(R.id.TAG_ID, item.getCode());
		imageLoader.displayImage(item.getValue(), holder.image);
		return rowView;
	}

	private class CategoryHolder {
		private TextView title;
		private ImageView image;
	}
}
