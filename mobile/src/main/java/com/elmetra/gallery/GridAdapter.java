/*
 * Fills grid cells from a list of GridItem. Each cell is inflated from the given layout and shows
 * the item's title and bitmap. The items field is the same list handed to ArrayAdapter, so getView
 * reads the same rows the adapter counts.
 */
package com.elmetra.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GridAdapter extends ArrayAdapter<GridItem> {

    /**
     * Cached in the cell's tag so that reused cells skip findViewById.
     */
    static class ViewHolder {
        TextView titleView;
        ImageView imageView;
    }

    private ArrayList<GridItem> items = new ArrayList<GridItem>();
    private Context context;
    private int layoutResource;

    public GridAdapter(Context context, int layoutResource, ArrayList<GridItem> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled cell already carries its holder, so only new cells are inflated. attachToRoot
        // is false because the grid adds the cell itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResource, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.gridTextView);
            holder.imageView = (ImageView) convertView.findViewById(R.id.gridImageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GridItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        holder.imageView.setImageBitmap(item.getBitmap());

        return convertView;
    }
}
