/*
 * Robolectric tests of the main screen, each logging a user in on the stub server from the test
 * base and then launching MainActivity. They check that each tab click selects its ViewPager page,
 * and that the action-bar bell shows the number of unread notifications seeded through inbox and
 * opens NotificationsActivity. They also check that a refused login, caused by changing the stored
 * password, finishes both the main and the notifications screens. Edits to the server's maps are
 * made while holding the server's lock.
 */
package fi.quatelor.android.main;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import fi.quatelor.android.AppTestBase;
import fi.quatelor.android.activity.notifications.NotificationsActivity;
import fi.quatelor.android.dev.R;

public class MainActivityTest extends AppTestBase {

	@Test
	public void tabsSwitchPages() {
		loginAs("alice", "secret", "Alice", "Smith");
		MainActivity main = launch(MainActivity.class);
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_activity_viewpager);
		int[] tabs = {R.id.main_tab_my_rides, R.id.main_tab_groups, R.id.main_city_guide, R.id.main_tab_routes};
		// Pages pair with tabs by index, so the pager order differs from the click order: My rides
		// is page 1, groups 2, the city guide 3, and routes page 0.
		int[] pages = {1, 2, 3, 0};
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(pages[i], pager.getCurrentItem());
		}
	}

	@Test
	public void bellShowsTheUnreadCountAndOpensNotifications() throws Exception {
		String me = loginAs("alice", "secret", "Alice", "Smith");
		String bob = server.addUser("bob", "secret", "Bob", "Jones");
		String group = server.addGroup(bob, "Runners", false);
		inbox(me, "groupMembershipAccepted", bob, group);
		inbox(me, "groupMembershipDenied", bob, group);
		MainActivity main = launch(MainActivity.class);
		View bar = main.getActionBar().getCustomView();
		final TextView count = (TextView) bar.findViewById(R.id.notifications_actionbar_count);
		// The badge is only made visible once the count is known, so the test polls for visibility
		// before reading the text; two unnoticed entries give "2".
		waitFor("the badge", () -> count.getVisibility() == View.VISIBLE);
		assertEquals("2", count.getText().toString());

		bar.findViewById(R.id.notifications_actionbar_icon).performClick();
		follow(main, NotificationsActivity.class);
	}

	@Test
	public void refusedCredentialsCloseTheOpenScreens() throws Exception {
		String me = loginAs("alice", "secret", "Alice", "Smith");
		final MainActivity main = launch(MainActivity.class);
		main.getActionBar().getCustomView().findViewById(R.id.notifications_actionbar_icon).performClick();
		final NotificationsActivity notifications = follow(main, NotificationsActivity.class);
		// settle runs the screens' pending first loads while the old password still holds, so the
		// 401 comes from the refresh below.
		settle();
		synchronized (server) {
			// The app keeps sending "secret", which the server now refuses.
			server.users.get(me).put("password", "changed");
		}
		// Pull to refresh fetches the notifications again, and the server answers 401.
		notifications.onRefresh();
		waitFor("both screens to close", () -> main.isFinishing() && notifications.isFinishing());
	}

	/** Puts an unread group notification into the user's inbox on the server. */
	private void inbox(String userId, String type, String fromId, String groupId) throws Exception {
		synchronized (server) {
			List<JSONObject> list = server.notifications.get(userId);
			if (list == null) {
				server.notifications.put(userId, list = new ArrayList<JSONObject>());
			}
			list.add(new JSONObject().put("_id", type).put("type", type).put("noticed", false)
					.put("_fromUser", fromId).put("_group", groupId).put("date", "2026-12-12T10:00:00.000Z"));
		}
	}
}
