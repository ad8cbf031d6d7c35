/*
 * Shows the members of the group held by the hosting GroupActivity in a list. onCreateView
 * inflates the layout, keeps a ViewHolder as its tag and fills the list at once. updateContent
 * runs again on each UPDATE_GROUP_MEMBERS event, clearing the adapter and refilling it from the
 * group's "_members" array.
 */
package fi.quatelor.android.main.groups;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fi.quatelor.android.dev.R;
import fi.quatelor.android.fragment.BaseFragment;
import fi.quatelor.android.util.BaseEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMembersFragment extends BaseFragment
{

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		layout = inflater.inflate( R.layout.group_members_fragment, container, false );
		layout.setTag( new ViewHolder( layout ) );

		updateContent();

		return layout;
	}

	@Override
	protected void updateContent()
	{
		GroupActivity act = ( GroupActivity ) getActivity();
		// Returns without work before the view exists or once the fragment has no activity, since
		// handleEvent can trigger a refresh at either time.
		if( layout == null || act == null )
		{
			return;
		}

		ViewHolder holder = ( ViewHolder ) layout.getTag();

		// The adapter is created once per view and then reused by every later refresh.
		if( holder.adapter == null )
		{
			holder.adapter = new UserAdapter( act );
			holder.list.setAdapter( holder.adapter );
		}

		holder.adapter.clear();

		JSONObject group = act.getGroup();

		if( group != null )
		{
			JSONArray members = group.optJSONArray( "_members" );

			if( members != null && members.length() > 0 )
			{
				for( int i = 0; i < members.length(); i++ )
				{
					JSONObject obj = members.optJSONObject( i );
					// Entries of "_members" that are not JSON objects come back as null from
					// optJSONObject and are skipped.
					if( obj != null )
					{
						holder.adapter.add( obj );
					}
				}
			}
		}
		holder.adapter.notifyDataSetChanged();
	}

	@Override
	protected void handleEvent( BaseEvent event, Message msg )
	{
		switch( event )
		{
			case UPDATE_GROUP_MEMBERS:
			{
				updateContent();
				break;
			}
		}

		// Every event, including UPDATE_GROUP_MEMBERS, is still passed on to the base class.
		super.handleEvent( event, msg );
	}

	private class ViewHolder
	{
		private ListView list;
		private UserAdapter adapter;

		public ViewHolder( View v )
		{
			list = ( ListView ) v.findViewById( R.id.group_members_list );
		}
	}

}
