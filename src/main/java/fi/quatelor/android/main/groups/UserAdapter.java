/*
 * Displays user JSON objects as member_row rows. Each row shows the first and last name and an
 * image fetched by the user's id, and the address field is hidden. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package fi.quatelor.android.main.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.selmerex.android.service.image.ImageService;
import fi.quatelor.android.dev.R;
import fi.quatelor.android.service.web.ApiService;

import org.json.JSONObject;

public class UserAdapter extends ArrayAdapter<JSONObject> {
    
    /**
     * Used to format the user image URL resource string.
     */
    private Context context;
    
    public UserAdapter(Context context) {
        super(context, R.layout.member_row);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated and tagged only when no recycled view is supplied; reused views keep
        // their ViewHolder.
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.member_row, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        JSONObject user = getItem(position);

        String firstName = user.optString("firstName");
        String lastName = user.optString("lastName");

        // optString yields an empty string for missing keys, so a user with only firstName "Ann"
        // shows as "Ann " with a trailing space.
        holder.name.setText(firstName + ' ' + lastName);
        holder.address.setVisibility(View.GONE);

        // load the user image
        String creatorId = user.optString("_id");
        // The api_user_image string is formatted with the user's _id and made public by
        // ApiService. ImageService then loads it into the row with the default scale and
        // R.drawable.ic_riding.
        String url = ApiService.getInstance().makeUrlPublic(context.getString(R.string.api_user_image, creatorId));
        ImageService.getInstance().setImage(url, holder.image, ImageService.DEFAULT_SCALE, R.drawable.ic_riding, null, null);
        
        return convertView;
    }

    private class ViewHolder {
        ImageView image;
        TextView name;
        TextView address;

        public ViewHolder(View v) {
            image = (ImageView) v.findViewById(R.id.member_row_image);
            name = (TextView) v.findViewById(R.id.member_row_name);
            address = (TextView) v.findViewById(R.id.member_row_address);
        }
    }
}
