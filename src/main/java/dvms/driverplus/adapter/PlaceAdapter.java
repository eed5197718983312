/*
 * Binds place records, each a HashMap read by the keys place_name, icon and place_id, to rows
 * inflated from category_item_detail. Row sizes come from one length computed in the constructor
 * as a seventh of the screen's longer side. Tapping a row's info area starts a new PlaceDetailTask
 * with the place id stored on that view, along with the context and fragment manager given at
 * construction.
 */
package dvms.driverplus.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dvms.driverplus.R;
import dvms.driverplus.imageloader.AvatarLoader;
import dvms.driverplus.model.CircularImageView;
import dvms.driverplus.places.PlaceDetailTask;
import dvms.driverplus.util.DriverUtils;

import java.util.HashMap;
import java.util.List;

public class PlaceAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap<String, String>> places;
	private android.support.v4.app.FragmentManager fragmentManager;
	private int itemSize;
	private AvatarLoader imageLoader;

	public PlaceAdapter(Context context,
			List<HashMap<String, String>> places,
			android.support.v4.app.FragmentManager fragmentManager) {
		this.context = context;
		this.places = places;
		this.fragmentManager = fragmentManager;
		// The context is cast to Activity for the metrics, so it must be one.
		DisplayMetrics outMetrics = DriverUtils
				.getDisplayMetrics((Activity) context);

		// Avatar size is a seventh of the screen's longer side
		itemSize = outMetrics.heightPixels > outMetrics.widthPixels ? outMetrics.heightPixels
				: outMetrics.widthPixels;
		// Integer division truncates before rounding: a 1280 by 720 screen gives 1280 / 7 = 182.
		itemSize = Math.round(itemSize / 7);
		imageLoader = new AvatarLoader(context);
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		PlaceHolder holder = null;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.category_item_detail, null);
			holder = new PlaceHolder();

			holder.title = (TextView) rowView
					.findViewById(R.id.item_category_tv_name);
			holder.avatar = (CircularImageView) rowView
					.findViewById(R.id.item_category_avatar);
			holder.info = (LinearLayout) rowView
					.findViewById(R.id.item_category_li_info);
			holder.relaInfo = (RelativeLayout) rowView
					.findViewById(R.id.item_category_rela_info);

			rowView.setTag(R.id.TAG_HOLDVIEW, holder);
		} else {
			holder = (PlaceHolder) rowView.getTag(R.id.TAG_HOLDVIEW);
		}
		HashMap<String, String> hm = places.get(position);

		// With itemSize 182 the avatar is 192 by 182, and the title gets left padding 96 so text
		// starts at the avatar's middle.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.avatar
				.getLayoutParams();
		params.height = itemSize;
		params.width = itemSize + 10;
		holder.title.setPadding((itemSize + 10) / 2,
				holder.title.getPaddingTop(), holder.title.getPaddingRight(),
				holder.title.getPaddingBottom());

		// The info area is half the avatar height, 91 for itemSize 182, and starts 96 in, at the
		// avatar's midpoint.
		params = (RelativeLayout.LayoutParams) holder.info.getLayoutParams();
		params.height = itemSize / 2;
		params.leftMargin = (itemSize + 10) / 2;

		holder.title.setText(hm.get("place_name"));
		DriverUtils.logError("hm.geticon[" + hm.get("icon") + "]");
		// Set on each bind, so every row, recycled or new, scales its icon with FIT_CENTER.
		holder.avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageLoader.displayImage(hm.get("icon"),
				holder.avatar);
		// The listener reads the id back from the clicked view, so it always matches the place the
		// row currently shows.
		holder.relaInfo.setTag(R.id.TAG_PLACE_ID,
				hm.get("place_id"));
		holder.relaInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PlaceDetailTask task = new PlaceDetailTask(context,
						fragmentManager, false);
				// A new task is made per click; any exception thrown while starting it is caught
				// and its message passed to DriverUtils.logError, so it does not propagate out of
				// onClick.
				try {
					task.execute(new String[]{(String) v.getTag(R.id.TAG_PLACE_ID)});

				} catch (Exception e) {
					DriverUtils.logError(e.getMessage());
				}

			}
		});
		return rowView;
	}

	private class PlaceHolder {
		private TextView title;
		private CircularImageView avatar;
		private LinearLayout info;
		private RelativeLayout relaInfo;
	}
}
