/*
 * Builds one screen that either asks for a ride or offers one between the two places from the
 * intent, on a day chosen in a week pager. onCreate reads the intent and picks the starting day.
 * It stores that day in userData before building the pager. In offer mode it also fills the
 * departure time, seat and group controls and starts a directions query. The query's answer
 * reaches handleEvent and sets distance, which onSendClick sends with the offer. onSendClick
 * builds the request from userData's selected day and the form, then disables sending until
 * handleEvent finishes the screen on a created event or re-enables the button on a failure event.
 */
package fi.quatelor.android.activity.askoffer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.groups.GroupsListAdapter;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.BaseValues;
import fi.quatelor.android.util.BaseValues.DirectionsApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for a ride ("intent_ask_ride" true) or offers one on the route in "intent_start_string" and
 * "intent_end_string", on the day picked from the week strip. An offer with
 * "intent_transport_request_id" answers that ride request.
 */
public class AskOrOfferActivity extends BaseActivity implements CalendarView.OnDateChangeListener {
	private static final String TAG = "AskOrOfferActivity";

	/**
	 * Set once in onCreate; it decides which part of the form is shown and whether onSendClick
	 * posts a request or an offer.
	 */
	private boolean askRide;
	/**
	 * transportRequestId is null when the intent has no such extra, and is passed on unchanged to
	 * postTransport.
	 */
	private String origin, destination, transportRequestId;
	// Metres from the directions query; stays 0 until (or unless) the query answers.
	private double distance = 0;
	// The groups I am in, copied, since group searches elsewhere overwrite api.groups with their results.
	private JSONArray groups;

	private TextView dateText;
	private RadioGroup timeOfDay;
	private TimePicker departureTime;
	private NumberPicker seats;
	private Spinner group;
	private CheckBox privateForGroup;
	private EditText message;
	private Switch notifications;
	private Button sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_or_offer_activity);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		askRide = intent.getBooleanExtra("intent_ask_ride", false);
		origin = intent.getStringExtra("intent_start_string");
		destination = intent.getStringExtra("intent_end_string");
		transportRequestId = intent.getStringExtra("intent_transport_request_id");
		String time = intent.getStringExtra("intent_time");
		Calendar cal = Calendar.getInstance();
		// The start time is chosen in this order: the intent's time, then the already selected day
		// if it lies in the future, then now.
		if (time != null) {
			// plain milliseconds
			cal.setTimeInMillis(Long.valueOf(time));
		} else if (userData.getSelectedDay().after(cal)) {
			// the day the screen behind already shows, as the route screen's header opens this
			cal.setTimeInMillis(userData.getSelectedDay().getTimeInMillis());
		} else {
			// Example: opened at 14:20 with no time extra and a past selected day, the screen
			// starts at 15:20 today.
			cal.add(Calendar.HOUR_OF_DAY, 1);
		}
		// Stored before the week pager is built, since WeekDaySelectFragment reads it in its
		// constructor.
		userData.setSelectedDay(cal);
		setTitle(origin + " - " + destination);

		dateText = (TextView) findViewById(R.id.ask_or_offer_date);
		timeOfDay = (RadioGroup) findViewById(R.id.ask_or_offer_time_of_day);
		departureTime = (TimePicker) findViewById(R.id.ask_or_offer_time);
		seats = (NumberPicker) findViewById(R.id.ask_or_offer_seats);
		group = (Spinner) findViewById(R.id.ask_or_offer_group);
		privateForGroup = (CheckBox) findViewById(R.id.ask_or_offer_private);
		message = (EditText) findViewById(R.id.ask_or_offer_message);
		notifications = (Switch) findViewById(R.id.ask_or_offer_notifications);
		sendButton = (Button) findViewById(R.id.ask_or_offer_send);

		// Asking shows driver counts per day and offering shows passenger counts, so each side
		// sees the other side's activity.
		WeekFragmentAdapter weekAdapter = new WeekFragmentAdapter(getSupportFragmentManager(), origin, destination);
		weekAdapter.showDriverCount(askRide);
		weekAdapter.showPassengerCount(!askRide);
		ViewPager weekPager = (ViewPager) findViewById(R.id.ask_or_offer_week_viewpager);
		weekPager.setAdapter(weekAdapter);
		// Page 0 is the current week, so the pager moves on to the week of the given day.
		int page = 0;
		// Advances while the next page's week start is not after cal, so it stops on the last week
		// starting at or before cal. Example: if page 1 starts before cal and page 2 starts after
		// it, page ends as 1.
		while (!weekAdapter.getWeekStartDay(page + 1).after(cal)) {
			page++;
		}
		weekPager.setCurrentItem(page);
		dateText.setText(BaseValues.DATE_OF_YEAR_FORMAT.format(cal.getTime()));

		if (askRide) {
			findViewById(R.id.ask_or_offer_offer_layout).setVisibility(View.GONE);
			sendButton.setText(R.string.ask_or_offer_ask);
		} else {
			timeOfDay.setVisibility(View.GONE);
			departureTime.setIs24HourView(true);
			// The picker starts at the chosen time, for example 15:20 in the default case above.
			departureTime.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			departureTime.setCurrentMinute(cal.get(Calendar.MINUTE));
			seats.setMinValue(1);
			seats.setMaxValue(8);
			// Seats range from 1 to 8 and start at 3.
			seats.setValue(3);

			// Only groups the user is a member of are kept, in spinner order. Index i of groups is
			// spinner position i + 1, because position 0 is "no group".
			groups = new JSONArray();
			List<String> groupNames = new ArrayList<String>();
			groupNames.add(getString(R.string.ask_or_offer_no_group));
			// A null api.groups leaves only the "no group" entry.
			for (int i = 0; api.groups != null && i < api.groups.length(); i++) {
				JSONObject g = api.groups.optJSONObject(i);
				if (GroupsListAdapter.isMember(g)) {
					groups.put(g);
					groupNames.add(g.optString(BaseValues.GroupJson.NAME));
				}
			}
			group.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, groupNames));

			try {
				// If the encoding fails, no query is sent and distance stays 0 in the offer.
				api.queryMapsRoute(URLEncoder.encode(origin, "UTF-8"), URLEncoder.encode(destination, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, "error encoding the route", e);
			}
		}
	}

	@Override
	public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
		// The week strip has already stored the day; only the shown date changes here.
		dateText.setText(BaseValues.DATE_OF_YEAR_FORMAT.format(userData.getSelectedDay().getTime()));
	}

	/** Called when the user clicks the send button */
	public void onSendClick(View view) {
		// Works on a copy, so setting the hour and minute below leaves userData's stored day
		// unchanged.
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(userData.getSelectedDay().getTimeInMillis());
		if (askRide) {
			JSONArray time = new JSONArray();
			// With no radio button checked, the id matches no case and the request covers the
			// whole day.
			switch (timeOfDay.getCheckedRadioButtonId()) {
			case R.id.ask_or_offer_morning:
				time.put(BaseValues.TimeOfDay.MORNING);
				break;
			case R.id.ask_or_offer_daytime:
				time.put(BaseValues.TimeOfDay.DAY_TIME);
				break;
			case R.id.ask_or_offer_evening:
				time.put(BaseValues.TimeOfDay.EVENING);
				break;
			default:
				time.put(BaseValues.TimeOfDay.ALL_DAY);
				break;
			}
			api.postTransportRequest(date, message.getText().toString(), notifications.isChecked(),
					time, place(origin), place(destination));
		} else {
			// The selected day keeps its date and takes the picker's hour and minute, with seconds
			// and milliseconds cleared.
			date.set(Calendar.HOUR_OF_DAY, departureTime.getCurrentHour());
			date.set(Calendar.MINUTE, departureTime.getCurrentMinute());
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);
			// The first spinner entry means no group.
			String groupId = null;
			int position = group.getSelectedItemPosition();
			// Example: position 2 reads groups index 1, the second member group.
			if (position > 0) {
				groupId = groups.optJSONObject(position - 1).optString(BaseValues.GroupJson.ID);
			}
			// The private flag can only be true when a group is chosen.
			api.postTransport(date, message.getText().toString(), notifications.isChecked(),
					seats.getValue(), distance, place(origin), place(destination),
					transportRequestId, groupId, groupId != null && privateForGroup.isChecked());
		}
		// Stays disabled while the request runs. Success finishes the activity and a failure event
		// enables it again, so one tap sends one request.
		sendButton.setEnabled(false);
	}

	/**
	 * Everything matches places on "city", so it is exactly the given city name.
	 */
	private JSONObject place(String city) {
		// If the put fails, the object is returned without a city and the failure is only logged.
		JSONObject place = new JSONObject();
		try {
			place.put(BaseValues.JsonValues.PlaceJson.CITY, city);
		} catch (JSONException e) {
			Log.w(TAG, "error making the place", e);
		}
		return place;
	}

	@Override
	protected void handleEvent(BaseEvent event, Message msg) {
		switch (event) {
		case MAP_ROUTE_QUERY_SUCCESS:
			try {
				// Takes the first route's first leg. On any missing part the exception is logged
				// and distance keeps its value, 0 unless an earlier answer set it.
				distance = ((JSONObject) msg.obj).getJSONArray(DirectionsApi.ROUTES_ARRAY).getJSONObject(0)
						.getJSONArray(DirectionsApi.LEGS_ARRAY).getJSONObject(0)
						.getJSONObject(DirectionsApi.DISTANCE_OBJECT).getDouble(DirectionsApi.VALUE);
			} catch (JSONException e) {
				Log.w(TAG, "no distance for the route", e);
			}
			break;
		case TRANSPORT_CREATED:
		case TRANSPORT_REQUEST_CREATED:
			finish();
			break;
		case TRANSPORT_CREATE_FAILED:
		case TRANSPORT_REQUEST_CREATE_FAILED:
			Toast.makeText(this, R.string.ask_or_offer_failed, Toast.LENGTH_SHORT).show();
			sendButton.setEnabled(true);
			break;
		default:
			break;
		}
		// The base class sees every event after this screen has handled it.
		super.handleEvent(event, msg);
	}
}
