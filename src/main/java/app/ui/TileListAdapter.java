/*
 * Supplies one row per tile to a list, showing the tile's icon and name; rows are recycled, and a
 * holder caches their image and text views.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotro.quicktask.R;

import app.tile.Tile2;

public class TileListAdapter extends ArrayAdapter<Tile2> {

    /**
     * Stored as the row view's tag, so a reused row skips the view lookups.
     */
    private class ViewHolder {
        ImageView image;
        TextView name;
    }

    public TileListAdapter(Context context) {
        // The adapter starts with no items; tiles are added later through ArrayAdapter's add
        // methods.
        super(context, R.layout.row_tile_list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Tile2 tile =  getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_tile_list, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.tileImage);
            holder.name = (TextView) convertView.findViewById(R.id.tileName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (tile != null) {
            // A custom image is loaded as a bitmap and, if loading yields null, the built-in
            // fallback drawable is shown instead; tiles without one use their own resource id.
            if (tile.hasCustomImage()) {
                final Bitmap b = tile.loadIcon(getContext());
                if (b == null) {
                    holder.image.setImageResource(R.drawable.android);
                } else {
                    holder.image.setImageBitmap(b);
                }
            } else {
                holder.image.setImageResource(tile.getImageResource());
            }
            holder.name.setText(tile.getName());
        }

        return convertView;
    }
}
