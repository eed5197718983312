/*
 * Shows a driver's parts-bill history as a list whose first row is a date-range search bar and
 * whose second row is a table header, followed by one row per bill. Each row's view type is the
 * ride's kind, so the caller's type count must cover every kind present. The two date fields and
 * the find button share state through AppData: the pickers store the start and end times, and the
 * button reads them, queries the session, and refills this adapter's list in place. Every refresh
 * goes through the overridden notifyDataSetChanged, which also hands the whole list to the hosting
 * ActivityHisParts so it can recompute its total.
 */
package dvms.driverplus.adapter;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dvms.driverplus.ActivityHisParts;
import dvms.driverplus.R;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.dialog.PartsDetailFragment;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Ride;
import dvms.driverplus.util.DriverUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
	/**
	 * Passed straight to getViewTypeCount; ListView requires each getItemViewType result to lie in
	 * 0 to this value minus one, so it must exceed the largest Ride kind.
	 */
	private int viewTypeCount = 0;
	private Context context;
	private List<Ride> items;
	private LayoutInflater inflater;
	private AppData appData;
	private ActivityHisParts activity;

	public HistoryAdapter(Context context, List<Ride> rides, int nTYPE) {
		this.context = context;
		this.appData = (AppData) context.getApplicationContext();
		this.items = rides;
		this.viewTypeCount = nTYPE;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be an ActivityHisParts, or this cast throws ClassCastException; its
		// fragment manager is used for the notice dialogs.
		this.activity = (ActivityHisParts) context;
	}

	public List<Ride> getItems() {
		return items;
	}

	/**
	 * Only swaps the reference and does not refresh; the caller must call notifyDataSetChanged
	 * afterwards.
	 */
	public void setItems(List<Ride> rides) {
		this.items = rides;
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
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public int getItemViewType(int position) {
		// The kind is returned unchanged: 0 selects the search bar, 1 the header, and any other
		// value a bill row.
		Ride ride = items.get(position);
		return ride.getKind();
	}

	/**
	 * Hold today's date only to seed the picker; the onDateSet parameters of the same names shadow
	 * them.
	 */
	private int year;
	private int month;
	private int day;

	// Tag 1 picks the start of the range, tag 2 the end of the range
	View.OnClickListener dateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final TextView textView = (TextView) v;
			final int filterType = (Integer) textView
					.getTag(R.id.TAG_FINDDATE);
			Calendar calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog dialog = new DatePickerDialog(context,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// Start times are pinned to 00:00:00.000 and end times to 23:59:59.999
							// of the chosen day, so the range covers whole days; picking the same
							// day for both still gives start below end and passes the check in the
							// find button.
							Calendar calendar = Calendar.getInstance();
							if (filterType == 1) {
								calendar.set(year, monthOfYear, dayOfMonth, 0,
										0, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								appData.setStartTime(calendar.getTimeInMillis());
							} else if (filterType == 2) {
								calendar.set(year, monthOfYear, dayOfMonth, 23,
										59, 59);
								calendar.set(Calendar.MILLISECOND, 999);
								appData.setEndTime(calendar.getTimeInMillis());
							}
							Date date = calendar.getTime();
							textView.setText(DriverUtils.formatDate(date,
									"yyyy-MM-dd"));
						}
					}, year, month, day);
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setTitle(R.string.title_date);
			dialog.show();
		}
	};

	private class HistoryHolder {
		TextView numView, nameView, dateView, priceView;
		LinearLayout liLayout;
		RelativeLayout relaLayout;
		CheckBox checkBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// View type 0 is the search bar, type 1 the table header
		if (getItemViewType(position) == 0) {
			// The search row is inflated fresh on every call and its listeners and tags rebound,
			// so nothing depends on convertView here.
			convertView = inflater.inflate(R.layout.item_find, null);
			TextView dateFrom = (TextView) convertView
					.findViewById(R.id.his_date_from);
			TextView dateTo = (TextView) convertView
					.findViewById(R.id.his_date_to);
			Button btnFind = (Button) convertView.findViewById(R.id.his_btn_find);
			dateFrom.setOnClickListener(dateClickListener);
			dateFrom.setTag(R.id.TAG_FINDDATE, 1);
			dateTo.setOnClickListener(dateClickListener);
			dateTo.setTag(R.id.TAG_FINDDATE, 2);
			// A time of 0 means not chosen yet, and the field keeps the layout's placeholder text.
			if (appData.getStartTime() > 0) {
				dateFrom.setText(DriverUtils.formatDate(new Date(
						appData.getStartTime()), "yyyy-MM-dd"));
			}

			if (appData.getEndTime() > 0) {
				dateTo.setText(DriverUtils.formatDate(
						new Date(appData.getEndTime()), "yyyy-MM-dd"));
			}
			btnFind.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Three checks run in order: missing start, missing end, then start not before
					// end; each shows a notice, re-enables the clicked view 500 ms later on the
					// current thread's looper, and returns without querying.
					if (appData.getStartTime() == 0) {
						MessageDialog
								.newResourceMessageNoClose(
										R.string.label_notice,
										R.string.msg_notice_choosedaybegin_invalid)
								.show(activity.getSupportFragmentManager(), "msgnotice");
						final View viewTmp = v;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								viewTmp.setEnabled(true);
							}
						}, 500);
						return;
					}
					if (appData.getEndTime() == 0) {
						ActivityHisParts activity = (ActivityHisParts) context;
						MessageDialog
								.newResourceMessageNoClose(
										R.string.label_notice,
										R.string.msg_notice_choosedayend_invalid)
								.show(activity.getSupportFragmentManager(), "msgnotice");

						final View viewTmp = v;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								viewTmp.setEnabled(true);
							}
						}, 500);
						return;
					}

					if (appData.getStartTime() >= appData.getEndTime()) {
						ActivityHisParts activity = (ActivityHisParts) context;

						MessageDialog
								.newResourceMessageNoClose(
										R.string.label_notice,
										R.string.msg_notice_choosedaytofind)
								.show(activity.getSupportFragmentManager(), "msgnotice");
						final View viewTmp = v;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								viewTmp.setEnabled(true);
							}
						}, 500);
						return;
					}

					// Bills are fetched for the currently selected index within the chosen
					// inclusive range.
					List<Ride> hisRides = appData.getSession().getPartsBills(
							appData.getCurrentIndex(),
							appData.getStartTime(),
							appData.getEndTime());
					// The same list object is cleared and refilled, so the list handed to the
					// constructor or setItems changes too.
					items.clear();
					// Search bar row and header row come first
					Ride ride = new Ride(0);
					items.add(ride);

					ride = new Ride(1);
					items.add(ride);

					items.addAll(hisRides);

					// An empty result still leaves the two leading rows, so the search bar stays
					// visible under the notice.
					if (hisRides != null && hisRides.size() <= 0) {
						MessageDialog
								.newResourceMessageNoClose(
										R.string.app_name,
										R.string.msg_notice_empty_his)
								.show(activity.getSupportFragmentManager(), "msgnotice");
						final View viewTmp = v;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								viewTmp.setEnabled(true);
							}
						}, 500);
					} else {
						v.setEnabled(true);
					}
					// Also triggers updateTotal in the activity with the new list.
					notifyDataSetChanged();
				}
			});
			return convertView;
		} else if (getItemViewType(position) == 1) {
			convertView = inflater.inflate(R.layout.parts_item_title, null);
			return convertView;
		} else {
			HistoryHolder historyHolder;
			// ListView recycles views only within one view type, so a non-null convertView here
			// always carries a HistoryHolder under TAG_HOLDVIEW.
			if (convertView == null) {
				DriverUtils.logInfo("View null nenn inflate pos " + position);
				convertView = inflater.inflate(R.layout.parts_item_his, null);
				historyHolder = new HistoryHolder();
				historyHolder.dateView = (TextView) convertView
						.findViewById(R.id.item_his_parts_date);
				historyHolder.nameView = (TextView) convertView
						.findViewById(R.id.item_his_parts_name);
				historyHolder.numView = (TextView) convertView
						.findViewById(R.id.item_his_parts_numof);
				historyHolder.priceView = (TextView) convertView
						.findViewById(R.id.item_his_parts_price);
				historyHolder.liLayout = (LinearLayout) convertView
						.findViewById(R.id.item_his_parts_li);
				historyHolder.relaLayout = (RelativeLayout) convertView
						.findViewById(R.id.item_his_parts_rela);
				historyHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.item_his_parts_check);
				convertView.setTag(R.id.TAG_HOLDVIEW, historyHolder);
			} else {
				DriverUtils.logInfo("Set tag for convertView pos = " + position);
				historyHolder = (HistoryHolder) convertView
						.getTag(R.id.TAG_HOLDVIEW);
			}

			Ride ride = items.get(position);

			// Rows alternate background by list position; the first bill sits at position 2 and
			// gets the bold shade.
			if (position % 2 == 0) {
				historyHolder.liLayout
						.setBackgroundResource(R.color.color_bg_blue_bold);
			} else {
				historyHolder.liLayout
						.setBackgroundResource(R.color.color_bg_blue_lot);
			}

			historyHolder.checkBox.setChecked(ride.isSelected());
			// The position travels in the view's tag so the listener reads the row it is currently
			// bound to, since holders are reused across positions.
			historyHolder.relaLayout.setTag(R.id.TAG_POS, position);
			historyHolder.relaLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = (Integer) v.getTag(R.id.TAG_POS);
							Ride ride = items.get(pos);
							// Toggles selection; the refresh redraws the checkbox and, through the
							// override, updates the activity's total.
							ride.setSelected(!ride.isSelected());
							DriverUtils.logInfo("click item pos = " + pos
									+ " -- " + ride.isSelected());
							notifyDataSetChanged();
						}
					});
			
			historyHolder.relaLayout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					int pos = (Integer) v.getTag(R.id.TAG_POS);
					android.support.v4.app.FragmentManager fm = ((ActivityHisParts)context).getSupportFragmentManager();
					PartsDetailFragment dialogFragment = PartsDetailFragment.newInstance(items.get(pos));
					dialogFragment.show(fm, "detailparts");
					// Consumed, so the row's click listener does not also run on release and
					// toggle the selection.
					return true;
				}
			});

			// The checkbox gets the same tag and toggle as the row, so tapping either flips the
			// same ride's selection.
			historyHolder.checkBox.setTag(R.id.TAG_POS, position);
			historyHolder.checkBox
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = (Integer) v.getTag(R.id.TAG_POS);
							Ride ride = items.get(pos);
							ride.setSelected(!ride.isSelected());
							DriverUtils.logInfo("click item pos = " + pos
									+ " -- " + ride.isSelected());
							notifyDataSetChanged();
						}
					});
			historyHolder.numView.setText(ride.getQuantity() + "");
			historyHolder.dateView.setText(DriverUtils.formatDate(ride.getDate()
					.getTime(), "yyyy-MM-dd"));
			historyHolder.nameView.setText(ride.getPartName());
			historyHolder.priceView.setText(DriverUtils
					.formatNumber(ride.getPrice()) + "");
			return convertView;
		}

	}

	@Override
	public void notifyDataSetChanged() {
		// The activity receives the full list, including the search and header rows at positions 0
		// and 1.
		super.notifyDataSetChanged();
		((ActivityHisParts) context).updateTotal(items);
	}
}
