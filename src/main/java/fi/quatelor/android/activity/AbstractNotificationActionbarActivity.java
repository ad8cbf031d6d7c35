package fi.quatelor.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.quatelor.android.activity.notifications.NotificationsActivity;
import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.profile.EditProfileActivity;
import fi.quatelor.android.util.BaseEvent;

/**
 * The activity with notifications and settings actionbar menu.
 */
public abstract class AbstractNotificationActionbarActivity extends BaseActivity {

    /** The notification bell icon */
    protected ImageView notificationIcon;

    /** The edit profile icon */
    protected ImageView editProfileButton;

    /** The little red notification count indicator */
    protected TextView notificationCount;

    /** Database access */
    private final BaseDatabase db = BaseDatabase.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the custom layout to inflate
        LayoutInflater li = LayoutInflater.from(this);
        // The layout is inflated with no parent because it becomes the action bar custom view, not
        // part of the content view.
        View v = li.inflate(R.layout.notifications_actionbar, null);

        this.notificationIcon = (ImageView) v
                .findViewById(R.id.notifications_actionbar_icon);
        this.notificationCount = (TextView) v
                .findViewById(R.id.notifications_actionbar_count);
        // Starts hidden so a zero count never flashes before the database is read.
        this.notificationCount.setVisibility(View.GONE);

        this.editProfileButton = (ImageView) v
                .findViewById(R.id.edit_profile_actionbar_icon);

        // Get the actionbar
        ActionBar actionbar = getSupportActionBar();

        // Only update the custom view if it is right now null.
        if (actionbar.getCustomView() == null) {
            // Set the custom view to the inflated layout
            actionbar.setCustomView(v);
            // Show custom view in the action bar
            actionbar.setDisplayShowCustomEnabled(true);
        }

        // Reads the database on the main thread during onCreate.
        updateNotificationCount();
    }

    /**
     * Set the correct notification unread count and display style.
     */
    protected void updateNotificationCount() {
        int count = this.db.getNotificationUnreadCount();
        // Zero or a negative count hides the badge instead of showing a number.
        if (count > 0) {
            // update count
            this.notificationCount.setVisibility(View.VISIBLE);
            this.notificationCount.setText(Integer.toString(count));
        } else {
            this.notificationCount.setVisibility(View.GONE);
        }
    }

    /**
     * Notifications clicked, open the notifications.
     *
     * @param v
     *            The clicked view.
     */
    public void onNotificationsClick(View v) {
        openNotifications();
    }

    /**
     * Edit profile clicked, user wants to see/edit his profile.
     *
     * @param v
     *            The clicked view.
     */
    public void onSettingsClick(View v) {
        Intent startEditProfile = new Intent(this, EditProfileActivity.class);
        startActivity(startEditProfile);
    }

    /**
     * Start the notifications activity.
     */
    protected void openNotifications() {
        Intent startNotifications = new Intent(this, NotificationsActivity.class);
        startActivity(startNotifications);
    }

    @Override
    protected void handleEvent(BaseEvent e, Message msg) {
        switch (e) {
        case NOTIFICATION_FETCH_SUCCESS:
        case NOTIFICATION_SEEN:
            // Both fetched notifications and seen notifications change the unread total, so the
            // badge is refreshed from the database.
            updateNotificationCount();
            break;
        default:
            break;
        }

        // Runs after the local handling so subclasses and the base class still receive every
        // event.
        super.handleEvent(e, msg);
    }
}
