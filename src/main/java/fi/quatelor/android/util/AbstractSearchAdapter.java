/*
 * Presents three typed lists as one flat list, with search results first, then actions, then
 * normal items; subclasses supply view creation, binding and click handling for each kind.
 * getItemViewType maps a position to its kind from the list sizes, and getItem subtracts the sizes
 * of earlier sections to index into the right list. getView, newView, bindView and onItemClick all
 * dispatch on that kind. The add methods do not notify, so callers call notifyDataSetChanged after
 * adding. That call also records a time, and rows bound within 400 ms afterwards get an entry
 * animation.
 */
package fi.quatelor.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import fi.quatelor.android.dev.R;

import java.util.ArrayList;
import java.util.List;

/**
 * S, A and N are the element types of the search, action and normal sections.
 */
abstract public class AbstractSearchAdapter<S, A, N> extends BaseAdapter implements
        AdapterView.OnItemClickListener {

    /**
     * The ordinals serve as the view type ids returned by getItemViewType, so they must stay
     * within 0 to getViewTypeCount minus one; reordering the constants changes the ids.
     */
    public enum ListType {
        SEARCH_RESULT, ACTION, NORMAL;
    }

    private final String TAG = AbstractSearchAdapter.class.getSimpleName();

    protected final List<S> searchResults = new ArrayList<S>();
    protected final List<A> actions = new ArrayList<A>();
    protected final List<N> normalResults = new ArrayList<N>();

    protected final Context context;
    /**
     * Time in milliseconds of the last notifyDataSetChanged; at 0 the animation window is already
     * past, so rows bound before any notify are not animated.
     */
    protected long datasetChangeTime = 0;

    public AbstractSearchAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        this.datasetChangeTime = System.currentTimeMillis();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled view is reused as is, which relies on the ListView passing back a view of the
        // same type id as this position.
        if (v == null) {
            v = newView(position, parent);
        }

        bindView(position, v, parent);
        return v;
    }

    private void bindView(int position, View v, ViewGroup parent) {
        switch (ListType.values()[getItemViewType(position)]) {
            case SEARCH_RESULT:
                S item = getSearchResult(position);
                bindSearchResult(position, v, item);
                break;
            case ACTION:
                A action = getAction(position);
                bindAction(position, v, action);
                break;
            case NORMAL:
            default:
                N normal = getNormal(position);
                bindNormal(position, v, normal);
        }
        // Runs after binding, for every row bound inside the window, recycled or new.
        animateListItem(v, parent, position);
    }

    protected void animateListItem(View v, ViewGroup parent, int position) {
        // The cast requires parent to be an AbsListView.
        if (datasetChangeTime + 400 > System.currentTimeMillis()) {
            // Stagger the animation by the item's offset from the first visible position.
            final int firstVisiblePosition = ((AbsListView) parent).getFirstVisiblePosition();
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.list_animate_in);
            // Example: a row two below the first visible one starts after twice the per-row delay,
            // so rows cascade in from the top.
            anim.setStartOffset(BaseValues.LIST_ANIMATION_ROW_DIFFERENCE * (position - firstVisiblePosition));
            v.startAnimation(anim);
        }
    }

    private View newView(int position, ViewGroup parent) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (ListType.values()[getItemViewType(position)]) {
            case SEARCH_RESULT:
                v = newSearchView(inflater, position, parent);
                break;
            case ACTION:
                v = newActionView(inflater, position, parent);
                break;
            case NORMAL:
            default:
                v = newNormalView(inflater, position, parent);
        }
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The ListView counts its header views in pos; subtracting them gives an adapter index.
        // Example: with one header, tapping pos 1 gives 0, the first row.
        if (parent instanceof ListView) {
            pos -= ((ListView) parent).getHeaderViewsCount();
        }
        // A tapped header view is not one of this adapter's rows.
        if (pos < 0) {
            return;
        }

        switch (ListType.values()[getItemViewType(pos)]) {
            case SEARCH_RESULT:
                S item = getSearchResult(pos);
                onSearchResultClick(pos, item);
                break;
            case ACTION:
                A action = getAction(pos);
                onActionClick(pos, action);
                break;
            case NORMAL:
            default:
                N normal = getNormal(pos);
                onNormalItemClick(pos, normal);
        }
    }

    public void clearSearchResults() {
        // Notifies only when something was removed, so an empty clear does not reset the animation
        // window.
        if (!searchResults.isEmpty()) {
            searchResults.clear();
            notifyDataSetChanged();
        }
    }

    public void clearActions() {
        actions.clear();
        notifyDataSetChanged();
    }

    public void clearNormals() {
        normalResults.clear();
        notifyDataSetChanged();
    }

    /**
     * Passing false lets a caller refill the lists and notify once at the end.
     */
    public void clear(boolean notify) {
        searchResults.clear();
        actions.clear();
        normalResults.clear();

        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        return ListType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        ListType type;
        // Example with 2 search results, 3 actions and 4 normals: positions 0 to 1 are
        // SEARCH_RESULT, 2 to 4 ACTION and 5 to 8 NORMAL; positions past getCount also fall to
        // NORMAL.
        if (position < searchResults.size()) {
            type = ListType.SEARCH_RESULT;
        } else if (actions.size() > 0 && position < searchResults.size() + actions.size()) {
            type = ListType.ACTION;
        } else {
            type = ListType.NORMAL;
        }
        return type.ordinal();
    }

    public void addNormal(N normal) {
        this.normalResults.add(normal);
    }

    public void addSearchResult(S search) {
        searchResults.add(search);
    }

    public void addAction(A action) {
        actions.add(action);
    }

    @Override
    public int getCount() {
        return searchResults.size() + actions.size() + normalResults.size();
    }

    public N getNormal(int pos) {
        // Returns null when the position holds another kind; the cast is unchecked.
        return getItemViewType(pos) != ListType.NORMAL.ordinal() ? null : (N) getItem(pos);
    }

    public S getSearchResult(int pos) {
        return getItemViewType(pos) != ListType.SEARCH_RESULT.ordinal() ? null : (S) getItem(pos);
    }

    public A getAction(int pos) {
        return getItemViewType(pos) != ListType.ACTION.ordinal() ? null : (A) getItem(pos);
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        switch (ListType.values()[getItemViewType(position)]) {
            case SEARCH_RESULT:
                if (position < searchResults.size()) {
                    obj = searchResults.get(position);
                }
                break;
            case ACTION:
                // Same example: position 3 becomes 3 - 2 = 1, actions.get(1); position 6 in the
                // normal case becomes 6 - 2 - 3 = 1. Out-of-range indexes return null.
                position = position - searchResults.size();
                if (position >= 0 && position < actions.size()) {
                    obj = actions.get(position);
                }
                break;
            case NORMAL:
            default:
                position = position - searchResults.size() - actions.size();
                if (position >= 0 && position < normalResults.size()) {
                    obj = normalResults.get(position);
                }
        }
        return obj;
    }

    @Override
    public long getItemId(int pos) {
        // The id is the position itself, so it moves with the row when the lists change.
        return pos;
    }

    protected abstract View newSearchView(LayoutInflater inflater, int pos, ViewGroup parent);

    protected abstract View newActionView(LayoutInflater inflater, int pos, ViewGroup parent);

    protected abstract View newNormalView(LayoutInflater inflater, int pos, ViewGroup parent);

    protected abstract void bindSearchResult(int pos, View v, S searchResult);

    protected abstract void bindAction(int pos, View v, A action);

    protected abstract void bindNormal(int pos, View v, N normal);

    protected abstract void onSearchResultClick(int pos, S searchResult);

    protected abstract void onActionClick(int pos, A action);

    protected abstract void onNormalItemClick(int pos, N normal);
}
