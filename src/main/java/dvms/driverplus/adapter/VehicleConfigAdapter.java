/*
 * Shows each vehicle Member as an inflated vehicle_item_config row, keeping the row's child views
 * in a holder tagged on the row under TAG_HOLDVIEW so recycled rows skip the findViewById lookups.
 * getView takes the member at the position and fills the text fields through bind. It then
 * attaches an edit click that opens ActivityAddUpdateVehicle with a bundle and draws the rounded
 * avatar. getCount reads the backing list directly, so the list must be non-null before the
 * adapter is drawn.
 */
package dvms.driverplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dvms.driverplus.ActivityAddUpdateVehicle;
import dvms.driverplus.R;
import dvms.driverplus.model.Member;
import dvms.driverplus.util.DriverUtils;

import java.util.List;

public class VehicleConfigAdapter extends BaseAdapter {
	/**
	 * The backing list read by getCount and getView; it is held by reference, so changes to it
	 * show on the next redraw.
	 */
	private List<Member> vehicles;
	private Context context;
	
	/**
	 * Only swaps the reference; nothing here calls notifyDataSetChanged, so the caller must do
	 * that for the list to refresh.
	 */
	public void setVehicles(List<Member> vehicles) {
		this.vehicles = vehicles;
	}

	public VehicleConfigAdapter(Context context, List<Member> vehicles) {
		super();
		this.context = context;
		this.vehicles = vehicles;
	}

	@Override
	public int getCount() {
		return vehicles.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so getItemAtPosition on the attached list view gives
		// null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ConfigViewHolder holder;
		
		if(convertView==null){
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent, the layout parameters on the XML root are not applied to the
			// inflated row.
			convertView = inflater.inflate(R.layout.vehicle_item_config, null);
			holder = new ConfigViewHolder();
			holder.nameView=(TextView)convertView.findViewById(R.id.item_ve_name);
			holder.regNumView=(TextView)convertView.findViewById(R.id.item_ve_config_regnum);
			holder.manufacturerView=(TextView)convertView.
					findViewById(R.id.item_ve_config_manufac);
			holder.dateBuyView=(TextView)convertView.findViewById(R.id.item_ve_config_datebuy);
			holder.kmBuyView=(TextView)convertView.findViewById(R.id.item_ve_config_kmbuy);
			holder.remindDateView=(TextView)convertView.findViewById(R.id.item_ve_config_reminddate);
			holder.avatarView=(ImageView)convertView.findViewById(R.id.item_config_avatar);
			holder.editView=(ImageView)convertView.findViewById(R.id.item_config_ed);
			
			// Keyed by a resource id, so the holder can sit beside other tags such as TAG_POS on
			// child views.
			convertView.setTag(R.id.TAG_HOLDVIEW, holder);
			
		}else{
			holder=(ConfigViewHolder)convertView.getTag(R.id.TAG_HOLDVIEW);
		}
		// Final so the click listener below can capture the member for this position.
		final Member vec=vehicles.get(position);
		bind(holder,vec);
		holder.avatarView.setTag(R.id.TAG_POS, position);
		// A new listener is set on every bind, so a recycled row opens the position it now shows,
		// not the one it was inflated for.
		holder.editView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clicked) {
				Intent intent=new Intent(context,ActivityAddUpdateVehicle.class);
				Bundle bundle=new Bundle();
				bundle.putInt("posvec", position);
				// updatevec is true only for a saved id above zero; for example an id of 0 sends
				// false together with posvec.
				if(vec.getId()>0){
					bundle.putBoolean("updatevec", true);
				}else{
					bundle.putBoolean("updatevec", false);
				}
				intent.putExtra("packageupdatevec", bundle);
				context.startActivity(intent);
				
			}
		});
		
		
		DriverUtils.logError("adapter config pos = ["+position+"]");
		DriverUtils.logError("pathAvatar = "+vec.getAvatar());
		// The avatar is loaded at 100 by 100 and rounded with a radius argument of 8 on every
		// bind, with no caching.
		Bitmap bm=vec.loadAvatar(context, 100, 100);
		holder.avatarView.setImageBitmap(DriverUtils.roundBitmapCorners(bm,8));
		return convertView;
	}
	
	private class ConfigViewHolder{
		private TextView nameView;
		private TextView regNumView;
		private TextView manufacturerView;
		private TextView dateBuyView;
		private TextView kmBuyView;
		private TextView remindDateView;
		private ImageView avatarView;
		private ImageView editView;
	}
	
	private void bind(ConfigViewHolder holder,Member vec){
		holder.nameView.setText(vec.getName());
		holder.regNumView.setText(context.getString(R.string.vehicle_regnum)+": "+vec.getRegNumber());
		holder.manufacturerView.
		setText(context.getString(R.string.vehicle_manufactures)+": "+vec.getManufacturer());
		holder.dateBuyView.
		setText(context.getString(R.string.vehicle_datebuy)+": "+vec.getDateString());
		
		// distance unit setting: 2 means miles, anything else kilometres
		int unDis=Integer.parseInt(DriverUtils.getSetting(context, "un_distance"));
		// The stored milestone is treated as kilometres and converted only when the unit setting
		// is 2.
		double km=vec.getMilestone();
		if(unDis==2){
			double miles=DriverUtils.kmToMiles(km);
			// The label plus ": " is the format pattern and the unit name its argument, so the
			// unit shows only where the label holds a placeholder; the number is appended
			// afterwards as plain double text, such as 12.5.
			holder.kmBuyView.setText(String.format(context.
					getString(R.string.label_current_milestone)+": ",context.getString(R.string.hint_miles))+miles);
		}else{
			// The kilometre unit is the fixed text "Km" rather than a string resource.
			holder.kmBuyView.setText(String.format(context.
					getString(R.string.label_current_milestone)+": ","Km")+km);
		}
		holder.remindDateView.setText(vec.formatExpiry());
	}
}
