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
 * mLayout==0 with icon:
 * - icon stretched to full width, empty string as text
 *
 * mLayout==1 or missing icon:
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
                if ((item.getIconId() == 0) || (item.getLayout() == 1)) {
                    icons.setImageResource(R.drawable.no_icon_h1);
                } else {
                    icons.setImageResource(item.getIconId());
                }
                // Only ICON_ONLY items that have an icon are stretched to the full row width; -2
                // and -1 are the wrap_content and fill_parent sizes.
                if ((item.getIconId() == 0) || (item.getLayout() != 0)) {
                    icons.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // wrap_content
                    ViewGroup.LayoutParams lp = icons.getLayoutParams();
                    lp.width = -2;
                    icons.setLayoutParams(lp);
                } else {
                    icons.setScaleType(ImageView.ScaleType.FIT_XY);
                    ViewGroup.LayoutParams lp = icons.getLayoutParams();
                    // fill_parent
                    lp.width = -1;
                    icons.setLayoutParams(lp);
                }
            }
            TextView text = (TextView) list.findViewById(R.id.item_text);
            if (text != null) {
                // ICON_ONLY items report null text, and those rows are shown with an empty label.
                if ((item.getText() == null)
                        || (item.getLayout() == 0)) {
                    text.setText("");
                } else {
                    text.setText(item.getText());
                }
            }
        }

        return (list);
    }
}
