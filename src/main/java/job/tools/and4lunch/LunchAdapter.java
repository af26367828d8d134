package job.tools.and4lunch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * ArrayAdapter for LunchItems
 *
 * ICON_ONLY with icon:
 * - icon stretched to full width, empty string as text
 *
 * TEXT_ONLY or missing icon:
 * - no_icon_h1 placeholder icon and the text
 *
 * else
 * - icon and text
 */
public class LunchAdapter extends ArrayAdapter<LunchItem> {
    private Context mContext;
    private List<LunchItem> mItems;

    /**
     * @param context      The current context.
     * @param textViewResourceId The resource ID for a layout file containing a TextView to use when
     *                           instantiating views.
     * @param objects      The objects to represent in the ListView.
     */
    public LunchAdapter(Context context, int textViewResourceId, List<LunchItem> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mItems = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every branch below must reset the icon, scale type, width
        // and text, or values from an earlier item would stay visible.
        View list = convertView;
        if (list == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            list = vi.inflate(R.layout.list_item, null);
        }

        LunchItem item = mItems.get(position);
        if (item != null) {
            ImageView icons = (ImageView) list.findViewById(R.id.item_icon);
            if (icons != null) {
                // getIconId() already returns 0 for TEXT_ONLY items, so such items always get the
                // placeholder.
                if ((item.getIconId() == 0) || (item.getLayout() == LunchItem.TEXT_ONLY)) {
                    icons.setImageResource(R.drawable.no_icon_h1);
                } else {
                    icons.setImageResource(item.getIconId());
                }
                // Only ICON_ONLY items that have an icon are stretched to the full row width.
                if ((item.getIconId() == 0) || (item.getLayout() != LunchItem.ICON_ONLY)) {
                    icons.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ViewGroup.LayoutParams lp = icons.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    icons.setLayoutParams(lp);
                } else {
                    icons.setScaleType(ImageView.ScaleType.FIT_XY);
                    ViewGroup.LayoutParams lp = icons.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    icons.setLayoutParams(lp);
                }
            }
            TextView text = (TextView) list.findViewById(R.id.item_text);
            if (text != null) {
                // ICON_ONLY items report null text, and those rows are shown with an empty label.
                if ((item.getText() == null)
                        || (item.getLayout() == LunchItem.ICON_ONLY)) {
                    text.setText("");
                } else {
                    text.setText(item.getText());
                }
            }
        }

        return (list);
    }
}
