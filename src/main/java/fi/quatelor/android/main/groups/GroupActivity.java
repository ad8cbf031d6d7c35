/*
 * Shows one group as a two-page swiper with a position indicator, plus a header whose title,
 * description and id come from the launching intent. onCreate reads the group id, calls
 * api.fetchGroup and loads the group image. When GROUP_FETCH_SUCCESS arrives, handleEvent stores
 * the group JSON and dispatches UPDATE_GROUP_MEMBERS; until then getGroup returns null. Tab clicks
 * and swipes both move the pager, and every scroll updates the indicator and hides the keyboard.
 */
package fi.quatelor.android.main.groups;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selmerex.android.service.image.ImageService;
import fi.selmerex.android.util.QvikUtils;
import fi.selmerex.android.view.PositionView;
import fi.quatelor.android.activity.BaseActivity;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.util.BaseEvent;

import org.json.JSONObject;

public class GroupActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private PositionView positionView;
    private ViewPager viewPager;
    private GroupFragmentAdapter adapter;
    private ImageView groupImage;
    private TextView groupText;
    private String groupId;
    /**
     * Set only in handleEvent on GROUP_FETCH_SUCCESS, so it stays null until the fetch result
     * arrives.
     */
    private JSONObject group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_activity);

        // Set action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        positionView = (PositionView) findViewById(R.id.group_position_view);
        viewPager = (ViewPager) findViewById(R.id.group_activity_viewpager);
        viewPager.setOnPageChangeListener(this);

        adapter = new GroupFragmentAdapter(getSupportFragmentManager());

        // The indicator count comes from the adapter, so it stays equal to the number of pages
        // (two, one per Positions constant).
        positionView.setCount(adapter.getCount());
        positionView.setIndicatorColor(R.color.yellow);

        viewPager.setAdapter(adapter);

        groupText = (TextView) findViewById(R.id.main_profile_text);
        groupImage = (ImageView) findViewById(R.id.main_profile_image);

        ImageButton settingsButton = (ImageButton) findViewById(R.id.main_profile_settings);
        settingsButton.setVisibility(View.GONE);

        // Set group name and image.
        final Intent intent = getIntent();
        // Without an intent, groupId stays null and neither the fetch nor the image load runs.
        if (intent != null) {
            setTitle(intent.getStringExtra("intent_group_name"));
            groupText.setText(intent.getStringExtra("intent_group_description"));
            groupId = intent.getStringExtra("intent_group_id");
            api.fetchGroup(groupId);

            // The image URL is the group id formatted into the api_group_image string resource,
            // then passed through makeUrlPublic.
            String url = ApiService.getInstance().makeUrlPublic(
                            getString(R.string.api_group_image, groupId));
            ImageService.getInstance().setImage(
                            url, groupImage, ImageService.DEFAULT_SCALE, fi.selmerex.android.R.drawable.ic_launcher, null, null);
        }
    }

    public JSONObject getGroup(){
        return group;
    }
    
    public String getGroupId() {
        return groupId;
    }

    @Override
    protected void handleEvent(BaseEvent event, Message msg) {
        switch (event) {
            case GROUP_FETCH_SUCCESS:
                // Stored before the dispatch so that getGroup already returns the new object when
                // UPDATE_GROUP_MEMBERS goes out.
                group = (JSONObject) msg.obj;
                eb.dispatchEvent(BaseEvent.UPDATE_GROUP_MEMBERS.ordinal());
                break;
            default:
                break;
        }
        // Every event, including the one handled above, still reaches the base class.
        super.handleEvent(event, msg);
    }

    /**
     * Page indices 0 and 1 follow the declaration order of GROUP_ROUTES and MEMBERS in the
     * adapter; other view ids are ignored.
     */
    public void onGroupTabClick(View view) {
        if (viewPager != null) {
            switch (view.getId()) {
                case R.id.group_tab_group_routes:
                    viewPager.setCurrentItem(0, true);
                    break;
                case R.id.group_tab_members:
                    viewPager.setCurrentItem(1, true);
                    break;
            }
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int pixelOffset) {
        // The fraction scrolled between pages is forwarded so the indicator follows the swipe
        // instead of jumping.
        positionView.onPageScrolled(position, offset);
        QvikUtils.hideKeyboard(this, viewPager.getWindowToken());
    }

    @Override
    public void onPageSelected(int position) {
    }

}
