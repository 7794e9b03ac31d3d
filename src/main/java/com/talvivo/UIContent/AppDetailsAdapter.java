/*
 * Feeds a RecyclerView one header row followed by one two-line row per label and value pair.
 * getItemViewType sends position 0 to a header that is built in code, with the icon above the
 * name, and sends every other position to the platform's two-line list item. onCreateViewHolder
 * picks the holder by that type, and onBindViewHolder fills it, shifting detail positions down by
 * one so that row 1 reads index 0 of the arrays. All data is fixed at construction, so the row
 * count never changes.
 */
package com.talvivo.UIContent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rows of an app's details for ParallaxRecyclerView: first the image row (view type 1) with the
 * app's icon and name, then one row per label and value.
 */
public class AppDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only position 0 takes TYPE_IMAGE, so a list shows at most one header.
     */
    private static final int TYPE_DETAIL = 0;
    public static final int TYPE_IMAGE = 1;

    private final Context context;
    private final Drawable icon;
    private final String name;
    private final String[] labels;
    private final String[] values;

    /**
     * labels and values are parallel: row i + 1 shows labels[i] over values[i].
     */
    public AppDetailsAdapter(Context context, Drawable icon, String name, String[] labels, String[] values) {
        this.context = context;
        this.icon = icon;
        this.name = name;
        this.labels = labels;
        this.values = values;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_IMAGE : TYPE_DETAIL;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header: three labels give four rows, and an empty labels array
        // still gives the single header row.
        return labels.length + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_IMAGE) {
            // The header holder finds its icon and name by child order, so createImageRow must
            // keep the ImageView first and the TextView second.
            return new ImageHolder(createImageRow());
        }
        // Inflating against parent with attachToRoot false gives the row the RecyclerView's layout
        // params and leaves adding it to the RecyclerView.
        return new DetailHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    private View createImageRow() {
        // Sizes are given in dp and converted for the screen density; at density 2, 16 dp becomes
        // 32 px.
        int padding = dpToPx(16);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setPadding(padding, padding, padding, padding);
        // RecyclerView layout params make the header span the full width and stand only as tall as
        // the icon plus the name.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView iconView = new ImageView(context);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(72), dpToPx(72)));
        row.addView(iconView);
        TextView nameView = new TextView(context);
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        nameView.setPadding(0, dpToPx(8), 0, 0);
        row.addView(nameView);
        return row;
    }

    private int dpToPx(int dp) {
        // applyDimension returns a float and the cast truncates it, so 16 dp at density 1.5 gives
        // exactly 24, while a fractional result loses its remainder.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ImageHolder) {
            ImageHolder imageHolder = (ImageHolder) holder;
            if (icon != null) {
                imageHolder.icon.setImageDrawable(icon);
            } else {
                // A null icon falls back to the platform's default app icon, so the header never
                // shows an empty slot.
                imageHolder.icon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            imageHolder.name.setText(name);
        } else {
            DetailHolder detailHolder = (DetailHolder) holder;
            // position - 1 skips the header, so labels and values must each hold at least
            // getItemCount() - 1 entries.
            detailHolder.label.setText(labels[position - 1]);
            detailHolder.value.setText(values[position - 1]);
        }
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ImageHolder(View itemView) {
            super(itemView);
            // Relies on the child order from createImageRow: index 0 is the icon and index 1 is
            // the name.
            icon = (ImageView) ((ViewGroup) itemView).getChildAt(0);
            name = (TextView) ((ViewGroup) itemView).getChildAt(1);
        }
    }

    static class DetailHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        DetailHolder(View itemView) {
            super(itemView);
            // text1 and text2 are the two TextViews of simple_list_item_2, with the label on top
            // and the value beneath.
            label = (TextView) itemView.findViewById(android.R.id.text1);
            value = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
