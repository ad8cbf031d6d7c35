/*
 * Shows one week as seven tappable day cells starting from the time in the fragment arguments,
 * with the week number above them. Each cell is grayed out and disabled if it falls before the
 * start of today. It is highlighted if it matches the selected day held in `data`, or if it is
 * today when nothing is selected. It can also show a count of transports or transport requests
 * between the origin and destination argument strings, queried through `ws` and written back on
 * the UI thread. Tapping a cell stores the day in `data` and notifies the activity, and the listed
 * events redraw the week, reusing the cell views after the first inflation.
 */
package fi.quatelor.android.activity.askoffer;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.fragment.BaseFragment;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.BaseValues;
import fi.quatelor.android.util.StaticUtils;

import java.util.Calendar;
import java.util.Date;

public class WeekDaySelectFragment extends BaseFragment {
	
	private final String TAG = "WeekDaySelectFragment";
	
	/**
	 * Number of cells per page: updateContent inflates rows until the week layout holds this many,
	 * then reuses the existing children by index.
	 */
	private final int WEEK_DAY_COUNT = 7;
	
	private final BaseDatabase db = BaseDatabase.getInstance();
	private Calendar selectedDay;
	private Calendar now;
	
	/**
	 * The selected day and the start of today are read once here; `now` then serves as the
	 * past/future cutoff for every cell.
	 */
	public WeekDaySelectFragment() {
		super();
		this.selectedDay = data.getSelectedDay();
		this.now = StaticUtils.getTodayStart();
	}
	
	public static final String INTENT_SHOW_DRIVER_COUNT = "intent_show_transport_count";
	public static final String INTENT_SHOW_PASSENGER_COUNT = "intent_show_passenger_count";
	
	
	/**
	 * Stored as the tag of the root layout so updateContent can reach the week views again without
	 * new lookups.
	 */
	private class ViewHolder {
		LinearLayout weekLayout;
		TextView weekNumber;
		
		public ViewHolder(View v) {
			this.weekLayout = (LinearLayout) v.findViewById(R.id.week_days_fragment_week_layout);
			// Forced left-to-right so the days stay in calendar order under right-to-left locales.
			this.weekLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			this.weekNumber = (TextView) v.findViewById(R.id.week_days_week_number);
		}
	}
	
	/**
	 * One per day cell, kept as the tag of the cell view; `cal` is set by updateDay, which must
	 * run before a click or a count query uses it.
	 */
	private class DayViewHolder implements View.OnClickListener {
		View background;
		TextView dayOfWeek;
		TextView date;
		TextView count;
		Calendar cal;
		
		public DayViewHolder(View v) {
			this.background = v;
			this.background.setOnClickListener(this);
			this.dayOfWeek = (TextView) v.findViewById(R.id.week_day_row_day_of_week);
			this.date = (TextView) v.findViewById(R.id.week_day_row_date);
			this.count = (TextView) v.findViewById(R.id.week_day_row_count);
			
			// Weight 1 lets the seven cells share the week layout's width equally; the cast relies
			// on the row being inflated with the LinearLayout as parent.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			params.weight = 1;
			v.setLayoutParams(params);
		}

		@Override
		public void onClick(View v) {
			// Only year, month and day are copied into the existing selected Calendar, so its
			// time-of-day fields stay unchanged.
			selectedDay.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			selectedDay.set(Calendar.MONTH, cal.get(Calendar.MONTH));
			selectedDay.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
			data.setSelectedDay(selectedDay);

			// Null is passed as the view because no CalendarView is involved; the month is the
			// 0-based Calendar value.
			Activity act = getActivity();
			if(act instanceof CalendarView.OnDateChangeListener) {
				((CalendarView.OnDateChangeListener) act).onSelectedDayChange(null,
						cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH));
			}
		}

		public void updateDay(Calendar c) {
			this.cal = c;
			Date time = cal.getTime();
			this.dayOfWeek.setText(BaseValues.DAY_OF_WEEK_FORMAT.format(time));
			this.date.setText(BaseValues.DATE_FORMAT.format(time));
			
			setCount();
			
			// Background, enabled state and colours are reset on every update because reused cells
			// may still carry the previous week's state.
			this.background.setBackgroundResource(fi.selmerex.android.R.color.transparent);
			Resources res = this.background.getResources();
			this.background.setEnabled(true);
			// The past check comes first, so a selected day that is already over is shown disabled
			// rather than highlighted.
			if(now.after(c)) {
				// disabled if in the past
				this.background.setEnabled(false);
				this.date.setTextColor(res.getColor(R.color.text_disabled));
				this.dayOfWeek.setTextColor(res.getColor(R.color.text_disabled));
			} else if(StaticUtils.isSameDay(cal, selectedDay) || (selectedDay == null && DateUtils.isToday(time.getTime()))) {
				// highlighted day
				this.background.setBackgroundResource(R.color.background_blue);
				this.date.setTextColor(Color.WHITE);
				this.dayOfWeek.setTextColor(Color.WHITE);
			} else {
				if(!DateUtils.isToday(time.getTime())) {
					// normal day
					XmlResourceParser parser = res.getXml(R.drawable.black_blue_selector);
					ColorStateList colors = null;
					try {
						colors = ColorStateList.createFromXml(res, parser);
					} catch (Exception e) {
						Log.w(TAG, "");
					}
					parser.close();
					if(colors != null) {
						this.date.setTextColor(colors);
						this.dayOfWeek.setTextColor(colors);
					}
				} else {
					// today
					this.date.setTextColor(res.getColor(R.color.text_highlighted_blue));
					this.dayOfWeek.setTextColor(res.getColor(R.color.text_highlighted_blue));
				}
			}
		}
		
		private void setCount() {
			final Bundle b = getArguments();
			// Counts are skipped for past days and when there are no arguments, leaving a dash.
			if(cal.before(now) || b == null) {
				// in the past, no counts queried
				count.setText("-");
			} else {
				// update later in db work thread
				ws.postWork(new Runnable() {
					public void run() {
						final Bundle b = getArguments();
						if(b != null) {
							final int number;
							// If both flags are set, the passenger count wins; -1 marks "no count
							// requested" and leaves the text untouched.
							if(b.getBoolean(INTENT_SHOW_PASSENGER_COUNT, false)) {
								number = db.getTransportRequestDayCount(b.getString("intent_start_string"), b.getString("intent_end_string"), cal);
							} else if(b.getBoolean(INTENT_SHOW_DRIVER_COUNT, false)) {
								number = db.getTransportDayCount(b.getString("intent_start_string"), b.getString("intent_end_string"), cal);
							} else {
								number = -1;
							}
							
							// The result is applied through runOnUI because the TextView must be
							// changed on the UI thread.
							StaticUtils.runOnUI(new Runnable() {
								public void run() {
									if(number != -1) {
										count.setText(Integer.toString(number));
									}
								}
							});
						}
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in the `layout` field because updateContent does nothing until the layout, the
		// activity and the arguments all exist.
		this.layout = inflater.inflate(R.layout.week_days_fragment, container, false);
		this.layout.setTag(new ViewHolder(this.layout));
		updateContent();
		
		return this.layout;
	}

	@Override
	protected void updateContent() {
		Activity act = getActivity();
		Bundle b = getArguments();
		if(this.layout != null && act != null && b != null) {
			ViewHolder holder = (ViewHolder) layout.getTag();
			Calendar cal = getStartDay();
			// The week number follows the default Calendar's week-of-year rules.
			holder.weekNumber.setText(Integer.toString(cal.get(Calendar.WEEK_OF_YEAR)));
			LayoutInflater inflater = LayoutInflater.from(act);
			
			for(int i = 0; i < WEEK_DAY_COUNT; i++) {
				// A fresh copy per day keeps the start day unchanged: a start on the 29th with i =
				// 3 gives the 2nd of the next month, because add rolls over the month.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(cal.getTimeInMillis());
				c.add(Calendar.DAY_OF_MONTH, i);
				DayViewHolder dayHolder;
				
				// The first pass inflates a new row; later passes reuse child i, so count
				// visibility is decided only when the row is created.
				if(holder.weekLayout.getChildCount() < WEEK_DAY_COUNT) {
					View v = inflater.inflate(R.layout.week_day_row, holder.weekLayout, false);
					dayHolder = new DayViewHolder(v);
					if(b.getBoolean(INTENT_SHOW_PASSENGER_COUNT, false) ||
							b.getBoolean(INTENT_SHOW_DRIVER_COUNT, false)) {
						dayHolder.count.setVisibility(View.VISIBLE);
					} else {
						dayHolder.count.setVisibility(View.GONE);
					}
					v.setTag(dayHolder);
					holder.weekLayout.addView(v);
				} else {
					View v = holder.weekLayout.getChildAt(i);
					dayHolder = (DayViewHolder) v.getTag();
				}
				
				dayHolder.updateDay(c);
			}
		}
	}
	
	/**
	 * Returns null without arguments; updateContent checks the arguments before calling this.
	 */
	private Calendar getStartDay() {
		Bundle b = getArguments();
		Calendar c;
		if(b == null) {
			c = null;
		} else {
			c = Calendar.getInstance();
			// A missing key reads as 0.
			c.setTimeInMillis(b.getLong("intent_time"));
		}
		
		return c;
	}

	@Override
	protected void handleEvent(BaseEvent event, Message msg) {
		// DAY_SELECTED reloads the selected day from `data` before redrawing; the transport events
		// only redraw, which queries the counts again.
		switch(event) {
		case DAY_SELECTED:
			selectedDay = data.getSelectedDay();
			updateContent();
			break;
		case TRANSPORTS_UPDATED:
		case TRANSPORT_CREATED:
		case TRANSPORT_REQUESTS_UPDATED:
		case TRANSPORT_REQUEST_CREATED:
			updateContent();
			break;
		default:
			break;
		}
		super.handleEvent(event, msg);
	}

}
