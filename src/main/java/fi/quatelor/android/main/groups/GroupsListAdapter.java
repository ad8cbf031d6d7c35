/*
 * Adapts a list of group JSON objects to rows showing name, image and an action label, and turns a
 * row click into the matching action. A row whose "_id" is empty stands for creating a new group;
 * other rows take membership from the "_members" id list via isMember and privacy from
 * "isPrivate". The same choice sets both the label in getView and the click outcome in
 * onItemClick: open the group, request membership, or join. notifyDataSetChanged stamps the time
 * of any change in row count, and getView animates rows drawn within 800 ms of that stamp.
 */
package fi.quatelor.android.main.groups;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selmerex.android.service.image.ImageService;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.util.BaseValues;
import fi.quatelor.android.util.UserData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsListAdapter extends ArrayAdapter<JSONObject> implements AdapterView.OnItemClickListener {

	/**
	 * Milliseconds of the last notify that changed the row count; while it is zero no row
	 * animates.
	 */
	private long dataChanged = 0;
	/**
	 * Row count seen at the previous notify, compared to detect a change.
	 */
	private int countBefore = 0;
	private Context context;
	
	public GroupsListAdapter(Context context, ArrayList<JSONObject> groups) {
		super(context, R.layout.group_row, groups);
		this.context = context;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if(convertView == null) {
			
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_row, parent, false);
			convertView.setTag(new ViewHolder(convertView));
			
		} 
		
		holder = (ViewHolder)convertView.getTag();
		
		JSONObject obj = getItem(position);
		String groupId = obj.optString("_id");
		
		// optString gives an empty string for a missing "_id", so such an entry is shown as the
		// create-group row.
		if(groupId.equals("")) {
			holder.type.setText(context.getString(R.string.group_create_hint));
			holder.action.setText(context.getString(R.string.group_create));
		} else {
			holder.type.setText(context.getString(R.string.group));
			if(isMember(obj)) {
				holder.action.setText(context.getString(R.string.group_already_member));
			} else if(obj.optBoolean("isPrivate")) {
				holder.action.setText(context.getString(R.string.group_request_membership));
			} else {
				holder.action.setText(context.getString(R.string.group_join));
			}
		}

		holder.name.setText(obj.optString("name"));
		
		// set image
		if(!obj.optString("image").equals("")) {
			String url = ApiService.getInstance().makeUrlPublic(context.getString(R.string.api_group_image, groupId));
			ImageService.getInstance().setImage(url, holder.image, ImageService.DEFAULT_SCALE, fi.selmerex.android.R.drawable.ic_launcher, null, null);
		}
		
		/* Animate rows in shortly after the data set has changed.
		 */
		if(System.currentTimeMillis()<dataChanged+800L) {
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.list_animate_in);
			int firstVisible = ((AdapterView)parent).getFirstVisiblePosition();
			// Stagger by on-screen row: position 7 with first visible 4 starts after 3 times
			// LIST_ANIMATION_ROW_DIFFERENCE.
			anim.setStartOffset((position-firstVisible)*BaseValues.LIST_ANIMATION_ROW_DIFFERENCE);
			convertView.startAnimation(anim);
		}
		
		return convertView;
	}
	
	/**
	 * Compares each "_members" entry as a string with the current user id; a missing or empty
	 * array gives false.
	 */
	public static boolean isMember(JSONObject obj) {
		JSONArray members = obj.optJSONArray("_members");
		
		if(members!=null && members.length()>0) {
			for(int i=0;i<members.length();i++) {
				String id = members.optString(i);
				if(id.equals(UserData.getInstance().getUserID())) return true;
			}
		}
		return false;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Only a change in count restarts the animation window, so refreshing the same number of
		// rows does not re-animate them.
		if(countBefore!=getCount()) {
			dataChanged = System.currentTimeMillis();
		}
		countBefore = getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		JSONObject group = getItem(position);
		String groupId = group.optString("_id");
		String groupName = group.optString("name");
		String groupDescription = group.optString("description");
		// An empty id marks the create-group row, which opens CreateGroupActivity with that row's
		// name and id.
		if(groupId!=null && !groupId.equals("")) {
			if(isMember(group)) {
				navigateToGroup(groupId, groupName, groupDescription);
			} else if(group.optBoolean("isPrivate")) {
				ApiService.getInstance().requestGroupMembership(groupId);
			} else {
				ApiService.getInstance().joinGroup(groupId);
			}
		} else {
			Intent intent = new Intent(getContext(), CreateGroupActivity.class);
			// FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the adapter holds a
			// non-Activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("intent_group_name", groupName);
			intent.putExtra("intent_group_id", groupId);
			getContext().startActivity(intent);
		}
	}
	
	/**
	 * Opens GroupActivity with id, name and description as intent extras.
	 */
	public void navigateToGroup(String groupId, String groupName, String groupDescription) {
		Intent intent = new Intent(getContext(), GroupActivity.class);
		intent.putExtra("intent_group_id", groupId);
		intent.putExtra("intent_group_name", groupName);
		intent.putExtra("intent_group_description", groupDescription);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}
	
	
    /**
     * Keeps a row's child views in its tag so recycled rows skip findViewById.
     */
    private class ViewHolder { 
    	ImageView image;
        TextView title;
        TextView type;
        TextView name;
        TextView action;
        public ViewHolder(View v) {
        	image = (ImageView)v.findViewById(R.id.group_row_image);
        	type = (TextView)v.findViewById(R.id.group_row_type);
        	name = (TextView)v.findViewById(R.id.group_row_name);
        	action = (TextView)v.findViewById(R.id.group_row_action);
        }
    }
}
