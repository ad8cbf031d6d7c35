/*
 * Lets the user list city guide places either by choosing a category or by typing a search word.
 * The shared CityGuideService singleton holds the categories and the latest results. This fragment
 * asks it to load or search and reacts to its events. A service tree success fills the category
 * spinner once, and a units fetch or search success copies cityGuide.places into the list.
 * Choosing any spinner entry except the placeholder at position 0 fetches that category's places.
 * The keyboard search action sends the URL-encoded text, and a fetch failure shows a toast.
 */
package fi.quatelor.android.main.cityguide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.selmerex.android.util.QvikUtils;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.fragment.BaseFragment;
import fi.quatelor.android.service.web.CityGuideService;
import fi.quatelor.android.util.BaseEvent;
import fi.quatelor.android.util.BaseValues.CityGuideJson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * City guide page: a category chooser and a search field, both listing the matching places of the
 * city guide service.
 */
public class CityGuideFragment extends BaseFragment {

	private final String TAG = "CityGuideFragment";

	/**
	 * Being shared, the service keeps categories and places across fragment instances.
	 */
	private final CityGuideService cityGuide = CityGuideService.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.city_guide_fragment, container, false);
		layout.setTag(new ViewHolder(layout));
		cityGuide.loadServicesIfNeeded();
		// Loaded by an earlier page instance: no fetch, so no success event either
		if (cityGuide.serviceCategories.size() > 0) {
			showCategories();
		}
		return layout;
	}

	/**
	 * Fills the category chooser once, with the service's placeholder first unless the list already
	 * starts with one.
	 */
	private void showCategories() {
		Activity act = getActivity();
		// The event can arrive before the view exists or after the fragment is detached, so
		// nothing is done then.
		if (layout == null || act == null) {
			return;
		}
		ViewHolder holder = (ViewHolder)layout.getTag();
		// A non-null list means the spinner is already filled, so a later success event does not
		// rebuild it and reset the selection.
		if (holder.categories != null) {
			return;
		}
		holder.categories = cityGuide.serviceCategories;
		// If the first entry has an ID it is a real category. The list with the empty selection is
		// then used, so that position 0 is the placeholder that onItemSelected skips.
		if (holder.categories.size() == 0 || holder.categories.get(0).has(CityGuideJson.ID)) {
			holder.categories = cityGuide.serviceCategoriesWithEmptySelection();
		}
		List<String> names = new ArrayList<String>();
		for (JSONObject category : holder.categories) {
			// A category without a name shows as an empty row.
			names.add(category.optString(CityGuideJson.NAME_FI));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.categorySpinner.setAdapter(adapter);
	}

	@Override
	protected void updateContent() {
		// places stays null until the first results, and then the list keeps its rows.
		if (layout != null && cityGuide.places != null) {
			ViewHolder holder = (ViewHolder)layout.getTag();
			// Clearing first makes the list show only the latest fetch or search.
			holder.adapter.clear();
			for (int i = 0; i < cityGuide.places.length(); i++) {
				JSONObject place = cityGuide.places.optJSONObject(i);
				// Entries that are not JSON objects are skipped.
				if (place != null) {
					holder.adapter.add(place);
				}
			}
			holder.adapter.notifyDataSetChanged();
		}
	}

	private void search(String keyword) {
		// A null or empty keyword sends no search.
		if (TextUtils.isEmpty(keyword)) {
			return;
		}
		try {
			cityGuide.searchPlaces(URLEncoder.encode(keyword, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "error encoding city guide search", e);
		}
	}

	private void showError() {
		Activity act = getActivity();
		if (act != null) {
			Toast.makeText(act.getApplicationContext(), R.string.cityguide_error, Toast.LENGTH_SHORT).show();
		}
	}

	private class ViewHolder {
		private Spinner categorySpinner;
		private EditText searchEdit;
		private ListView list;
		private PlacesAdapter adapter;
		// categories shown in the chooser, the placeholder at index 0
		private List<JSONObject> categories;

		public ViewHolder(View v) {
			categorySpinner = (Spinner)v.findViewById(R.id.city_guide_category_spinner);
			searchEdit = (EditText)v.findViewById(R.id.city_guide_search_edit);
			list = (ListView)v.findViewById(R.id.city_guide_listview);
			adapter = new PlacesAdapter(v.getContext());
			list.setAdapter(adapter);

			categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 is the "select one" placeholder, which has no id
					if (position > 0) {
						// categories is set by showCategories in the same call that gives the
						// spinner an adapter, so it is filled before any selection event.
						cityGuide.getPlaces(categories.get(position).optInt(CityGuideJson.ID));
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Other editor actions return false and keep their default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						QvikUtils.hideKeyboard(searchEdit);
						search(searchEdit.getText().toString());
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Place rows with the Finnish name and description.
	 */
	private static class PlacesAdapter extends ArrayAdapter<JSONObject> {

		public PlacesAdapter(Context context) {
			super(context, R.layout.city_guide_row, new ArrayList<JSONObject>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given and inflates a new row only when none is
			// given.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.city_guide_row, parent, false);
			}
			// Missing name or description fields show as empty text.
			JSONObject place = getItem(position);
			((TextView)convertView.findViewById(R.id.city_guide_row_name)).setText(place.optString(CityGuideJson.NAME_FI));
			((TextView)convertView.findViewById(R.id.city_guide_row_description)).setText(place.optString(CityGuideJson.DESC_FI));
			return convertView;
		}
	}

	@Override
	protected void handleEvent(BaseEvent event, Message msg) {
		switch (event) {
		case CITY_GUIDE_SERVICETREE_FETCH_SUCCESS:
			showCategories();
			break;
		case CITY_GUIDE_UNITS_FETCH_SUCCESS:
		case CITY_GUIDE_UNITS_SEARCH_SUCCESS:
			updateContent();
			break;
		case CITY_GUIDE_SERVICETREE_FETCH_FAILED:
		case CITY_GUIDE_UNITS_FETCH_FAILED:
			showError();
			break;
		default:
			break;
		}

		super.handleEvent(event, msg);
	}
}
