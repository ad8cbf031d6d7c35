/*
 * Shows a searchable list of groups held in the shared api.groups array. Each edit of the search
 * field stores the text and calls search(). search() either redraws from local data or asks the
 * backend through api.fetchGroups. On GROUP_SEARCH_SUCCESS, handleEvent calls updateContent, which
 * filters by name, puts the search text first as a candidate new group when no name matches it
 * exactly, and hides the spinner. The ViewHolder kept in the layout's tag carries the adapter and
 * widgets, so onCreateView must run before the other methods use them.
 */
package fi.quatelor.android.main.groups;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import fi.selmerex.android.util.QvikUtils;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.fragment.BaseFragment;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.ListSearchViewHolder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupsListFragment extends BaseFragment {

	private final String TAG = "GroupsFragment";

	/**
	 * Null before any typing; both null and empty mean the list is shown unfiltered.
	 */
	private String searchString = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate the layout
		layout = inflater.inflate(R.layout.group_list_fragment, container, false);
		// updateContent, search and handleEvent read the ViewHolder back from this tag, so it must
		// be set before any of them runs.
		layout.setTag(new ViewHolder(layout));
		// fetch groups from the backend
		api.fetchGroups(null);

		return layout;
	}

	@Override
	protected void updateContent() {
		Activity act = getActivity();

		if (layout != null && act != null) {
			ViewHolder holder = (ViewHolder)layout.getTag();

			// The adapter is created on the first update and reused afterwards; it also serves as
			// the list's item click listener.
			if (holder.adapter == null) {
				holder.adapter = new GroupsListAdapter(act, getGroupsAsList());
				holder.list.setAdapter(holder.adapter);
				holder.list.setOnItemClickListener(holder.adapter);
			}
			
			holder.adapter.clear();
			
			ArrayList<JSONObject> list = getGroupsAsList();
			// Case-insensitive substring match on name: with query "run", groups "Running club"
			// and "Trail" reduce to just "Running club".
			if (searchString != null && !searchString.equals("") && list != null && list.size() > 0) {
				// filter groups
				ArrayList<JSONObject> filteredList = new ArrayList<JSONObject>();
				for (JSONObject obj : list) {
					if (obj.opt("name").toString().toLowerCase().contains(searchString.toLowerCase())) {
						filteredList.add(obj);
					}
				}
				list = filteredList;
			}
			
			// Continuing the example, no name equals "run" exactly, so an object holding only
			// {"name":"run"} goes first, giving [run, Running club].
			if (searchString!=null && !searchString.equals("")) {
				boolean exist = false;
				if (list != null && list.size()>0) {
					for(JSONObject group : list) {
						if (group.optString("name").toLowerCase().equals(searchString.toLowerCase())) {
							exist = true;
							break;
						}
					}
				}
				
				// offer the search string as a new group if no group has that exact name
				if (!exist) {
					try {
						JSONObject group = new JSONObject();
						group.put("name", searchString);
						list.add(0, group);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			holder.adapter.addAll(list);
			holder.adapter.notifyDataSetChanged();
			// Hides the spinner that search() shows while a backend query is pending.
			holder.loadSpinner.setVisibility(View.GONE);
		}

	}

	/**
	 * Copies the JSON array into a fresh list and skips entries that are not objects; returns an
	 * empty list, not null, when api.groups is null.
	 */
	private ArrayList<JSONObject> getGroupsAsList() {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		if (api.groups != null) {
			for (int i = 0; i < api.groups.length(); i++) {
				JSONObject obj = api.groups.optJSONObject(i);
				if (obj != null) 
					list.add(obj);
			}
		}

		return list;
	}

	/**
	 * An empty query makes no network call and redraws from the groups already held. A non-empty
	 * one shows the spinner and queries the backend, and the success event leads back to
	 * updateContent.
	 */
	private void search() {
		if (layout != null) {
			ViewHolder holder = (ViewHolder)layout.getTag();
			if (TextUtils.isEmpty(searchString)) {
				holder.loadSpinner.setVisibility(View.GONE);
				updateContent();
			} else {
				// fetch groups from the backend
				holder.loadSpinner.setVisibility(View.VISIBLE);
				api.fetchGroups(searchString);
			}
		}
	}

	private class ViewHolder extends ListSearchViewHolder {
		// main cell adapter
		private GroupsListAdapter adapter;

		private ProgressBar loadSpinner;
		
		private EditText searchEdit;
		private ImageButton searchButton;

		public ViewHolder(View v) {
			// Passes the list and the search bar to ListSearchViewHolder, whose scroll handling
			// the override below extends.
			super((ListView)v.findViewById(R.id.my_groups_listview), v.findViewById(R.id.groups_search_layout));
			loadSpinner = (ProgressBar)v.findViewById(R.id.groups_load_spinner);
			loadSpinner.setVisibility(View.GONE);
			
			searchLayoutHeight = v.getResources().getDimensionPixelSize(R.dimen.search_layout_height);
			topPadding = list.getPaddingTop();
			
			searchEdit = (EditText)searchLayout.findViewById(R.id.search_edit);
			searchEdit.addTextChangedListener(searchListener);
			searchButton = (ImageButton)searchLayout.findViewById(R.id.search_layout_button);
			searchButton.setOnClickListener(onClearSearchClick);
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
			// Only a touch-driven scroll hides the keyboard; flings and the idle state leave it
			// open.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {				
				QvikUtils.hideKeyboard(searchEdit);
			}
		}

		// search text field listener
		private TextWatcher searchListener = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// save the search string and update view
				GroupsListFragment.this.searchString = searchEdit.getText().toString();
				GroupsListFragment.this.search();
			}
		};

		// clear button listener
		private View.OnClickListener onClearSearchClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clear search field and update list
				if (searchEdit.getText() != null && !searchEdit.getText().toString().equals("")) {
					api.fetchGroups(null);
					searchEdit.setText(null);
				}
			}
		};

	}

	@Override
	protected void handleEvent(BaseEvent event, Message msg) {

		// super.handleEvent runs after this switch for every event, handled or not.
		switch (event) {
		case GROUP_SEARCH_SUCCESS:
			updateContent();
			break;
		case GROUP_CREATION_SUCCESS:
			search();
			break;
		case GROUP_JOIN_SUCCESS:
			if (layout != null) {
				ViewHolder holder = (ViewHolder)layout.getTag();
				// msg.obj is cast to the joined group's JSON; optString turns missing fields into
				// empty strings.
				JSONObject group = (JSONObject)msg.obj;
				String groupId = group.optString("_id");
				String groupName = group.optString("name");
				String groupDescription = group.optString("description");
				// Opens the joined group, then reruns the current search.
				holder.adapter.navigateToGroup(groupId, groupName, groupDescription);
				search();
			}
			break;
		case GROUP_MEMBERSHIP_REQUEST_SUCCESS:
			// Both membership results show a long toast centred vertically and offset 50 pixels
			// down.
			Toast t = Toast.makeText(getActivity(), 
					getActivity().getString(R.string.group_membership_request_sent), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER_VERTICAL, 0, 50);
			t.show();
			break;
		case GROUP_MEMBERSHIP_REQUEST_FAILED:
			Toast failedToast = Toast.makeText(getActivity(), 
					getActivity().getString(R.string.group_membership_request_failed), Toast.LENGTH_LONG);
			failedToast.setGravity(Gravity.CENTER_VERTICAL, 0, 50);
			failedToast.show();
			break;
		default:
			break;
		}

		super.handleEvent(event, msg);
	}
}
