/*
 * Robolectric tests of the groups tab and the group screens, against the stub server.
 * openGroupsTab launches MainActivity into main and switches to the groups tab, and search only
 * sets the text of the search field; the tests then wait for the list to follow it. waitForRows,
 * countIs, actionIs and finished build conditions for waitFor to poll, reading rows through
 * rowText. The tests cover listing and searching groups, creating one with an image, a failed
 * create, joining a public group, asking to join a private one, and a group's rides staying out of
 * My rides.
 */
package fi.quatelor.android.main.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import fi.quatelor.android.AppTestBase;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.MainActivity;

public class GroupsTest extends AppTestBase {

	/**
	 * Set by openGroupsTab or by a direct launch; the helpers and shadow checks read it.
	 */
	private MainActivity main;

	@Test
	public void myGroupsAndSearchByName() throws Exception {
		String me = loginAs("alice", "secret", "Alice", "Smith");
		String bob = server.addUser("bob", "secret", "Bob", "Jones");
		server.addGroup(me, "Runners", false);
		server.addGroup(bob, "Cyclists", false);
		ListView list = openGroupsTab();
		// Before any search the list holds only the user's own groups: Runners, not Bob's
		// Cyclists.
		waitForRows(list, "Runners");

		search("cycl");
		// A search lists a create row named after the typed text first, then the matching groups,
		// so "cycl" gives the rows "cycl" and "Cyclists", with the actions Create and Join.
		waitForRows(list, "cycl", "Cyclists");
		assertEquals("Create", rowText(list, 0, R.id.group_row_action));
		assertEquals("Join", rowText(list, 1, R.id.group_row_action));
	}

	@Test
	public void createGroupFromSearchWithImage() throws Exception {
		String me = loginAs("alice", "secret", "Alice", "Smith");
		ListView list = openGroupsTab();
		search("Hikers");
		waitForRows(list, "Hikers");
		// Row 0 is the create row; clicking it opens CreateGroupActivity with the searched name
		// filled in.
		click(list, 0);
		CreateGroupActivity create = follow(main, CreateGroupActivity.class);
		assertEquals("Hikers", text(create, R.id.create_group_name));
		((EditText)create.findViewById(R.id.create_group_description)).setText("Weekend hikes");
		create.findViewById(R.id.create_group_private).performClick();
		pickImage(create);

		create.findViewById(R.id.create_group_button).performClick();
		// The screen finishes once the group is created; the group is then found by name, since
		// its id is made by the server.
		waitFor("the screen to close", finished(create));
		final JSONObject group = groupNamed("Hikers");
		assertEquals("Weekend hikes", group.optString("description"));
		assertTrue(group.optBoolean("isPrivate"));
		assertEquals(me, group.optString("_owner"));
		// The image goes up as its own request under groups/<id>/image and can land after the
		// screen has closed.
		waitFor("the group image upload", new Callable<Boolean>() {
			public Boolean call() {
				synchronized (server) {
					return server.images.containsKey("groups/" + group.optString("_id") + "/image");
				}
			}
		});
		// The search runs again and lists the new group in place of the create row.
		waitFor("the new group listed", actionIs(list, 0, "Member"));
		// The single row is now the created group itself, with the action Member, not a create
		// row.
		waitForRows(list, "Hikers");
	}

	@Test
	public void createFailureShowsAnError() throws Exception {
		loginAs("alice", "secret", "Alice", "Smith");
		// A name of one space with an empty group id is expected to make the create fail; the
		// error toast must appear and the screen must stay open.
		Intent intent = new Intent().putExtra("intent_group_name", " ").putExtra("intent_group_id", "");
		CreateGroupActivity create = launch(CreateGroupActivity.class, intent);
		create.findViewById(R.id.create_group_button).performClick();
		waitFor("the error", new Callable<Boolean>() {
			public Boolean call() {
				return "Could not create the group".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(create.isFinishing());
	}

	@Test
	public void joinPublicGroupOpensIt() throws Exception {
		String me = loginAs("alice", "secret", "Alice", "Smith");
		String bob = server.addUser("bob", "secret", "Bob", "Jones");
		final String group = server.addGroup(bob, "Cyclists", false);
		ListView list = openGroupsTab();
		search("Cyclists");
		waitForRows(list, "Cyclists");
		// the create row stands alone until the search answers
		waitFor("the group row", actionIs(list, 0, "Join"));
		click(list, 0);
		// The group screen is only started after the join completes, so the test waits for a
		// queued activity before follow.
		waitFor("the group to open", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		GroupActivity screen = follow(main, GroupActivity.class);
		assertEquals("Cyclists", screen.getTitle().toString());
		assertEquals(group, screen.getGroupId());
		synchronized (server) {
			// Alice's id must now be in the group's member array; the check is a substring test on
			// the array's JSON text.
			assertTrue(server.groups.get(group).optJSONArray("_members").toString().contains(me));
		}
	}

	@Test
	public void askToJoinPrivateGroup() throws Exception {
		final String me = loginAs("alice", "secret", "Alice", "Smith");
		final String bob = server.addUser("bob", "secret", "Bob", "Jones");
		final String group = server.addGroup(bob, "Secret", true);
		ListView list = openGroupsTab();
		search("Secret");
		waitForRows(list, "Secret");
		// For a private group the row offers Request to join, and clicking it sends a request
		// rather than joining.
		waitFor("the group row", actionIs(list, 0, "Request to join"));
		click(list, 0);
		waitFor("the toast", new Callable<Boolean>() {
			public Boolean call() {
				return "Membership request sent".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Bob, the owner, gets exactly one groupMembershipRequested notice naming the group and
		// Alice, and no screen is started.
		List<JSONObject> inbox = server.notificationsOf(bob);
		assertEquals(1, inbox.size());
		assertEquals("groupMembershipRequested", inbox.get(0).optString("type"));
		assertEquals(group, inbox.get(0).optString("_group"));
		assertEquals(me, inbox.get(0).optString("_fromUser"));
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void groupShowsMembersAndRidesButKeepsThemOutOfMyRides() throws Exception {
		String me = loginAs("alice", "secret", "Alice", "Smith");
		String bob = server.addUser("bob", "secret", "Bob", "Jones");
		String group = server.addGroup(me, "Commuters", false);
		String ride;
		synchronized (server) {
			// Bob joins as a member and his ride is tied to the group; Alice's own ride added
			// below has no group.
			server.groups.get(group).optJSONArray("_members").put(bob);
			ride = server.addTransport(bob, "Helsinki", "Tampere", inDays(7), 3);
			server.transports.get(ride).put("_group", group);
		}
		server.addTransport(me, "Espoo", "Turku", inDays(3), 2);
		ListView list = openGroupsTab();
		waitForRows(list, "Commuters");
		click(list, 0);
		GroupActivity screen = follow(main, GroupActivity.class);

		final ListView members = (ListView)screen.findViewById(R.id.group_members_list);
		// Members are listed with full names, Alice then Bob; the ride list shows only the group's
		// ride.
		waitFor("two members", countIs(members, 2));
		assertEquals("Alice Smith", rowText(members, 0, R.id.member_row_name));
		assertEquals("Bob Jones", rowText(members, 1, R.id.member_row_name));
		final ListView rides = (ListView)screen.findViewById(R.id.group_route_list);
		waitFor("the group's ride", countIs(rides, 1));
		assertEquals("Helsinki - Tampere", rowText(rides, 0, R.id.create_route_title));

		// My rides, opened anew, holds the user's own ride only.
		main = launch(MainActivity.class);
		final ListView myRides = (ListView)main.findViewById(R.id.my_rides_listview);
		waitFor("my rides", new Callable<Boolean>() {
			public Boolean call() {
				return myRides.getAdapter() != null && myRides.getAdapter().getCount() > 0;
			}
		});
		// settle lets any later fetches finish first, so a group ride that arrived late would
		// raise the count; only Alice's own ride must remain.
		settle();
		assertEquals("rides in My rides", 1, myRides.getAdapter().getCount());
	}

	// ---- helpers ----

	private ListView openGroupsTab() {
		main = launch(MainActivity.class);
		main.findViewById(R.id.main_tab_groups).performClick();
		// The list fills asynchronously; callers wait on it before reading rows.
		return (ListView)main.findViewById(R.id.my_groups_listview);
	}

	private void search(String text) {
		((EditText)main.findViewById(R.id.search_edit)).setText(text);
	}

	/** Waits until the list shows exactly these group names, in this order. */
	private void waitForRows(final ListView list, final String... names) {
		waitFor("rows " + Arrays.toString(names), new Callable<Boolean>() {
			public Boolean call() {
				// A missing adapter or a different count means not ready yet; otherwise every name
				// must match its position, in order.
				if (list.getAdapter() == null || list.getAdapter().getCount() != names.length) return false;
				for (int i = 0; i < names.length; i++) {
					if (!names[i].equals(rowText(list, i, R.id.group_row_name))) return false;
				}
				return true;
			}
		});
	}

	private static Callable<Boolean> countIs(final ListView list, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		};
	}

	private static Callable<Boolean> actionIs(final ListView list, final int position, final String action) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return action.equals(rowText(list, position, R.id.group_row_action));
			}
		};
	}

	private static Callable<Boolean> finished(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	private static String rowText(ListView list, int position, int id) {
		// A null convert view builds a new row each call, so the text reflects the adapter's
		// current data.
		return ((TextView)list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static void click(ListView list, int position) {
		// The position is passed as both the position and the row id; the click goes through the
		// list's item click listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Picks a picture from the gallery, through the screen's image popup. */
	private void pickImage(Activity screen) throws Exception {
		// A 40 by 30 PNG is written to the cache so that the gallery result can point to a real
		// file through a file Uri.
		File picture = new File(screen.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The negative button of the image popup is the gallery choice, which starts an
		// ACTION_GET_CONTENT intent.
		Intent gallery = imagePopup(screen, R.id.create_group_image, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Hands the file back to the screen as the gallery's result; settle then lets the screen
		// process it.
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		settle();
	}

	private JSONObject groupNamed(String name) {
		synchronized (server) {
			for (JSONObject g : server.groups.values()) {
				if (g.optString("name").equals(name)) return g;
			}
		}
		// Thrown after the lock is released when no group on the server has the name.
		throw new AssertionError("no group " + name + " on the server");
	}

	private static String inDays(int days) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The last factor is a long, so the product is long: 7 days gives 7*24*3600 = 604800 in
		// int, times 1000L = 604800000 ms; the result is a UTC time in the server's format.
		return f.format(new Date(System.currentTimeMillis() + days * 24 * 3600 * 1000L));
	}
}
