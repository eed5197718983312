/*
 * Drives the oil-change history list, where each row's kind picks one of three row types. Kind 0
 * is a search row with from/to date fields and a find button. Kind 1 is a title row showing the
 * distance unit. Any other kind is a selectable record row. The chosen dates live in the shared
 * AppData as start and end times, and the find button queries the session with them. The results
 * are written into the adapter's own list. Every refresh reports the full list to the hosting
 * activity so it can update its totals.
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

import dvms.driverplus.ActivityHisOil;
import dvms.driverplus.R;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.dialog.OilDetailDialog;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Trip;
import dvms.driverplus.util.DriverUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OilHisAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Trip> records;
	private AppData appData;
	private ActivityHisOil activity;
	/**
	 * Set to today's date each time a date field is tapped, and used only as the date picker's
	 * initial value.
	 */
	private int day, year, month;
	/**
	 * Returned by getViewTypeCount, so it must be greater than every kind in the list; ListView
	 * uses the kind as an index into its recycler.
	 */
	private int viewTypeCount = 0;

	/**
	 * The context must be an ActivityHisOil whose application object is AppData, or these casts
	 * throw ClassCastException. The list is kept by reference, and searching rewrites it in place.
	 */
	public OilHisAdapter(Context c, List<Trip> records, int typeCount) {
		this.context = c;
		appData = (AppData) context.getApplicationContext();
		this.records = records;
		this.viewTypeCount = typeCount;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		activity = (ActivityHisOil) c;
	}

	public List<Trip> getRecords() {
		return records;
	}

	/**
	 * Swaps the list reference without refreshing, so the caller has to call notifyDataSetChanged
	 * afterwards.
	 */
	public void setRecords(List<Trip> records) {
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// The Trip's kind chooses the layout: 0 gives the search row, 1 gives the title row, and
		// anything else gives a record row.
		return records.get(position).getKind();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The search and title rows are inflated fresh on every call and ignore convertView, so
		// only record rows reuse views.
		if (getItemViewType(position) == 0) {
			// from date - to date
			View layout = inflater.inflate(R.layout.item_find, null);
			TextView tvFrom = (TextView) layout
					.findViewById(R.id.his_date_from);
			TextView tvTo = (TextView) layout.findViewById(R.id.his_date_to);
			Button btnFind = (Button) layout.findViewById(R.id.his_btn_find);
			tvFrom.setOnClickListener(dateClickListener);
			// Tag 1 marks the start field and tag 2 the end field; dateClickListener reads the tag
			// to decide which AppData time to set.
			tvFrom.setTag(R.id.TAG_FINDDATE, 1);
			tvTo.setOnClickListener(dateClickListener);
			tvTo.setTag(R.id.TAG_FINDDATE, 2);
			// A time of 0 means no date has been chosen, so the field keeps its inflated text
			// until a positive time exists.
			if (appData.getStartTime() > 0) {
				tvFrom.setText(DriverUtils.formatDate(
						new Date(appData.getStartTime()), "yyyy-MM-dd"));
			}
			if (appData.getEndTime() > 0) {
				tvTo.setText(DriverUtils.formatDate(
						new Date(appData.getEndTime()), "yyyy-MM-dd"));
			}
			btnFind.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The checks run in order: start unset, end unset, then start not before end.
					// Each failure shows a notice, re-enables the button after 500 ms and stops.
					// Picking the same day for both fields passes, because start is 00:00:00.000
					// and end is 23:59:59.999 of that day.
					if(appData.getStartTime() == 0){
						ActivityHisOil activity = (ActivityHisOil) context;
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
					if(appData.getEndTime() == 0){
						ActivityHisOil activity = (ActivityHisOil) context;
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
					if(appData.getStartTime()>=appData.getEndTime()){
						ActivityHisOil activity = (ActivityHisOil) context;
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
					// The list is cleared and rebuilt with the two header Trips first, so
					// positions 0 and 1 stay the search and title rows and results start at
					// position 2.
					List<Trip> findPts = appData.getSession().getOilBills(appData.getCurrentIndex(), appData.getStartTime(), appData.getEndTime());
					records.clear();
					records.add(new Trip(0));
					records.add(new Trip(1));
					records.addAll(findPts);
					// An empty result still leaves the two header rows in place, so the search row
					// stays usable and an empty-history notice is shown.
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
					// The overridden refresh also hands the rebuilt list to the activity's totals.
					notifyDataSetChanged();
				}
			});
			return layout;
		} else if (getItemViewType(position) == 1) {
			// title
			View layout = inflater.inflate(R.layout.oil_item_title, null);
			TextView tvTitle = (TextView) layout.findViewById(R.id.oil_item_kmatchange);
			// Distance unit 2 picks the unit label by language: "-1" and "en" use Miles, and "vi"
			// has its own label. Other languages keep the inflated title text.
			if (appData.getDistanceUnit() == 2) {
				String language = DriverUtils.getSetting(context, "language");
				if (language.equals("-1") || language.equals("en")) {
					tvTitle.setText(String.format(context.getString(R.string.hint_km_fill_petrol), "Miles"));
				}else if (language.equals("vi")) {
					tvTitle.setText(String.format(context.getString(R.string.hint_km_fill_petrol), "D\u1eb7m"));
				}
			} else
				tvTitle.setText(String.format(context.getString(R.string.hint_km_fill_petrol), "Km"));
			return layout;
		} else {
			// oil item
			OilHolder holder;
			// A new record view stores its OilHolder under TAG_HOLDVIEW, so a recycled view skips
			// the findViewById lookups.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.oil_item_his, null);
				holder = new OilHolder();

				holder.sttView = (TextView) convertView.findViewById(R.id.item_his_oil_stt);
				holder.dateView = (TextView) convertView.findViewById(R.id.item_his_oil_date);
				holder.typeView = (TextView) convertView.findViewById(R.id.item_his_oil_type);
				holder.priceView = (TextView) convertView.findViewById(R.id.item_his_oil_price);
				holder.kmView = (TextView) convertView.findViewById(R.id.item_his_oil_km);
				holder.checkBox= (CheckBox) convertView.findViewById(R.id.item_his_oil_check);
				holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.item_his_oil_li);
				holder.rootRelative = (RelativeLayout) convertView.findViewById(R.id.item_his_oil_rela);
				convertView.setTag(R.id.TAG_HOLDVIEW, holder);
			} else {
				holder = (OilHolder) convertView
						.getTag(R.id.TAG_HOLDVIEW);
			}
			Trip Trip = records.get(position);
			// The row's serial text is the Trip's id, not its position.
			holder.sttView.setText(""+Trip.getId());
			holder.checkBox.setChecked(Trip.isSelected());
			DriverUtils.logError(""+(position+1)%2);
			// Shading alternates by list position, which counts the two header rows, so the first
			// record, at position 2, gets the bold colour.
			if (position % 2 == 0) {
				holder.rootLayout
						.setBackgroundResource(R.color.color_bg_blue_bold);
			} else
				holder.rootLayout
						.setBackgroundResource(R.color.color_bg_blue_lot);
			// The position is stored on the view at bind time because a recycled view gets fresh
			// listeners that must look up the row currently bound.
			holder.rootRelative.setTag(R.id.TAG_POS,position);
			holder.rootRelative.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag(R.id.TAG_POS);
					Trip pti = records.get(pos);
					// A row tap and a checkbox tap both flip the Trip's selected flag and refresh,
					// which redraws the checkbox and recomputes the activity's totals.
					pti.setSelected(!pti.isSelected());
					DriverUtils.logInfo("click item pos = " + pos + " -- " + pti.isSelected());
					notifyDataSetChanged();
				}
			});
			holder.rootRelative.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int pos = (Integer)v.getTag(R.id.TAG_POS);
					ActivityHisOil activity = (ActivityHisOil)context;
					FragmentManager fm = activity.getSupportFragmentManager();
					OilDetailDialog pdd = OilDetailDialog.newInstance(records.get(pos));
					pdd.show(fm , "detailoil");
					// Consumed, so the release does not also tick the row.
					return true;
				}
			});
			holder.checkBox.setTag(R.id.TAG_POS,position);
			holder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag(R.id.TAG_POS);
					Trip pti = records.get(pos);
					pti.setSelected(!pti.isSelected());
					DriverUtils.logInfo("click item pos = " + pos + " -- " + pti.isSelected());
					notifyDataSetChanged();
				}
			});
			holder.dateView.setText(DriverUtils.formatDate(Trip.getDate().getTime(), "yyyy-MM-dd\nHH:mm"));
			holder.typeView.setText(Trip.getOilType());
			holder.priceView.setText(""+DriverUtils.formatNumber(Trip.getPrice()));
			// The distance setting is parsed on every bind; unit 2 converts the stored kilometres
			// to miles, and a non-numeric value throws NumberFormatException.
			int un_distance = Integer.parseInt(DriverUtils.getSetting(context, "un_distance"));
			double km = Trip.getMilestone();
			if(un_distance == 2) {
				km = DriverUtils.kmToMiles(km);
			}
			holder.kmView.setText(""+km);
			return convertView;
		}
	}

	/**
	 * Both date fields share this listener. It opens a picker set to today and, on confirm, stores
	 * the chosen day as the start or end time in AppData and shows it on the tapped field. It does
	 * not search; results change only when the find button is pressed.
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
								// The start is the first millisecond of the chosen day and the end
								// is the last, so a range covers whole days on both ends.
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

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	/**
	 * Caches the child views of one record row so a recycled view can be rebound without lookups.
	 */
	private static class OilHolder {
		TextView sttView;
		TextView dateView;
		TextView typeView;
		TextView priceView;
		TextView kmView;
		CheckBox checkBox;
		LinearLayout rootLayout;
		RelativeLayout rootRelative;
	}
	
	/**
	 * Every refresh, including selection toggles, passes the whole list, header Trips included, to
	 * the activity's updateTotal.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		ActivityHisOil activity = (ActivityHisOil)context;
		activity.updateTotal(records);
	}
}
