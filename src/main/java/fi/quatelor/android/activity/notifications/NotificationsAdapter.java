/*
 * Binds rows of a notification cursor to one of four row layouts, chosen per row from the row's
 * TYPE string. getItemViewType maps that string to a NotificationTypes ordinal. newView inflates
 * the matching layout and tags it with a view holder, and bindView casts that tag back and fills
 * it from the row's JSON column, so the two switches must stay in step. Holders keep the ids from
 * their last bind, and their button listeners read those ids on click to call ApiService. Rows
 * already marked noticed get disabled buttons and a visible shadow overlay.
 */
package fi.quatelor.android.activity.notifications;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selmerex.android.db.QvikCursor;
import fi.selmerex.android.db.QvikCursorAdapter;
import fi.selmerex.android.service.image.ImageService;
import fi.quatelor.android.db.BaseTables.NotificationTable;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.util.StaticUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class NotificationsAdapter extends QvikCursorAdapter<NotificationTable>{

	/**
	 * Formats TIME for transport request rows as abbreviated weekday, day.month., a quoted literal
	 * word, then 24-hour time, e.g. 14:05 on 3 March gives the day name, "3.3.", the word and
	 * "14:05".
	 */
	private final SimpleDateFormat TIME_FORMAT = 
			new SimpleDateFormat("EE d.M. 'klo' HH:mm");
	/**
	 * Shared by every holder's click listener for the server calls.
	 */
	private final ApiService api = ApiService.getInstance();
	
	public NotificationsAdapter(Context context, 
			QvikCursor<NotificationTable> c) {
		super(context, c);
	}

	/**
	 * Ordinals double as Android view types, so the order here fixes which number each layout
	 * gets; adding a constant also raises getViewTypeCount.
	 */
	public enum NotificationTypes {
		ASKS_OR_OFFERS,
		FEEDBACK,
		INFO,
		GROUP_ACTION
	}

	/**
	 * Maps the row's TYPE string to a view type; "transportOffered" and any unlisted string, such
	 * as "requestAccepted", fall to INFO. Moving the shared cursor to position is a side effect of
	 * this call.
	 */
	@Override
	public int getItemViewType(int position) {
		QvikCursor<NotificationTable> c = getGenericCursor();
		c.moveToPosition(position);
		String typeString = c.getString(NotificationTable.TYPE);

		NotificationTypes type;
		// Calling equals on the literal means a null TYPE does not throw and simply lands in INFO.
		if ("transportRequest".equals(typeString))
			type = NotificationTypes.ASKS_OR_OFFERS;
		else if ("feedback".equals(typeString))
			type = NotificationTypes.FEEDBACK;
		else if ("transportOffered".equals(typeString))
			type = NotificationTypes.INFO;
		else if ("groupMembershipRequested".equals(typeString))
			type = NotificationTypes.GROUP_ACTION;
		else
			type = NotificationTypes.INFO;
		
		// E.g. "groupMembershipRequested" gives GROUP_ACTION, ordinal 3.
		return type.ordinal();
	}

	/**
	 * One layout per constant; every value getItemViewType returns must be below this count of
	 * four.
	 */
	@Override
	public int getViewTypeCount() {
		return NotificationTypes.values().length;
	}

	/**
	 * Row ids are just positions, so an id names a list slot, not a notification.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Fills the info row for every notification that maps to INFO. Views are recycled, so each
	 * view whose visibility varies is set on every bind rather than left from a previous row.
	 */
	private void bindInfo(QvikCursor<NotificationTable> c, View convertView){
		InfoViewHolder holder = (InfoViewHolder) convertView.getTag();
		JSONObject json = c.getJSONObject(NotificationTable.JSON);
		JSONObject origin = json.optJSONObject("origin");
		JSONObject destination = json.optJSONObject("destination");

		// The description view is never shown in this layout.
		holder.description.setVisibility(View.GONE);
		// The route line appears only when both endpoints exist; e.g. origin city A and
		// destination city B fill the route string resource with A and B.
		if(origin != null && destination != null){
			holder.location.setVisibility(View.VISIBLE);
			holder.location.setText(
					mContext.getString(R.string.notification_route_origin_destination, 
							origin.optString("city"), 
							destination.optString("city")
							)
					);
		}
		else{
			holder.location.setVisibility(View.GONE);
		}
		// optString yields "" for a missing date, which keeps finalDate empty and leaves the time
		// view blank but visible.
		String date = json.optString("date");
		String finalDate="";

		if(!date.equals("")){
			finalDate = StaticUtils.getDateWithStringFormat(date);
		}
		holder.time.setVisibility(View.VISIBLE);
		holder.time.setText(finalDate);
		
		// Stored on the holder so okClick acts on this row's notification, not the one the view
		// held before.
		holder.notificationID = json.optString("_id");
		JSONObject fromUser = json.optJSONObject("_fromUser");
		// Builds "first name plus last initial", e.g. firstName "Ann", lastName "Lee" gives "Ann
		// L"; an empty last name gives "Ann ".
		String lastName = fromUser.optString("lastName");
		String name = new StringBuilder().append(
				fromUser.optString("firstName")).append(" ")
				.append(lastName, 0, Math.min(1, lastName.length()))
					.toString(); 
		
		// The title branch uses the raw TYPE string, which is finer than the view type, since
		// several strings share INFO.
		String type = c.getString(NotificationTable.TYPE);
		
		// Reset to visible because the two group branches below hide them and the view may be
		// reused.
		holder.divider.setVisibility(View.VISIBLE);
		holder.image.setVisibility(View.VISIBLE);
		
		// The name is wrapped in bold tags before Html.fromHtml, so only the name renders bold
		// inside the resource text.
		if(type.equals("requestAccepted")){
			holder.title.setText(Html.fromHtml(mContext.getString(
					R.string.notifications_user_accepted_you, "<b>" + name + "</b>")));
		}
		else if(type.equals("transportOffered")){
			holder.title.setText(Html.fromHtml(mContext.getString(
					R.string.notifications_user_offered_transport, "<b>" + name + "</b>")));
		}
		else if(type.equals("requestDenied")){
			holder.title.setText(Html.fromHtml(mContext.getString(
					R.string.notifications_user_denied_you, "<b>" + name + "</b>")));
		}
		else if(type.equals("groupMembershipAccepted")){
			// Membership results show only a title with the group name; time, divider and avatar
			// are hidden.
			holder.time.setVisibility(View.GONE);
			holder.divider.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);
			JSONObject group = json.optJSONObject("_group");
			String groupName = group.optString("name");
			holder.title.setText(Html.fromHtml(mContext.getString(
					R.string.notifications_membership_accepted, groupName)));
		}
		else if(type.equals("groupMembershipDenied")){
			holder.divider.setVisibility(View.GONE);
			holder.time.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);
			JSONObject group = json.optJSONObject("_group");
			String groupName = group.optString("name");
			holder.title.setText(Html.fromHtml(mContext.getString(
					R.string.notifications_membership_denied, groupName)));
		}
		
		// Enable and hide first, then disable and overlay if noticed, so a recycled view never
		// keeps a previous row's state.
		boolean noticed = c.getBoolean(NotificationTable.NOTICED);
		holder.acceptButton.setEnabled(true);
		holder.shadowView.setVisibility(View.GONE);
		if(noticed){
			holder.acceptButton.setEnabled(false);
			// Raising the shadow above its sibling views lets it cover the row content.
			holder.shadowView.bringToFront();
			holder.shadowView.setVisibility(View.VISIBLE);
		}
		
		// The avatar URL is built from the sender id through the user image string resource and
		// made public by ApiService; ic_profile_empty is passed as the placeholder image.
		String creatorId = fromUser.optString("_id");
		String url = ApiService.getInstance().makeUrlPublic(
				mContext.getString(R.string.api_user_image, creatorId));
		ImageService.getInstance().setImage(
				url, holder.image, 
				ImageService.DEFAULT_SCALE, 
				R.drawable.ic_profile_empty, null, null);
	}

	/**
	 * Holds the info row's child views and the id of the notification last bound to it.
	 */
	private class InfoViewHolder {
		ImageView image;
		TextView title;
		TextView time;
		TextView description;
		TextView location;
		Button acceptButton;
		View shadowView;
		View divider;
		String notificationID;

		/**
		 * Runs at click time with whatever notificationID the last bind stored: marks it read,
		 * then fetches the user's rides again.
		 */
		OnClickListener okClick = new OnClickListener() {
			public void onClick(View v) {
				api.markNotificationRead(notificationID);
				api.fetchMyRides();
			}
		};

		public InfoViewHolder(View v){
			image = (ImageView) v.findViewById(R.id.notification_info_image);
			title = (TextView) v.findViewById(R.id.notification_info_title);
			time = (TextView) v.findViewById(R.id.notification_info_time);
			description = (TextView) v.findViewById(R.id.notification_info_description);
			location = (TextView) v.findViewById(R.id.notification_info_location);
			acceptButton = (Button) v.findViewById(R.id.notification_ok_button);
			acceptButton.setOnClickListener(okClick);
			shadowView =  v.findViewById(R.id.notification_shadow_info);
			divider = v.findViewById(R.id.notification_divider);
		}
	}

	/**
	 * Sets only the feedback title; nothing is read from the cursor row.
	 */
	private void bindFeedback(QvikCursor<NotificationTable> c, View convertView){
		FeedbackViewHolder holder = (FeedbackViewHolder) convertView.getTag();
		String name = "Alex K";
		holder.title.setText(Html.fromHtml(mContext.getString(
				R.string.notifications_feedback_passanger_title, "<b>" + name + "</b>")));
	}

	private class FeedbackViewHolder{
		TextView title;

		public FeedbackViewHolder(View v){
			title = (TextView) v.findViewById(R.id.notification_feedback_title);
		}
	}

	/**
	 * Keeps the group id, sender id and notification id on the holder for the accept and deny
	 * listeners.
	 */
	private void bindGroupAction(QvikCursor<NotificationTable> c, View convertView){
		GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
		JSONObject json = c.getJSONObject(NotificationTable.JSON);
		holder.notificationId = json.optString("_id");
		holder.groupId = json.optJSONObject("_group").optString("_id");
		JSONObject fromUser = json.optJSONObject("_fromUser");
		holder.fromUserId = fromUser.optString("_id");
		JSONObject group = json.optJSONObject("_group");
		String lastName = fromUser.optString("lastName");
		String name = new StringBuilder().append(
				fromUser.optString("firstName")).append(" ")
				.append(lastName, 0, Math.min(1, lastName.length()))
					.toString(); 
		// Plain getString without Html here, so unlike the other rows the name is not bolded.
		holder.title.setText(mContext.getString(
				R.string.notifications_asks_membership, name));
		holder.name.setText(group.optString("name"));
		
		// Same reset-then-lock pattern as bindInfo, applied to both buttons.
		boolean noticed = c.getBoolean(NotificationTable.NOTICED);
		holder.acceptButton.setEnabled(true);
		holder.denyButton.setEnabled(true);
		holder.shadowView.setVisibility(View.GONE);
		if(noticed){
			holder.acceptButton.setEnabled(false);
			holder.denyButton.setEnabled(false);
			holder.shadowView.bringToFront();
			holder.shadowView.setVisibility(View.VISIBLE);
		}
		
		String creatorId = fromUser.optString("_id");
		String url = ApiService.getInstance().makeUrlPublic(
				mContext.getString(R.string.api_user_image, creatorId));
		ImageService.getInstance().setImage(url, holder.image, 
				ImageService.DEFAULT_SCALE, 
				R.drawable.ic_profile_empty, null, null);
	}

	/**
	 * The listeners are made once per inflated view and read the id fields only when clicked, so
	 * they follow whichever row the view is currently bound to.
	 */
	private class GroupViewHolder {
		ImageView image;
		TextView title;
		TextView name;
		Button acceptButton;
		Button denyButton;
		View shadowView;

		String notificationId;
		String groupId;
		String fromUserId;

		public GroupViewHolder(View v){
			image = (ImageView) v.findViewById(R.id.notification_group_image);
			title = (TextView) v.findViewById(R.id.notification_group_title);
			name = (TextView) v.findViewById(R.id.notification_group_name);
			acceptButton = (Button) v.findViewById(R.id.notification_group_accept_button);
			denyButton = (Button) v.findViewById(R.id.notification_group_deny_button);
			shadowView = v.findViewById(R.id.notification_shadow_group);
			acceptButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// true accepts the membership request and the deny listener below passes
					// false; both pass the notification id.
					api.reactToGroupMembershipRequest(groupId, fromUserId, true, notificationId);
				}
			});
			denyButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					api.reactToGroupMembershipRequest(groupId, fromUserId, false, notificationId);
				}
			});
		}
	}

	/**
	 * Fills a transport request row with sender name, time, route and avatar, and stores the three
	 * ids the answer buttons send.
	 */
	private void bindAskOrOffer(QvikCursor<NotificationTable> c, View convertView){
		AskOrOfferViewHolder holder = (AskOrOfferViewHolder) convertView.getTag();
		JSONObject json = c.getJSONObject(NotificationTable.JSON);
		JSONObject fromUser = json.optJSONObject("_fromUser");
		JSONObject origin = json.optJSONObject("origin");
		JSONObject destination = json.optJSONObject("destination");

		holder.notificationID = json.optString("_id");
		holder.transportID = json.optString("_transport");
		holder.transportRequestID = json.optString("_transportRequest");
		
		// TIME is read as milliseconds since the epoch, which is what Date(long) expects.
		Date date = new Date(c.getLong(NotificationTable.TIME));
		String lastName = fromUser.optString("lastName");
		String name = new StringBuilder().append(
				fromUser.optString("firstName")).append(" ")
				.append(lastName, 0, Math.min(1, lastName.length()))
					.toString(); 
		holder.title.setText(Html.fromHtml(mContext.getString(
				R.string.notifications_asks_for_ride, StaticUtils.bold(name))));
		holder.time.setText(TIME_FORMAT.format(date));
		holder.route.setText(mContext.getString(
				R.string.notification_route_origin_destination, 
				origin.optString("city"), 
				destination.optString("city")));
		// The name view is cleared and hidden on every bind, so this layout never shows it.
		holder.name.setText("");
		holder.name.setVisibility(View.GONE);
		
		boolean noticed = c.getBoolean(NotificationTable.NOTICED);
		holder.acceptButton.setEnabled(true);
		holder.denyButton.setEnabled(true);
		holder.shadowView.setVisibility(View.GONE);
		if(noticed){
			holder.acceptButton.setEnabled(false);
			holder.denyButton.setEnabled(false);
			holder.shadowView.bringToFront();
			holder.shadowView.setVisibility(View.VISIBLE);
		}
		
		String creatorId = fromUser.optString("_id");
		String url = ApiService.getInstance().makeUrlPublic(
				mContext.getString(R.string.api_user_image, creatorId));
		ImageService.getInstance().setImage(url, holder.image, 
				ImageService.DEFAULT_SCALE, 
				R.drawable.ic_profile_empty, null, null);
	}

	private class AskOrOfferViewHolder {
		ImageView image;
		TextView title;
		TextView time;
		TextView route;
		TextView name;
		Button acceptButton;
		Button denyButton;
		View shadowView;

		String notificationID;
		String transportID;
		String transportRequestID;

		/**
		 * One listener serves both buttons: a click from the accept button id sends true, a click
		 * from any other view, here the deny button, sends false.
		 */
		OnClickListener onAnswerClick = new OnClickListener() {
			public void onClick(View v) {
				boolean accept = (v.getId() == 
						R.id.notification_asks_or_offers_accept_button);
				api.acceptTransportRequest(
						accept, transportID, 
						transportRequestID, notificationID);
			}
		};

		public AskOrOfferViewHolder(View v){
			image = (ImageView) v.findViewById(R.id.notification_asks_or_offers_image);
			title = (TextView) v.findViewById(R.id.notification_asks_or_offers_title);
			time = (TextView) v.findViewById(R.id.notification_asks_or_offers_time);
			route = (TextView) v.findViewById(R.id.notification_asks_or_offers_location);
			name = (TextView) v.findViewById(R.id.notification_asks_or_offers_name);
			acceptButton = (Button) v.findViewById(R.id.notification_asks_or_offers_accept_button);
			acceptButton.setOnClickListener(onAnswerClick);
			denyButton = (Button) v.findViewById(R.id.notification_asks_or_offers_deny_button);
			denyButton.setOnClickListener(onAnswerClick);
			shadowView = v.findViewById(R.id.notification_shadow_ask);
		}
	}

	/**
	 * Transport request rows return false and every other type true; this also moves the shared
	 * cursor to position.
	 */
	public boolean shouldSwipe(int position){
		switch(NotificationTypes.values()[getItemViewType(position)]){
		case ASKS_OR_OFFERS:
			return false;
		default: return true;
		}
	}

	/**
	 * The holder cast in each bind method relies on newView having tagged the view for the same
	 * view type.
	 */
	@Override
	public void bindView(View view, Context ctx, QvikCursor<NotificationTable> c) {
		switch(NotificationTypes.values()[getItemViewType(c.getPosition())]) {
		case ASKS_OR_OFFERS:
			bindAskOrOffer(c, view);
			break;
		case FEEDBACK:
			bindFeedback(c, view);
			break;
		case GROUP_ACTION:
			bindGroupAction(c, view);
			break;
		default:
			bindInfo(c, view);
		}
	}

	/**
	 * Inflates with attach set to false so the list can attach the row itself while the parent
	 * still supplies layout parameters; the tagged holder lets findViewById run once per view
	 * instead of once per bind.
	 */
	@Override
	public View newView(Context ctx, QvikCursor<NotificationTable> cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View v;
		switch(NotificationTypes.values()[getItemViewType(cursor.getPosition())]) {
		case ASKS_OR_OFFERS:
		{
			v = inflater.inflate(R.layout.notification_ask_or_offer_row, parent, false); 
			AskOrOfferViewHolder holder = new AskOrOfferViewHolder(v);
			v.setTag(holder);
			break;
		}
		case FEEDBACK:
		{
			v = inflater.inflate(R.layout.notification_feedback_row, parent, false); 
			FeedbackViewHolder holder = new FeedbackViewHolder(v);
			v.setTag(holder);
			break;
		}
		case GROUP_ACTION:
		{
			v = inflater.inflate(R.layout.notification_group_action_row, parent, false); 
			GroupViewHolder holder = new GroupViewHolder(v);
			v.setTag(holder);
			break;
		}
		// INFO and any other ordinal use the info row.
		default:
		{
			v = inflater.inflate(R.layout.notification_info_row, parent, false); 
			InfoViewHolder holder = new InfoViewHolder(v);
			v.setTag(holder);
		}
		}

		return v;
	}

}
