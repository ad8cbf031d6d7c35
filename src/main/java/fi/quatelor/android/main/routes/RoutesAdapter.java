/*
 * Drives a two-field route search. Typing in the origin or destination field schedules a debounced
 * city autocomplete query through the API service, and the predictions are shown as search-result
 * rows. Picking a prediction fills the focused field, and once both fields hold text a route
 * search stores the pair locally and asks the API for that route. The adapter never calls
 * handleCityQuerySuccess, handleCityQueryError or showRouteResults itself, so the code that
 * receives API replies must call them; showRouteResults rebuilds the list from stored routes,
 * upcoming ride offers and ride requests. Action rows open screens to view a route or to ask for
 * or offer a ride, or send a seat request for a listed transport.
 */
package fi.quatelor.android.main.routes;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selmerex.android.db.QvikCursor;
import fi.selmerex.android.events.EventBus;
import fi.selmerex.android.service.location.QvikLocationService;
import fi.selmerex.android.util.QvikUtils;
import fi.quatelor.android.activity.askoffer.AskOrOfferActivity;
import fi.quatelor.android.activity.route.RouteActivity;
import fi.quatelor.android.db.BaseDatabase;
import fi.quatelor.android.db.BaseTables.TransportRequestTable;
import fi.quatelor.android.db.BaseTables.TransportTable;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.main.routes.RoutesAdapter.SearchListAction.ActionType;
import fi.quatelor.android.service.web.ApiService;
import fi.quatelor.android.util.AbstractSearchAdapter;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.BaseValues;
import fi.quatelor.android.util.StaticUtils;
import fi.quatelor.android.util.UserData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main city / route search adapter. Handles searching for city names and as well
 * transports that match the search criteria.
 *
 */
@SuppressWarnings("boxing")
public class RoutesAdapter extends AbstractSearchAdapter<JSONObject, RoutesAdapter.SearchListAction, JSONObject> {

    private final String TAG = "RoutesAdapter";

    /**
     * Shared singletons: db stores searched routes and reads routes, transports and requests; api
     * sends the network queries whose replies come back through the public handle and show
     * methods; eb carries events to other listeners.
     */
    private final BaseDatabase db;
    private final ApiService api;
    private final EventBus eb;

    protected final EditText endEdit;
    protected final EditText startEdit;
    protected final ImageButton swapButton;

    /**
     * Field text copied when searchRoutes starts, so later edits to the fields do not change the
     * pair that was stored and fetched.
     */
    private String searchOriginCity;
    private String searchDestinationCity;
    /**
     * Package-private, so code in the same package can reset it.
     */
    boolean searchOngoing = false;

    private UserData userData;
    /**
     * Bound to the main looper, so the debounced citySearch runnable and posted prediction updates
     * run on the UI thread whatever thread schedules them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Latest text from whichever field changed last. citySearch reads it when it fires, so the
     * query uses the text at that moment, not the text at scheduling time.
     */
    protected String citySearchQuery;
    private View startClear;
    private View endClear;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Cities the user picked from predictions. When a field's new text is one of these,
     * searchCities skips the query, so the setText done after a pick does not start another
     * autocomplete.
     */
    private Set<String> selectedResults = new HashSet<String>();

    /**
     * Shared by both clear buttons. The end button's id clears the end field, and any other id
     * clears the start field. Setting the text to null fires the field's CitySearchListener, which
     * hides the button and runs searchCities with an empty query.
     */
    private View.OnClickListener onRouteClearClick = new View.OnClickListener() {
        @Override
        public void onClick (final View v)
        {
            switch (v.getId())
            {
                case R.id.routes_search_end_clear:
                    endEdit.setText(null);
                    endEdit.requestFocus();

                    // With both fields now empty, the list goes back to the stored-route view.
                    if (0 == startEdit.getText().length()) {
                        prepopulateUI();
                    }
                    break;

                default:
                    startEdit.setText(null);
                    startEdit.requestFocus();

                    if (0 == endEdit.getText().length()) {
                        prepopulateUI();
                    }
                    break;
            }
        }
    };

    /**
     * Handles the keyboard search key for both fields. Both texts are read before the list is
     * cleared. Focus goes to an empty field, and the destination is checked first. A search starts
     * only when both fields hold text. Returning true marks every editor action as consumed,
     * including ones that are not search.
     */
    private TextView.OnEditorActionListener onSearchClick = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction (final TextView v, final int actionId, final KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                final String from = startEdit.getText().toString();
                final String to = endEdit.getText().toString();
                clear(true);
                if (TextUtils.isEmpty(to)) {
                    endEdit.requestFocus();
                } else if (TextUtils.isEmpty(from)) {
                    startEdit.requestFocus();
                } else {
                    searchRoutes();
                    QvikUtils.hideKeyboard(endEdit);
                }
            }
            return true;
        }

    };

    /**
     * Swaps the two field texts. Each setText fires that field's CitySearchListener, so a swapped
     * value of three or more characters that was typed rather than picked also schedules a city
     * query. A route search follows only when both values are non-empty.
     */
    private View.OnClickListener onSwapClick = new View.OnClickListener() {
        @Override
        public void onClick (final View v) {
            final String from = startEdit.getText().toString();
            final String to = endEdit.getText().toString();
            startEdit.setText(to);
            endEdit.setText(from);
            if (!TextUtils.isEmpty(to) && !TextUtils.isEmpty(from)) {
                searchRoutes();
            }
        }
    };

    /**
     * searchLayout must contain every view id looked up here, or the listener calls fail on a
     * missing view. Both clear buttons start hidden, and the listeners show them once text
     * appears.
     */
    public RoutesAdapter (final Context context,
                          final View searchLayout,
                          final SwipeRefreshLayout swipeLayout,
                          final UserData userData)
    {
        super(context);
        db = BaseDatabase.getInstance();
        api = ApiService.getInstance();
        eb = EventBus.getInstance();
        this.userData = userData;
        startClear = searchLayout.findViewById(R.id.routes_search_start_clear);
        startClear.setOnClickListener(onRouteClearClick);
        startClear.setVisibility(View.GONE);
        endClear = searchLayout.findViewById(R.id.routes_search_end_clear);
        endClear.setOnClickListener(onRouteClearClick);
        endClear.setVisibility(View.GONE);
        swapButton = (ImageButton) searchLayout.findViewById(R.id.routes_search_swap);
        swapButton.setOnClickListener(onSwapClick);
        this.swipeLayout = swipeLayout;
        startEdit = (EditText) searchLayout.findViewById(R.id.routes_search_start);
        startEdit.setOnEditorActionListener(onSearchClick);
        startEdit.addTextChangedListener(new CitySearchListener(startClear));
        endEdit = (EditText) searchLayout.findViewById(R.id.routes_search_end);
        endEdit.setOnEditorActionListener(onSearchClick);
        endEdit.addTextChangedListener(new CitySearchListener(endClear));
        searchOngoing = false;
        // Runs last because it needs db, api and eb, which are assigned at the top.
        prepopulateUI();
    }

    /**
     * Prepopulate the UI from previously stored routes
     */
    private void prepopulateUI () {

        // Stored routes are read with no origin or destination filter. If any exist, they are
        // passed to fetchRoutes. Otherwise ROUTE_FETCH_OMITTED is dispatched, so subscribers learn
        // that no route fetch was started.
        final JSONArray array = db.getSearchRoutes(null, null);
        if (array != null && array.length() > 0) {
            api.fetchRoutes(array);
        } else {
            final Message msg = Message.obtain();
            // The event id is the enum ordinal, so receivers compare against BaseEvent ordinals,
            // and reordering that enum changes the number sent.
            msg.what = BaseEvent.ROUTE_FETCH_OMITTED.ordinal();
            eb.dispatchEvent(msg);
        }
    }

    @Override
    protected void bindSearchResult (final int position, final View view, final JSONObject result)
    {
        // optString returns an empty string when a prediction has no description, so the row then
        // shows blank text.
        final String desc = searchResults.get(position).optString("description");
        ((ResultViewHolder) view.getTag()).text.setText(desc);
    }

    @Override
    protected void bindAction (final int position, final View view, final SearchListAction action)
    {
        // Rows are recycled, so every visibility is set on each bind rather than relying on the
        // inflated defaults.
        final ActionViewHolder vh = (ActionViewHolder) view.getTag();
        vh.action = action;
        // The title is only rewritten when both cities are known. The BOTH row has null cities but
        // also a null nextRide, so its title is hidden below.
        if (action.origin != null && action.destination != null) {
            vh.title.setText(action.origin + " - " + action.destination);
        }
        // Ride details appear only for rows with a real time. "0" counts as no time, like null or
        // empty. The value is a decimal string of epoch milliseconds from showRouteResults, parsed
        // back with Long.parseLong.
        if (!TextUtils.isEmpty(action.nextRide) && !action.nextRide.equals("0")) {
            vh.title.setVisibility(View.VISIBLE);
            vh.description.setVisibility(View.GONE);
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.parseLong(action.nextRide));
            vh.time.setVisibility(View.VISIBLE);
            vh.person.setVisibility(View.VISIBLE);
            // Offers show date and time. Requests show the date with year followed by the
            // time-of-day label. When the row's creator is the current user, the "you" wording
            // replaces the name.
            if (vh.action.actionType == ActionType.TRANSPORT) {
                vh.time.setText(BaseValues.DATE_AND_TIME_FORMAT.format(cal.getTime()));
                if (vh.action.userId.equals(userData.getUserID())) {
                    vh.person.setText(context.getString(R.string.route_offers_you));
                } else {
                    vh.person.setText(action.userName + " " + context.getString(R.string.route_offers));
                }
            } else {
                vh.time.setText(BaseValues.DATE_WITH_YEAR_FORMAT.format(cal.getTime()) + " " + vh.action.requestTimeOfDay);
                if (vh.action.userId.equals(userData.getUserID())) {
                    vh.person.setText(context.getString(R.string.route_asks_you));
                } else {
                    vh.person.setText(action.userName + " " + context.getString(R.string.route_asks));
                }
            }
        } else {
            vh.title.setVisibility(View.GONE);
            vh.description.setVisibility(View.GONE);
            vh.time.setVisibility(View.GONE);
            vh.person.setVisibility(View.GONE);
        }
        // Both buttons are reset to visible before one is hidden. TRANSPORT rows keep only ask,
        // TRANSPORT_REQUEST rows keep only offer, and BOTH rows keep both.
        vh.askRide.setVisibility(View.VISIBLE);
        vh.offerRide.setVisibility(View.VISIBLE);

        if (vh.action.actionType == ActionType.TRANSPORT) {
            vh.offerRide.setVisibility(View.GONE);
        } else if (vh.action.actionType == ActionType.TRANSPORT_REQUEST) {
            vh.askRide.setVisibility(View.GONE);
        }
        // Reset first for recycled views, then hidden on the user's own offers and requests. BOTH
        // rows have a null userId, so their buttons stay visible.
        vh.buttonContainer.setVisibility(View.VISIBLE);
        if (vh.action.userId != null && vh.action.userId.equals(userData.getUserID())) {
            vh.buttonContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindNormal (final int position, final View view, final JSONObject item)
    {
        if (item != null) {
            final ViewHolder vh = (ViewHolder) view.getTag();
            // TODO set real values
            vh.name.setText("TODO - TODO");
        }
    }

    /**
     * Each row type inflates its own layout and keeps its holder in the view tag. The matching
     * bind method casts the tag back, so the holder class must match the type that getItemViewType
     * gives that position.
     */
    @Override
    protected View newSearchView (final LayoutInflater inflater, final int position, final ViewGroup parent)
    {
        final View v = inflater.inflate(R.layout.result_row, parent, false);
        v.setTag(new ResultViewHolder(v));
        return v;
    }

    @Override
    protected View newActionView (final LayoutInflater inflater, final int position, final ViewGroup parent)
    {
        final View v = inflater.inflate(R.layout.route_create_action, parent, false);
        v.setTag(new ActionViewHolder(v));
        return v;
    }

    @Override
    protected View newNormalView (final LayoutInflater inflater, final int position, final ViewGroup parent)
    {
        final View v = inflater.inflate(R.layout.route_row, parent, false);
        v.setTag(new ViewHolder(v));
        return v;
    }

    @Override
    protected void onSearchResultClick (final int position, final JSONObject item)
    {
        // Picks the term with the smallest offset as the city name. For example, terms [{offset 0,
        // "Helsinki"}, {offset 10, "Finland"}] give "Helsinki". Because the test is <=, a tie goes
        // to the later term.
        final JSONArray terms = item.optJSONArray("terms");
        String minOffsetValue = null;
        int minOffset = Integer.MAX_VALUE;
        for (int i = 0; i < terms.length(); i++) {
            final JSONObject term = terms.optJSONObject(i);
            final int offset = term.optInt("offset");
            final String value = term.optString("value");
            if (offset <= minOffset) {
                minOffsetValue = value;
                minOffset = offset;
            }
        }
        // Added before any setText so the resulting afterTextChanged sees a picked value and skips
        // a new query. If terms is empty, null is added, and the empty check below skips the
        // fields.
        selectedResults.add(minOffsetValue);
        if (!TextUtils.isEmpty(minOffsetValue)) {
            // The focused field receives the pick. If the other field is still empty, focus moves
            // there for the next entry. Otherwise the keyboard is hidden, the cursor goes to the
            // end of the new text and the route search starts.
            if (endEdit.hasFocus()) {
                endEdit.setText(minOffsetValue);
                if (TextUtils.isEmpty(startEdit.getText())) {
                    startEdit.requestFocus();
                } else {
                    QvikUtils.hideKeyboard(endEdit);
                    endEdit.setSelection(minOffsetValue.length());
                    searchRoutes();
                }
            } else {
                startEdit.setText(minOffsetValue);
                if (TextUtils.isEmpty(endEdit.getText())) {
                    endEdit.requestFocus();
                } else {
                    QvikUtils.hideKeyboard(startEdit);
                    startEdit.setSelection(minOffsetValue.length());
                    searchRoutes();
                }
            }
        }
        // Refreshes the list after the listener and any search have changed the rows.
        notifyDataSetChanged();
    }

    @Override
    protected void onActionClick (final int position, final SearchListAction action)
    {
        // Opens the route's drivers, or its passengers for a ride request row.
        final Intent intent = new Intent(context, RouteActivity.class);
        // Rows without cities, such as the BOTH row, fall back to the current field text.
        intent.putExtra("intent_start_string", action.origin != null ? action.origin : getOriginCity());
        intent.putExtra("intent_end_string", action.destination != null ? action.destination : getDestinationCity());
        intent.putExtra("intent_time", action.nextRide);
        // Only request rows ask RouteActivity to show passengers.
        intent.putExtra("intent_show_passengers", action.actionType == ActionType.TRANSPORT_REQUEST);
        // The new-task flag lets startActivity work when context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Reads the live field text, not the copy taken in searchRoutes.
     */
    public String getOriginCity () {
        return startEdit.getText().toString();
    }

    public String getDestinationCity () {
        return endEdit.getText().toString();
    }

    @Override
    protected void onNormalItemClick (final int position, final JSONObject item) {
        // noop
    }

    /**
     * Debounces autocomplete. Each call cancels the pending query and, for three or more
     * characters, schedules a new one after SEARCH_DELAY. For example, typing "Hel" and then
     * "Hels" quickly schedules, cancels and reschedules, so only "Hels" is sent.
     */
    private void searchCities () {
        swipeLayout.setRefreshing(false);
        if (selectedResults.contains(citySearchQuery)) {
            clearSearchResults();
        } else {
            handler.removeCallbacks(citySearch);
            // TextUtils.isEmpty also covers a null query. Queries shorter than three characters
            // send nothing and empty the results.
            if (TextUtils.isEmpty(citySearchQuery) || citySearchQuery.length() < 3) {
                clearSearchResults();
            } else {
                clear(true);
                // The spinner stays on until a reply reaches handleCityQuerySuccess or
                // handleCityQueryError, or until the next text change calls searchCities again.
                swipeLayout.setRefreshing(true);
                handler.postDelayed(citySearch, BaseValues.SEARCH_DELAY);
            }
        }
    }

    /**
     * Delayed city query
     */
    private Runnable citySearch = new Runnable() {
        @Override
        public void run () {
            // Location is optional. With no last known fix, an empty string is sent. Otherwise
            // latitude and longitude are formatted through the places_location string resource.
            final Location loc = QvikLocationService.getInstance().getLastKnownLocation();
            String location = "";
            if (loc != null) {
                location = context.getString(R.string.places_location,
                                             loc.getLatitude(),
                                             loc.getLongitude());
            }
            String query = "";
            // Java platforms must support UTF-8, so the catch only satisfies the checked
            // exception. If it ran, the query would stay empty.
            try {
                query = URLEncoder.encode(citySearchQuery, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                Log.w(TAG, "error encoding city query", e);
            }
            api.queryCity(query, location);
        }
    };

    public void searchRoutes () {
        // searchOngoing blocks a second fetch until this one ends: showRouteResults clears it, and
        // RoutesFragment clears it when the fetch fails.
        if (!searchOngoing) {
            searchOngoing = true;
            searchOriginCity = startEdit.getText().toString();
            searchDestinationCity = endEdit.getText().toString();
            // The route is stored with NORMAL weight before the network call, so the search is
            // recorded locally whatever the fetch result.
            db.storeRoute(searchOriginCity, searchDestinationCity, null, BaseValues.QueryWeight.NORMAL, null);
            api.fetchRoute(searchOriginCity, searchDestinationCity);
        }
    }

    public void handleCityQueryError () {
        // Only stops the spinner, so rows already shown stay on the list.
        swipeLayout.setRefreshing(false);
    }

    /**
     * Handle autocomplete results from the server
     */
    public void handleCityQuerySuccess (final JSONObject json) {
        swipeLayout.setRefreshing(false);
        // Any status other than "ok" clears the shown results.
        if (json.optString("status").equalsIgnoreCase("ok")) {
            final JSONArray predictions = json.optJSONArray("predictions");
            // Posted to the main looper so list data and notifyDataSetChanged change on the UI
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run () {
                    addSearchResults(predictions);
                }
            });
        } else {
            clearSearchResults();
        }
    }

    /**
     * Add predictions displayed on the actual list.
     */
    public void addSearchResults (final JSONArray predictions)
    {
        clear(false);
        // Predictions are added in server order, and the list is refreshed once after the loop
        // rather than once per item.
        for (int i = 0; i < predictions.length(); i++) {
            final JSONObject prediction = predictions.optJSONObject(i);
            addSearchResult(prediction);
        }
        notifyDataSetChanged();
    }

    /**
     * Display a possible route and future ride offers on those routes
     */
    public void showRouteResults (final String origin, final String destination) {
        // Builds the action rows: a BOTH row for the searched pair, then ride offers for each
        // matching stored route, then ride requests. Offers and requests are limited to a window
        // from now to one year ahead.
        clear(false);
        if (origin != null && destination != null) {
            // All-null fields make bindAction hide the details and show both buttons. Its click
            // handlers then take the cities from the fields.
            final SearchListAction action = new SearchListAction(null,
                                                                 null,
                                                                 null,
                                                                 ActionType.BOTH,
                                                                 null,
                                                                 null,
                                                                 null,
                                                                 null,
                                                                 null);
            addAction(action);
        }
        final Calendar end = Calendar.getInstance();
        // Calendar moves the same instant forward one year, which sets the end of the search
        // window.
        end.set(Calendar.YEAR, end.get(Calendar.YEAR) + 1);
        final JSONArray searchRoutes = db.getSearchRoutes(origin, destination);
        for (int i = 0; i < searchRoutes.length(); i++) {
            // opt returns Object, so each stored route must be a JSONObject. optString yields ""
            // for a missing origin or destination.
            final JSONObject object = (JSONObject) searchRoutes.opt(i);
            final String orig = object.optString("origin");
            final String dest = object.optString("destination");
            QvikCursor<TransportTable> c = db.getTransportsForTime(orig,
                                                                   dest,
                                                                   Calendar.getInstance(),
                                                                   end,
                                                                   null);
            if (c.getCount() > 0) {
                // Rewinding to -1 makes the first moveToNext land on the first row.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    // The long date is carried as a string, and bindAction parses it back with
                    // Long.parseLong.
                    final String date = String.valueOf(c.getLong(TransportTable.DATE));
                    final JSONObject creator = c.getJSONObject(TransportTable.CREATOR);
                    final String name = creator.optString("firstName") + " " + creator.optString("lastName");
                    final String transportId = c.getString(TransportTable.ID);
                    // A creator without "_id" gives an empty string, which never matches a real
                    // user id in bindAction's own-row checks.
                    final String userId = creator.optString("_id");
                    final SearchListAction act = new SearchListAction(orig,
                                                                      dest,
                                                                      date,
                                                                      ActionType.TRANSPORT,
                                                                      null,
                                                                      name,
                                                                      transportId,
                                                                      null,
                                                                      userId);
                    addAction(act);
                }
            }
            // Each cursor is closed after its rows are read, once per stored route.
            c.close();
            // Requests are loaded only when both search cities are given.
            if (origin != null && destination != null) {
                final QvikCursor<TransportRequestTable> ct =
                        db.getTransportRequestsForTime(origin, destination, Calendar.getInstance(), end);
                if (ct.getCount() > 0) {
                    ct.moveToPosition(-1);
                    while (ct.moveToNext()) {
                        final String date = String.valueOf(ct.getLong(TransportRequestTable.DATE));
                        final JSONArray requestTime = ct.getJSONArray(TransportRequestTable.TIME);
                        // The request's time array becomes a label that bindAction appends after
                        // the date.
                        final String timeOfDay = StaticUtils.getTimeOfDay(context, requestTime);
                        final JSONObject creator = ct.getJSONObject(TransportRequestTable.CREATOR);
                        final String name = creator.optString("firstName") + " " + creator.optString("lastName");
                        final String userId = creator.optString("_id");
                        final String transportRequestId = ct.getString(TransportRequestTable.ID);
                        final SearchListAction requestAction = new SearchListAction(orig,
                                                                                    dest,
                                                                                    date,
                                                                                    ActionType.TRANSPORT_REQUEST,
                                                                                    timeOfDay,
                                                                                    name,
                                                                                    null,
                                                                                    transportRequestId,
                                                                                    userId);
                        addAction(requestAction);
                    }
                }
                ct.close();
            }
        }
        // Clearing the flag here lets searchRoutes accept the next search. The list is refreshed
        // once at the end.
        searchOngoing = false;
        notifyDataSetChanged();
    }

    /**
     * A route, ride offer or ride request shown as an action row on the list.
     */
    public static class SearchListAction {

        /**
         * BOTH marks the row for the searched pair itself, which shows both ask and offer buttons.
         */
        public enum ActionType { TRANSPORT, TRANSPORT_REQUEST, BOTH };

        /**
         * Fields are package-private and final, and the adapter and its holders read them
         * directly.
         */
        final ActionType actionType;
        final String destination;
        final String nextRide;
        final String origin;
        final String requestTimeOfDay;
        final String userName;
        /**
         * Set only on ride-offer rows. onAskRideClick sends a seat request when it is present
         * instead of opening the ask form.
         */
        final String transportId;
        /**
         * Set only on request rows, and passed to the offer form so the offer answers that
         * request.
         */
        final String transportRequestId;
        final String userId;

        public SearchListAction (final String origin,
                                 final String destination,
                                 final String nextRide,
                                 final ActionType actionType,
                                 final String requestTimeOfDay,
                                 final String userName,
                                 final String transportId,
                                 final String transportRequestId,
                                 final String userId)
        {
            // An empty nextRide is stored as null, so the listeners' null checks treat it the same
            // as a missing time.
            if (nextRide == null || nextRide.equals("")) {
                this.nextRide = null;
            } else {
                this.nextRide = nextRide;
            }
            this.origin = origin;
            this.destination = destination;
            this.actionType = actionType;
            this.requestTimeOfDay = requestTimeOfDay;
            this.userName = userName;
            this.transportId = transportId;
            this.transportRequestId = transportRequestId;
            this.userId = userId;
        }
    }

    @Override
    public int getViewTypeCount () {
        // getItemViewType returns a ListType ordinal, so this count keeps every returned type
        // within 0 to count - 1, as the list view requires.
        return ListType.values().length;
    }

    @Override
    public int getItemViewType (final int position)
    {
        ListType type = null;
        // Rows are typed by position: indices below searchResults.size() are search results, the
        // next actions.size() are actions, the rest normal.
        if (position < searchResults.size()) {
            type = ListType.SEARCH_RESULT;
        } else if (position < searchResults.size() + actions.size()) {
            type = ListType.ACTION;
        } else {
            type = ListType.NORMAL;
        }
        // Example: with 2 search results and 3 actions, positions 0 and 1 give SEARCH_RESULT,
        // positions 2 to 4 give ACTION, and position 5 onward gives NORMAL.
        return type.ordinal();
    }

    /**
     * A simple holder for our data.
     */
    private class ActionViewHolder {

        private Button askRide;

        /**
         * Replaced on every bindAction, so the listeners created once per view act on whichever
         * action the recycled row shows now.
         */
        private SearchListAction action;

        private TextView description;

        private LinearLayout buttonContainer;

        /**
         * Origin - Destination
         */
        private TextView title;

        /**
         * Time of the next ride
         */
        private TextView time;
        /**
         * Offers/asks ride, you offers/asks ride
         */
        private TextView person;
        private TextView mapText;
        private Button offerRide;

        /**
         * Field initializers run before the constructor body, so both listener fields are already
         * set when they are attached here.
         */
        public ActionViewHolder (final View v) {
            mapText = (TextView) v.findViewById(R.id.create_action_map_text);
            description = (TextView) v.findViewById(R.id.create_route_description);
            title = (TextView) v.findViewById(R.id.create_route_title);
            time = (TextView) v.findViewById(R.id.create_route_next_transport);
            askRide = (Button) v.findViewById(R.id.create_route_ask_ride);
            askRide.setOnClickListener(onAskRideClick);
            offerRide = (Button) v.findViewById(R.id.create_route_offer_ride);
            offerRide.setOnClickListener(onOfferRideClick);
            person = (TextView) v.findViewById(R.id.route_person);
            buttonContainer = (LinearLayout) v.findViewById(R.id.route_button_container);
        }

        /**
         * Opens AskOrOfferActivity in offer mode. The cities come from the row or from the search
         * fields. The time is added only when known, and a request id is added when replying to a
         * ride request.
         */
        private View.OnClickListener onOfferRideClick = new View.OnClickListener() {
            public void onClick (final View v) {
                final Context ctx = v.getContext();
                final Intent intent = new Intent(ctx, AskOrOfferActivity.class);
                if (action.origin != null && action.destination != null) {
                    intent.putExtra("intent_start_string", action.origin);
                    intent.putExtra("intent_end_string", action.destination);
                } else {
                    intent.putExtra("intent_start_string", startEdit.getText().toString());
                    intent.putExtra("intent_end_string", endEdit.getText().toString());
                }
                if (action.nextRide != null) {
                    intent.putExtra("intent_time", action.nextRide);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("intent_ask_ride", false);
                if (action.transportRequestId != null) {
                    intent.putExtra("intent_transport_request_id", action.transportRequestId);
                }
                ctx.startActivity(intent);
            }
        };

        private View.OnClickListener onAskRideClick = new View.OnClickListener() {
            public void onClick (final View v) {
                // Rows without a transport, such as the BOTH row, open the ask form. A ride-offer
                // row instead sends a seat request for that transport straight through the API.
                if (action.transportId == null) {
                    final Context ctx = v.getContext();
                    final Intent intent = new Intent(ctx, AskOrOfferActivity.class);
                    if (action.origin != null && action.destination != null) {
                        intent.putExtra("intent_start_string", action.origin);
                        intent.putExtra("intent_end_string", action.destination);
                    } else {
                        intent.putExtra("intent_start_string", startEdit.getText().toString());
                        intent.putExtra("intent_end_string", endEdit.getText().toString());
                    }
                    intent.putExtra("intent_time", action.nextRide);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("intent_ask_ride", true);
                    ctx.startActivity(intent);
                } else {
                    api.requestTransport(action.transportId);
                }
            }
        };
    }

    /**
     * Toggles the clear button of a search field and starts a city search on text changes.
     */
    private class CitySearchListener implements TextWatcher {

        /**
         * One listener per field, each holding that field's own clear button.
         */
        private View clearButton;

        public CitySearchListener(final View clearButton) {
            this.clearButton = clearButton;
        }
        @Override
        public void onTextChanged (final CharSequence s, final int start, final int before, final int count)
        {
        }

        @Override
        public void beforeTextChanged (final CharSequence s, final int start, final int count, final int after)
        {
        }

        @Override
        public void afterTextChanged (final Editable s) {
            // The clear button shows only while the field holds text.
            if(s.length() <= 0){
                clearButton.setVisibility(View.GONE);
            }else{
                clearButton.setVisibility(View.VISIBLE);
            }
            // Both fields write the same query, so only the text of the field edited last is
            // searched.
            citySearchQuery = s.toString();
            searchCities();
        }
    }

    /**
     * A simple holder for our data.
     */
    private class ResultViewHolder
    {
        final TextView text;

        public ResultViewHolder(final View v)
        {
            text = (TextView) v.findViewById(R.id.result_row_text);
        }
    }

    /**
     * A simple holder for our data.
     */
    private class ViewHolder
    {
        ImageView image;

        TextView type;

        TextView name;

        public ViewHolder(final View v)
        {
            image = (ImageView) v.findViewById(R.id.group_row_image);
            type = (TextView) v.findViewById(R.id.group_row_type);
            name = (TextView) v.findViewById(R.id.group_row_name);
        }
    }
}
