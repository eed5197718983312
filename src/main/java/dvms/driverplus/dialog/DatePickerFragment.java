/*
 * Shows a small popup for picking a reminder date and writes the result into a TextView supplied
 * by the caller. newInstance stores that target view, onCreateView inflates the popup, and
 * bindViews wires its five options. The one, three, six and nine month options compute a date
 * directly, while the last option opens a platform DatePickerDialog. Either path writes the date
 * as day-month-year text, stores the end-of-day time in milliseconds as a Long tag under
 * R.id.TAG_CHOOSE_DATE, and then dismisses the popup.
 */
package dvms.driverplus.dialog;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import dvms.driverplus.R;
import dvms.driverplus.util.DriverUtils;

public class DatePickerFragment extends DialogFragment {
    /**
     * Static, so it is shared by every instance: all pickers write to the TextView passed to the
     * latest newInstance call.
     */
    public static TextView dateView;
    private TextView oneMonthView, threeMonthView, sixMonthView, nineMonthView, anotherView;

    private int selectedYear, selectedMonth, selectedDay;

    /**
     * The fragment gets no arguments bundle; the only state handed over is the target view,
     * assigned to the static field.
     */
    public static DatePickerFragment newInstance(TextView dateview) {
        final DatePickerFragment datePicker = new DatePickerFragment();
        dateView = dateview;
        return datePicker;
    }

    /**
     * The four month options share quickRangeListener, which tells them apart by comparing the
     * clicked view with these fields.
     */
    private void bindViews(View rootView) {
        oneMonthView = (TextView) rootView.findViewById(R.id.popup_tv_one_month);
        threeMonthView = (TextView) rootView.findViewById(R.id.popup_tv_three_month);
        sixMonthView = (TextView) rootView.findViewById(R.id.popup_tv_six_month);
        nineMonthView = (TextView) rootView.findViewById(R.id.popup_tv_nine_month);
        anotherView = (TextView) rootView.findViewById(R.id.popup_tv_another);

        anotherView.setOnClickListener(anotherClickListener);

        oneMonthView.setOnClickListener(quickRangeListener);
        threeMonthView.setOnClickListener(quickRangeListener);
        sixMonthView.setOnClickListener(quickRangeListener);
        nineMonthView.setOnClickListener(quickRangeListener);

    }

    View.OnClickListener anotherClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The time of day is pinned to 23:59:59.999 so the stored instant covers the whole
            // chosen day.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.MILLISECOND, 999);

            // Today's date becomes the initial selection of the platform picker.
            selectedYear = calendar.get(Calendar.YEAR);
            selectedMonth = calendar.get(Calendar.MONTH);
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dpickerDia = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            // monthOfYear is zero-based, so 1 is added for display: monthOfYear 2
                            // with dayOfMonth 5 shows as 5-3- followed by the year.
                            dateView.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            DriverUtils.logInfo(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                            // set(year, month, day) changes only the date fields, so the
                            // 23:59:59.999 time set above is kept in the tagged millis.
                            calendar.set(year, monthOfYear, dayOfMonth);
                            dateView.setTag(R.id.TAG_CHOOSE_DATE, calendar.getTimeInMillis());
                            // Closes this fragment's own popup, not the DatePickerDialog.
                            getDialog().dismiss();
                        }
                    }, selectedYear, selectedMonth, selectedDay);
            dpickerDia.setIcon(R.drawable.ic_launcher);
            dpickerDia.setTitle(R.string.title_date);
            dpickerDia.show();
        }

    };

    View.OnClickListener quickRangeListener = new View.OnClickListener() {

        @SuppressLint("SimpleDateFormat")
        @Override
        public void onClick(View v) {

            // Same end-of-day pinning as the custom-date path, so every option stores a comparable
            // instant.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.MILLISECOND, 999);

            // Calendar is lenient by default, so month overflow rolls into the next year: month
            // index 10 plus 3 becomes index 1 of the following year. A day past the end of the
            // target month also rolls forward, so day 31 moved into a 30-day month lands on day 1
            // of the month after. A view that matches none of the four keeps today's date.
            if (v == oneMonthView) {
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
            } else if (v == threeMonthView) {
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 3);
            } else if (v == sixMonthView) {
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 6);
            } else if (v == nineMonthView) {
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 9);
            }
            // Only the log line uses this zero-padded pattern; the view gets unpadded
            // day-month-year text.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            dateView.setText(calendar.get(Calendar.DAY_OF_MONTH) + "-"
                    + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR));
            // The reminder dialogs read the date back from this tag as a Long; the text is only
            // for display.
            dateView.setTag(R.id.TAG_CHOOSE_DATE, calendar.getTimeInMillis());
            DriverUtils.logInfo(format.format(calendar.getTime()));
            getDialog().dismiss();

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, so it comes before
        // inflating. The transparent window lets the layout's own background show.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View rootView = inflater.inflate(R.layout.layout_popup_remind_date, container);
        bindViews(rootView);
        return rootView;
    }

}
