/*
 * Binds Deal objects to rows inflated from category_item_detail, sizing each row's avatar, shadow
 * and info area from one length computed in the constructor. getView reuses recycled rows through
 * a holder kept under R.id.TAG_HOLDVIEW, then sets the title and loads the deal image through
 * AvatarLoader. Each bind attaches a fresh click listener that captures the current deal, so a
 * recycled row opens the deal it now shows.
 */
package dvms.driverplus.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dvms.driverplus.ActivityCategoryDetailDeal;
import dvms.driverplus.R;
import dvms.driverplus.imageloader.AvatarLoader;
import dvms.driverplus.model.CircularImageView;
import dvms.driverplus.model.Deal;
import dvms.driverplus.places.DealClickTask;
import dvms.driverplus.util.DriverUtils;

import java.util.List;

/**
 * Shows Deal rows in category_item_detail. Tapping a row's info area starts DealClickTask
 * and opens ActivityCategoryDetailDeal with that deal.
 */
public class CategoryDetailAdapter extends BaseAdapter {

	private Context context;
	private int itemSize;
	private List<Deal> items;
	AvatarLoader imageLoader;
	public CategoryDetailAdapter(Context context, List<Deal> items) {
		this.context = context;
		this.items = items;
		// The context is cast to Activity to read the display metrics, so it must be one.
		DisplayMetrics outMetrics = DriverUtils.getDisplayMetrics((Activity) context);
		
		// Avatar size is a seventh of the screen's longer side
		itemSize = outMetrics.heightPixels > outMetrics.widthPixels ? outMetrics.heightPixels : outMetrics.widthPixels;
		// Integer division truncates before rounding: a 1920 by 1080 screen gives 1920 / 7 = 274.
		itemSize = Math.round(itemSize /7);
		imageLoader = new AvatarLoader(context);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, and getItem gives no object; row data is read from items by
		// position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		CategoryDetailHolder holder = null;
		// Only a fresh row looks up its child views; later binds take them from the holder.
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.category_item_detail, null);
			holder = new CategoryDetailHolder();
			
			holder.title = (TextView) rowView.findViewById(R.id.item_category_tv_name);
			holder.avatar = (CircularImageView) rowView.findViewById(R.id.item_category_avatar);
			holder.info = (LinearLayout) rowView.findViewById(R.id.item_category_li_info);
			holder.shadow = rowView.findViewById(R.id.item_category_shadow_avatar);
			holder.relaInfo = (RelativeLayout) rowView.findViewById(R.id.item_category_rela_info);
			rowView.setTag(R.id.TAG_HOLDVIEW,holder);
		}
		else {
			holder = (CategoryDetailHolder) rowView.getTag(R.id.TAG_HOLDVIEW);
		}
		final Deal item = items.get(position);
		
		// Sizes are reapplied on every bind. With itemSize 274 the avatar is 284 by 274 and the
		// title is padded 142 on the left, so text starts at the avatar's middle.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.avatar.getLayoutParams();
		params.height = itemSize;
		params.width = itemSize + 10;
		holder.title.setPadding((itemSize + 10)/2, holder.title.getPaddingTop(), holder.title.getPaddingRight(), holder.title.getPaddingBottom());
		
		RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams)holder.info.getLayoutParams();
		infoParams.height = itemSize/2;
		
		// Alpha 40 of 255 leaves the shadow mostly transparent; it then takes half the avatar's
		// width and height, 142 by 137 for itemSize 274.
		holder.shadow.getBackground().setAlpha(40);
		params = (RelativeLayout.LayoutParams)holder.shadow.getLayoutParams();
		params.width = (itemSize + 10) /2;
		params.height = itemSize/2;
		
		// The info area, 137 high for itemSize 274, starts at the avatar's midpoint like the title
		// text.
		infoParams.leftMargin = (itemSize + 10)/2;
		
		holder.title.setText(item.getTitle());
		
		imageLoader.displayImage(item.getImage(), holder.avatar);
		holder.relaInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The deal id is passed as a string, for example 5 becomes "5".
				new DealClickTask().execute(item.getId() + "");
				
				Intent in = new Intent(context,ActivityCategoryDetailDeal.class);
				Bundle bundle = new Bundle();
				
				// The deal is nested in a bundle: the receiver must read "packagecategorydeal"
				// first, then "categorydeal".
				bundle.putSerializable("categorydeal", item);
				in.putExtra("packagecategorydeal", bundle);
				context.startActivity(in);
			}
		});
		return rowView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	private class CategoryDetailHolder {
		private TextView title;
		private CircularImageView avatar;
		private LinearLayout info;
		private View shadow;
		private RelativeLayout relaInfo;
	}
}
