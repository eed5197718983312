/*
 * Lays out the drawer's vehicle list, sizing each row from the longer screen side divided by 7,
 * worked out once in the constructor. A member with getPosition() of 1 becomes an add tile, and
 * other members become vehicle rows with a notice icon shown when any of their three due checks
 * holds. Clicks on a row's info area show an interstitial through AdHelper when MainActivity is
 * not busy and mark it busy, then go on once the ad closes or fails. When the activity is busy
 * they go on at once. For a vehicle row, going on means handleVehicleClick, which opens
 * OverviewFragment for a saved vehicle or a VehicleChooserDialog otherwise, and then updates the
 * drawer's checked entry.
 */
package dvms.driverplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dvms.driverplus.ActivityAddUpdateVehicle;
import dvms.driverplus.MainActivity;
import dvms.driverplus.R;
import dvms.driverplus.dialog.VehicleChooserDialog;
import dvms.driverplus.fragment.OverviewFragment;
import dvms.driverplus.fragment.VehicleListFragment;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.util.AdHelper;
import dvms.driverplus.util.DriverUtils;

import java.util.List;

/**
 * Binds each Member to a vehicle_item row. A member whose getPosition() is 1 becomes an "add
 * vehicle" tile that opens ActivityAddUpdateVehicle; every other row shows avatar, name, reg number
 * and a notice icon.
 */
public class VehicleListAdapter extends BaseAdapter {
	private List<Member> vehicles;
	private VehicleListFragment fragment;
	private int itemSize;

	public VehicleListAdapter(VehicleListFragment fragment,
			List<Member> vehicles) {
		super();
		this.fragment=fragment;
		this.vehicles=vehicles;
		DisplayMetrics metrics = DriverUtils
				.getDisplayMetrics(fragment.getActivity());
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		// Integer division; for example a 1080 by 1920 screen gives 1920 / 7 = 274 pixels.
		itemSize = (height > width ? height : width) / 7;
		itemSize = Math.round(itemSize);
	}
	
	/**
	 * Returns the same list the adapter reads, not a copy.
	 */
	public List<Member> getVehicles() {
		return vehicles;
	}

	public void setVehicles(List<Member> vehicles) {
		this.vehicles = vehicles;
	}

	@Override
	public int getCount() {
		return vehicles.size();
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
	public int getItemViewType(int position) {
		// Uses the default single view type, so add tiles and vehicle rows recycle each other's
		// views; this is why each branch resets text, visibility and listeners.
		return super.getItemViewType(position);
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent) {
		VehicleViewHolder holder=null;
		
		if(convertView==null){
			LayoutInflater inflater=(LayoutInflater)fragment.getContext().
							getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=inflater.inflate(R.layout.vehicle_item, null);
			holder=new VehicleViewHolder();
			holder.nameView=(TextView)convertView.findViewById(R.id.item_vehicle_tv_name);
			holder.regNumView=(TextView)convertView.findViewById(R.id.item_vehicle_tv_numReg);
			holder.avatarView=(ImageView)convertView.findViewById(R.id.item_vehicle_avatar);
			holder.noticeView=(ImageView)convertView.findViewById(R.id.item_vehicle_img_notice);
			holder.infoLayout=(LinearLayout)
						convertView.findViewById(R.id.item_vehicle_li_info);
			holder.shadowView=convertView.findViewById(R.id.item_vehicle_shadow_avatar);
			holder.dividerView=convertView.findViewById(R.id.item_vehicle_divider);
			
			convertView.setTag(R.id.TAG_HOLDVIEW, holder);
		}else{
			holder=(VehicleViewHolder)convertView.getTag(R.id.TAG_HOLDVIEW);
		}
		
		Member vec=vehicles.get(position);

		// Alpha 70 of 255 is applied to the divider background on every bind.
		holder.dividerView.getBackground().setAlpha(70);
		
		// The existing layout params are changed in place. With itemSize 274, the avatar becomes
		// 284 wide by 274 high, the name gets 142 left padding, and the info area becomes 137 high
		// with a 142 left margin.
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)holder.avatarView.getLayoutParams();
		params.height=itemSize;
		params.width=itemSize+10;
		
		holder.nameView.setPadding((itemSize+10)/2, 
				holder.nameView.getPaddingTop(), 
				holder.nameView.getPaddingRight(), 
				holder.nameView.getPaddingBottom());
		
		RelativeLayout.LayoutParams params2=(RelativeLayout.LayoutParams)holder.infoLayout.getLayoutParams();
		params2.height=itemSize/2;
		
		// The shadow becomes half the avatar's size, for example 142 by 137 with itemSize 274.
		holder.shadowView.getBackground().setAlpha(40);
		RelativeLayout.LayoutParams params3=(RelativeLayout.LayoutParams)holder.shadowView.getLayoutParams();
		params3.width=(itemSize+10)/2;
		params3.height=itemSize/2;
		
		// Half the notice drawable's intrinsic height. For example, 48 gives 24, so the icon's top
		// margin is 12 and the info area keeps 24 pixels of right padding.
		int sizeNotice=holder.noticeView.getDrawable().getIntrinsicHeight()/2;
		DriverUtils.logInfo("size notice = "+sizeNotice);
		params=(RelativeLayout.LayoutParams)holder.noticeView.getLayoutParams();
		params.topMargin=sizeNotice/2;
		
		params2.leftMargin=(itemSize+10)/2;
		holder.infoLayout.setPadding(holder.infoLayout.getPaddingLeft(),
									 holder.infoLayout.getPaddingTop(),
									 sizeNotice,
									 holder.infoLayout.getPaddingBottom());
		
		Bitmap bm=null;
		if(vec.getPosition()==1){
			Drawable draw=fragment.getResources().getDrawable(R.drawable.ic_plus);
			// A BitmapDrawable gives its bitmap directly; any other drawable is drawn onto a new
			// ARGB_8888 canvas at its intrinsic size.
			if (draw instanceof BitmapDrawable) {
				bm = ((BitmapDrawable) draw).getBitmap();
			} else {
				bm = Bitmap.createBitmap(draw.getIntrinsicWidth(),
						draw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bm);
				draw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				draw.draw(canvas);
			}
			
			int tempWidth;
			int tempHeight;
			// Scales to the short side plus 10 wide by the short side high, matching the avatar's
			// itemSize+10 by itemSize shape; for example, 96 by 96 becomes 106 by 96.
			if (bm.getWidth() < bm.getHeight()) {
				tempWidth = bm.getWidth() + 10;
				tempHeight = bm.getWidth();
			} else {
				tempWidth = bm.getHeight() + 10;
				tempHeight = bm.getHeight();
			}
			bm = Bitmap.createScaledBitmap(bm, tempWidth, tempHeight, false);
			
			holder.nameView.setText("");
			holder.regNumView.setText("");
			// A recycled vehicle row keeps neither its notice nor its long-press actions.
			holder.noticeView.setVisibility(View.INVISIBLE);
			holder.avatarView.setOnLongClickListener(null);
			holder.infoLayout.setOnLongClickListener(null);
			// The corner radius is 8 dp converted to pixels, so it scales with screen density.
			holder.avatarView.setImageBitmap(DriverUtils.roundBitmapCorners(
					bm,DriverUtils.dpToPx(8, fragment.getContext())));
			holder.infoLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The busy flag is set right after the ad is requested, so later clicks while
					// it stays set open the add screen without an ad.
					if(!((MainActivity)fragment.getActivity()).isBusy()){
						DriverUtils.logDebug("log ADS FULL show");
						AdHelper.showInterstitial(fragment.getContext(), new AdHelper.AdCallback() {
							
							@Override
							public void onLoaded() {
								
							}
							
							@Override
							public void onClosed() {
								// Both onClosed and onFailed start the same screen, so the add
								// screen opens whether or not an ad is shown.
								Intent intent=new Intent(fragment.getContext(),ActivityAddUpdateVehicle.class);
								fragment.startActivity(intent);
							}

							@Override
							public void onFailed() {
								
								Intent intent=new Intent(fragment.getContext(),ActivityAddUpdateVehicle.class);
								fragment.startActivity(intent);
							}
						});
						((MainActivity)fragment.getActivity()).setBusy(true);
					}
					else{
						DriverUtils.logDebug("log ADS FULL nothing");
						Intent intent=new Intent(fragment.getContext(),ActivityAddUpdateVehicle.class);
						fragment.startActivity(intent);
					}
				}
			});
		}
		else{
			// Only a positive id has a stored avatar; otherwise the plus icon is used.
			if(vec.getId()>0){
				// Saved avatars are loaded at 100 by 120.
				bm=vec.loadAvatar(fragment.getContext(),100,120);
				
			}
			else{
					Drawable draw=fragment.getResources().getDrawable(R.drawable.ic_plus);
					bm=((BitmapDrawable)draw).getBitmap();
				}
			
			DriverUtils.logError("vec.getStateVec()["+vec.isMaintenanceDue()+"]");
			DriverUtils.logError("vec.getStateOil()["+vec.isOilDue()+"]");
			DriverUtils.logError("vec.getStateParts()["+vec.isPartDue()+"]");
			DriverUtils.logError("total["+(vec.isMaintenanceDue()||vec.isOilDue()||vec.isPartDue())+"]");
			
			// The notice shows when any one of maintenance, oil or parts is due, and is hidden
			// otherwise.
			if(vec.isMaintenanceDue()||vec.isOilDue()||vec.isPartDue()){
				holder.noticeView.setVisibility(View.VISIBLE);
			}else{
				holder.noticeView.setVisibility(View.INVISIBLE);
			}
			
			holder.avatarView.setImageBitmap(DriverUtils.roundBitmapCorners(bm,
			DriverUtils.dpToPx(8, fragment.getContext())));
			holder.nameView.setText(vec.getName());
			holder.nameView.setTag(R.id.TAG_ID, vec.getId());
			holder.regNumView.setText(vec.getRegNumber());
			
			// The long press reads this tag rather than a captured value, so it uses the position
			// the recycled row holds now.
			holder.avatarView.setTag(R.id.TAG_POS, position);
			holder.avatarView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					MainActivity activity=(MainActivity)fragment.getActivity();
					int pos=(Integer)v.getTag(R.id.TAG_POS);
					activity.startCameraCapture(vehicles.get(pos).getId());
					// Returns false, leaving the long press unconsumed.
					return false;
				}
			});
			
			holder.infoLayout.setTag(R.id.TAG_POS, position);
			holder.infoLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					if(!((MainActivity)fragment.getActivity()).isBusy()){
						AdHelper.showInterstitial(fragment.getContext(), new AdHelper.AdCallback() {

							@Override
							public void onLoaded() {

							}

							@Override
							public void onClosed() {
								// Both ad outcomes lead to handleVehicleClick, so navigation
								// happens even when no ad shows.
								handleVehicleClick(vec, v);
							}

							@Override
							public void onFailed() {
								handleVehicleClick(vec, v);
							}
							
						});
						((MainActivity)fragment.getActivity()).setBusy(true);
					}else{
						handleVehicleClick(vec, v);
					}
				}
			});
			holder.infoLayout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Intent intent=new Intent(fragment.getContext(),ActivityAddUpdateVehicle.class);
					Bundle bundle=new Bundle();
					// This is the same bundle layout as the edit button in VehicleConfigAdapter:
					// posvec, and updatevec true only for an id above zero.
					bundle.putInt("posvec", position);
					if(vec.getId()>0){
						bundle.putBoolean("updatevec",true);
					}else{
						bundle.putBoolean("updatevec",false);
					}
					intent.putExtra("packageupdatevec", bundle);
					
					fragment.startActivity(intent);
					// Consumed, so releasing it does not also fire the row's click listener.
					return true;
				}
			});
		}
		return convertView;
	}

	private class VehicleViewHolder {
		TextView nameView;
		TextView regNumView;
		ImageView avatarView;
		ImageView noticeView;
		LinearLayout infoLayout;
		View shadowView;
		View dividerView;
	}
	
	@Override
	public int getViewTypeCount() {
	return super.getViewTypeCount();
	}

	/**
	 * consume must carry TAG_POS. prePos ends as 2 for a saved vehicle, matching
	 * setCurrentScreen(2), or otherwise keeps the activity's current previous position.
	 */
	private void handleVehicleClick(Member vec,
			View consume) {
		int prePos=0;
		MainActivity activity=(MainActivity)fragment.getActivity();
		AppData appData=(AppData)activity.getApplicationContext();
		// The drawer is closed before either the fragment change or the dialog.
		activity.getDrawerLayout().closeDrawer(Gravity.START);
		
		if(vec.getId()>0){
				// The vehicle's id, not its list index, is stored as the current index.
				appData.setCurrentIndex(vec.getId());
				prePos=2;
				int pos=(Integer)consume.getTag(R.id.TAG_POS);
				
				// The content frame is replaced with a fade, and the change is added to the back
				// stack as "detail" so back returns to the prior screen.
				activity.getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.anim_fade_in, R.anim.anim_fade_out)
						.replace(R.id.content_frame, OverviewFragment.newInstance())
						.addToBackStack("detail")
						.commit();
				activity.setCurrentScreen(2);
				
			} else {
					VehicleChooserDialog dialog=
						VehicleChooserDialog.newInstance(true, 5);
					dialog.show(activity.getSupportFragmentManager(),"msgchoosevec");
					prePos=activity.getPreviousPos();
			}
			
			// The previous position is written before it is read back, so the checked drawer entry
			// becomes 2 after opening a saved vehicle and stays unchanged when the dialog is
			// shown.
			activity.setPreviousPos(prePos);
			activity.getLeftDrawerList().setItemChecked(activity.getPreviousPos(), true);
		}
	}
