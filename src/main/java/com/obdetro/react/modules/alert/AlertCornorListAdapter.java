/*
 * Supplies the rows of an alert's button list: each row shows a button's text, colored with the
 * destructive color when the button also appears in the destructive list, and gets a background
 * drawable picked by its place in the list. getView inflates the row layout only when no view is
 * recycled, stores a Holder in the view's tag and reuses it afterwards. The Holder's UpdateUI then
 * fills in the text and color for the current position.
 */
package com.obdetro.react.modules.alert;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.react.R;

import java.util.List;

public class AlertCornorListAdapter<T extends Button> extends BaseAdapter {
    private AlertView.Style style;
    private List<T> mDatas;
    /**
     * Buttons drawn in the destructive color; membership is tested with contains, so by equals,
     * and null means none.
     */
    private List<T> mDestructive;
    private Integer otherButtonsColor;
    private Integer destructiveButtonsColor;

    public AlertCornorListAdapter(AlertView.Style style, List<T> datas, List<T> mDestructive, Integer otherButtonsColor, Integer destructiveButtonsColor) {
        this.style = style;
        this.mDatas = datas;
        this.mDestructive = mDestructive;
        this.otherButtonsColor = otherButtonsColor;
        this.destructiveButtonsColor = destructiveButtonsColor;
    }

    public int getCount() {
        return mDatas.size();
    }

    public Object getItem(int position) {
        return mDatas.get(position);
    }

    /**
     * Row ids are just positions, so an id follows the slot rather than the button when the list
     * changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // The background is chosen only here, when a row is first inflated; a recycled view keeps
        // the background it got then, and only its text and color are refreshed.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_alertbutton, null);
            holder = creatHolder(convertView);
            convertView.setTag(holder);
            // With three buttons, position 0 gets top, 1 gets none and 2 gets bottom; a lone
            // button at 0 is also the last one and gets single.
            if (position == 0) {
                if (position == getCount() - 1) {
                    convertView.setBackgroundResource(R.drawable.bg_alertbutton_single);
                } else {
                    convertView.setBackgroundResource(R.drawable.bg_alertbutton_top);
                }
            } else {
                if (position == getCount() - 1) {
                    convertView.setBackgroundResource(R.drawable.bg_alertbutton_bottom);
                } else {
                    convertView.setBackgroundResource(R.drawable.bg_alertbutton_none);
                }
            }
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.UpdateUI(position);
        return convertView;
    }

    public Holder creatHolder(View convertView) {
        return new Holder(convertView);
    }

    class Holder {
        private TextView tvAlert;
        private View divide;

        public Holder(View convertView) {
            tvAlert = (TextView) convertView.findViewById(R.id.tvAlert);
            divide = convertView.findViewById(R.id.horizontal_divide);
        }

        public void UpdateUI(int position) {
            // In ActionSheet style the first row hides its divider line.
            if (style == AlertView.Style.ActionSheet && position == 0 && divide.getVisibility() != View.INVISIBLE) {
                divide.setVisibility(View.INVISIBLE);
            }
            T t = mDatas.get(position);
            tvAlert.setText(t.getText());
            // The chosen color is unboxed to an int, so the matching color field must be non-null.
            if (mDestructive != null && mDestructive.contains(t)) {
                tvAlert.setTextColor(destructiveButtonsColor);
            } else {
                tvAlert.setTextColor(otherButtonsColor);
            }
        }
    }
}
