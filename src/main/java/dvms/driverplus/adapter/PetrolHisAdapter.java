/*
 * Drives the fuel-fill history list, with one of three row types per item chosen by its kind. Kind
 * 0 is a search row with from/to date fields and a find button. Kind 1 is a title row with the
 * distance unit. Any other kind is a selectable record row showing distance, price, volume and
 * time. The chosen range is kept as start and end times in the shared AppData. The find button
 * reads that range, queries the session's petrol bills and rebuilds the adapter's list in place.
 * Every refresh passes the list to the hosting ActivityHisFill for its totals.
 */
package dvms.driverplus.adapter;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dvms.driverplus.ActivityHisFill;
import dvms.driverplus.R;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.dialog.PetrolDetailDialog;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Fare;
import dvms.driverplus.util.DriverUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PetrolHisAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Fare> records;
	private AppData appData;
	/**
	 * Returned by getViewTypeCount and must exceed every kind in the list, because ListView
	 * indexes its view recycler by kind.
	 */
	private int viewTypeCount;
	/**
	 * Refilled with today's date each time a date field is tapped, and used only to open the
	 * picker on that date.
	 */
	private int day, year, month;
	ActivityHisFill activity;

	/**
	 * The context must be an ActivityHisFill whose application object is AppData, otherwise these
	 * casts throw ClassCastException. The list is held by reference and searching rewrites it in
	 * place.
	 */
	public PetrolHisAdapter(Context c, List<Fare> records,int typeCount) {
		this.context = c;
		appData = (AppData) context.getApplicationContext();
		this.records = records;
		this.viewTypeCount = typeCount;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		activity = (ActivityHisFill) c;
	}

	public List<Fare> getRecords() {
		return records;
	}

	/**
	 * Replaces the list without refreshing; call notifyDataSetChanged afterwards.
	 */
	public void setRecords(List<Fare> records) {
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are read straight from records by position, not through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Kind 0 selects the search row, 1 the title row, and any other value a record row.
		return records.get(position).getKind();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The search and title rows ignore convertView and are inflated anew on each call; only
		// record rows recycle views.
		if(getItemViewType(position)==0){
			//from date - to date
			View layout = inflater.inflate(R.layout.item_find, null);
			TextView tvFrom = (TextView) layout.findViewById(R.id.his_date_from);
			TextView tvTo = (TextView) layout.findViewById(R.id.his_date_to);
			Button btnFind = (Button) layout.findViewById(R.id.his_btn_find);
			tvFrom.setOnClickListener(dateClickListener);
			// The tag tells dateClickListener which time to set: 1 for the start and 2 for the
			// end.
			tvFrom.setTag(R.id.TAG_FINDDATE, 1);
			tvTo.setOnClickListener(dateClickListener);
			tvTo.setTag(R.id.TAG_FINDDATE, 2);
			// A time of 0 means unchosen, so the text is set only for positive times.
			if (appData.getStartTime() > 0) {
				tvFrom.setText(DriverUtils.formatDate(new Date(appData.getStartTime()), "yyyy-MM-dd"));
			}
			if (appData.getEndTime() > 0) {
				tvTo.setText(DriverUtils.formatDate(new Date(appData.getEndTime()), "yyyy-MM-dd"));
			}
			btnFind.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The button stays disabled until each branch below re-enables it. Failed
					// checks re-enable it after 500 ms; a non-empty result re-enables it at once.
					v.setEnabled(false);
					// The checks run in order: start missing, end missing, then start not earlier
					// than end. On the first failure a notice is shown and the search stops.
					// Choosing the same day twice passes, since start is 00:00:00.000 and end
					// 23:59:59.999.
					if (appData.getStartTime() == 0) {
						MessageDialog mdf = MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_choosedaybegin_invalid);
						FragmentManager fm = activity.getSupportFragmentManager();
						mdf.show(fm , "msgnotice");
						android.os.Handler handler = new android.os.Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								v.setEnabled(true);
							}
						}, 500);
						return;
					}
					if (appData.getEndTime() == 0) {
						ActivityHisFill activity = (ActivityHisFill) context;
						MessageDialog mdf = MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_choosedayend_invalid);
						FragmentManager fm = activity.getSupportFragmentManager();
						mdf.show(fm , "msgnotice");
						android.os.Handler handler = new android.os.Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								v.setEnabled(true);
							}
						}, 500);
						return;
					}
					if (appData.getStartTime() >= appData.getEndTime()) {
						ActivityHisFill activity = (ActivityHisFill) context;
						MessageDialog mdf = MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_choosedaytofind);
						FragmentManager fm = activity.getSupportFragmentManager();
						mdf.show(fm , "msgnotice");
						android.os.Handler handler = new android.os.Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								v.setEnabled(true);
							}
						}, 500);
						return;
					}
					// The two header Fares are put back first, so positions 0 and 1 remain the
					// search and title rows and bills begin at position 2.
					List<Fare> findPts  =  appData.getSession().getPetrolBills(appData.getCurrentIndex(), appData.getStartTime(), appData.getEndTime());
					records.clear();
					records.add(new Fare(0));
					records.add(new Fare(1));
					records.addAll(findPts);
					// With no bills only the header rows remain, and an empty-history notice is
					// shown.
					if(findPts!= null && findPts.size() <= 0){
						MessageDialog mdf = MessageDialog.newResourceMessageNoClose(R.string.app_name, R.string.msg_notice_empty_his);
						FragmentManager fm = activity.getSupportFragmentManager();
						mdf.show(fm , "msgnotice");
						android.os.Handler handler = new android.os.Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								v.setEnabled(true);
							}
						}, 500);
					}else{
						v.setEnabled(true);
					}
					notifyDataSetChanged();
				}
			});
			return layout;
		}else if(getItemViewType(position)==1){
			//title
			View layout = inflater.inflate(R.layout.petrol_item_title, null);
			TextView tvTitle = (TextView) layout.findViewById(R.id.petrol_item_title);
			// With distance unit 2, the unit label depends on the language setting: "-1" and "en"
			// get Miles, and "vi" gets its own label. Any other language leaves the title as
			// inflated.
			if(appData.getDistanceUnit() == 2){
				String language = DriverUtils.getSetting(context, "language");
				if (language.equals("-1") || language.equals("en")) {
					tvTitle.setText(String.format(context.getString(R.string.hint_km_fill_petrol), "Miles"));
				}else if (language.equals("vi")) {
					tvTitle.setText(String.format(context.getString(R.string.hint_km_fill_petrol), "D\u1eb7m"));
				}
			}else{
				tvTitle.setText(String.format(context.getString(R.string.hint_km_fill_petrol), "Km"));
			}
			return layout;
		}else{
			//petrol item
			PetrolHolder holder;
			// A new record view stores its PetrolHolder under TAG_HOLDVIEW so later binds skip
			// findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.petrol_item_his,
						null);
				holder = new PetrolHolder();
				holder.dateView = (TextView) convertView.findViewById(R.id.item_his_fill_date);
				holder.capacityView = (TextView) convertView.findViewById(R.id.item_his_fill_capacity);
				holder.priceView = (TextView) convertView.findViewById(R.id.item_his_fill_price);
				holder.kmView = (TextView) convertView.findViewById(R.id.item_his_fill_km);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_his_fill_check);
				holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.item_his_fill_li);
				holder.rootRelative = (RelativeLayout) convertView.findViewById(R.id.item_his_fill_rela);
				convertView.setTag(R.id.TAG_HOLDVIEW, holder);
			} else {
				holder = (PetrolHolder) convertView.getTag(R.id.TAG_HOLDVIEW);
			}
			// The colour alternates by position, and position includes the two header rows, so the
			// first bill, at position 2, is bold.
			if (position % 2 == 0) {
				holder.rootLayout
						.setBackgroundResource(R.color.color_bg_blue_bold);
			} else
				holder.rootLayout
						.setBackgroundResource(R.color.color_bg_blue_lot);
			Fare pt = records.get(position);
			double km = pt.getMilestone();
			double capacity = pt.getCapacity();
			// Both unit settings are parsed on every bind, and a non-numeric value throws
			// NumberFormatException. Distance unit 2 converts kilometres to miles, and petrol unit
			// 2 converts litres to gallons.
			int un_distance = Integer.parseInt(DriverUtils.getSetting(
					context, "un_distance"));
			int un_petrol = Integer.parseInt(DriverUtils.getSetting(context,
					"un_petrol"));
			if (un_distance == 2) {
				km = DriverUtils.kmToMiles(km);
			}
			holder.kmView.setText(""+km);
			holder.priceView.setText(""+DriverUtils.formatNumber(pt.getPrice()));
			if (un_petrol == 2) {
				capacity = DriverUtils.litersToGallons(capacity);
			}
			// The suffix follows the same petrol unit: "gallon" for unit 2, otherwise the other
			// unit suffix.
			holder.capacityView.setText(capacity + (un_petrol == 2 ? "gallon" : "\u2113"));
			holder.dateView.setText(pt.formatDateTime());
			holder.checkBox.setChecked(pt.isSelected());
			// The row's position is tagged on the view so the listeners, set again on each bind,
			// act on the bill currently shown.
			holder.rootRelative.setTag(R.id.TAG_POS,position);
			holder.rootRelative.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag(R.id.TAG_POS);
					Fare pti = records.get(pos);
					// A row tap and a checkbox tap both flip the bill's selected flag and refresh,
					// which redraws the row and recomputes totals.
					pti.setSelected(!pti.isSelected());
					DriverUtils.logInfo("click item pos = " + pos + " -- " + pti.isSelected());
					notifyDataSetChanged();
				}
			});
			holder.rootRelative.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int pos = (Integer)v.getTag(R.id.TAG_POS);
					ActivityHisFill activity = (ActivityHisFill)context;
					FragmentManager fm = activity.getSupportFragmentManager();
					PetrolDetailDialog pdd = PetrolDetailDialog.newInstance(records.get(pos));
					pdd.show(fm , "detailpetrol");
					// Consumed, so the release does not also tick the row.
					return true;
				}
			});
			holder.checkBox.setTag(R.id.TAG_POS,position);
			holder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag(R.id.TAG_POS);
					Fare pti = records.get(pos);
					pti.setSelected(!pti.isSelected());
					DriverUtils.logInfo("click item pos = " + pos + " -- " + pti.isSelected());
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public void notifyDataSetChanged() {
		// Every refresh, toggles included, hands the whole list, header Fares included, to the
		// activity's updateTotal.
		super.notifyDataSetChanged();
		ActivityHisFill activity = (ActivityHisFill)context;
		activity.updateTotal(records);
	}

	/**
	 * dateTextView click
	 */
	View.OnClickListener dateClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final TextView tv = (TextView) v;
			final int type = (Integer) tv.getTag(R.id.TAG_FINDDATE);

			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog = new DatePickerDialog(context,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int yearnew, int monthnew,
								int daynew) {
							Calendar c = Calendar.getInstance();
							if (type == 1) {
								// Setting the milliseconds as well makes the range cover whole
								// days: the start is the first instant of its day and the end the
								// last.
								c.set(yearnew, monthnew, daynew, 0, 0, 0);
								c.set(Calendar.MILLISECOND, 0);
								appData.setStartTime(c.getTimeInMillis());
							} else if (type == 2) {
								c.set(yearnew, monthnew, daynew, 23, 59, 59);
								c.set(Calendar.MILLISECOND, 999);
								appData.setEndTime(c.getTimeInMillis());
							}

							tv.setText(DriverUtils.formatDate(c.getTime(),
									"yyyy-MM-dd"));
						}
					}, year, month, day);
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setTitle(R.string.title_date);
			dialog.show();
		}
	};
	
	/**
	 * Holds one record row's child views for rebinding a recycled view.
	 */
	private class PetrolHolder {
		TextView dateView;
		TextView capacityView;
		TextView priceView;
		TextView kmView;
		CheckBox checkBox;
		RelativeLayout rootRelative;
		LinearLayout rootLayout;
	}
}
