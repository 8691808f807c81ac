/*
 * Binds each row of the Controller's data list, which it reads in place rather than copying, so
 * the row count and items always come from that list and Controller's notify calls must describe
 * its changes. A row shows the place label, the distance with two decimals and "km", and the
 * article thumbnail once articleCallback has attached it, or a placeholder until then. Rows fade
 * in the first time a position beyond every earlier one is bound. Taps report the holder's adapter
 * position to the item click listener.
 */
package mobi.meldatix;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import mobi.meldatix.Model.ModelObject;

class FragmentListAdapter extends RecyclerView.Adapter<FragmentListAdapter.ViewHolder> {

    private final MainActivity activity;
    private ItemClickListener itemClickListener;
    /**
     * Highest position animated so far. It starts at 0 and is not reset when a new result set
     * arrives, so position 0 never fades and rows up to the old maximum appear without animation.
     */
    private int lastPosition;

    FragmentListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Matches the layout manager choice in FragmentList: rows for the list view, cards for the
        // grid. Both layouts need the ids that ViewHolder looks up.
        boolean wiew_list = activity.preferences.getBoolean("options_view_list", false);
        View view = null;
        if (wiew_list) {
            view = LayoutInflater.from(activity).inflate(R.layout.fragment_list_row, parent, false);
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.fragment_list_card, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String data = getItem(position).getBinding().getPlaceLabel().getValue();
        // The distance text is parsed as a double and formatted in the default locale, so
        // "1.23456" shows as 1.23km, or as 1,23km where the locale uses a decimal comma.
        String distance = String.format("%.2f", Double.valueOf(getItem(position).getBinding().getDistance().getValue())) + "km";
        holder.textView.setText(data);
        holder.descriptionView.setText(distance);
        setAnimation(holder.row, position);
        // The placeholder is loaded until articleCallback sets the article result, or when that
        // result has no thumbnail; loading it also replaces an image left in a recycled holder.
        if (getItem(position).getWikiRestResult() != null && getItem(position).getWikiRestResult().getThumbnail() != null) {
            if (getItem(position).getWikiRestResult().getThumbnail() != null) {
                Picasso
                        .get()
                        .load(getItem(position).getWikiRestResult().getThumbnail().getSource())
                        .placeholder(R.drawable.placeholder)
                        .centerCrop()
                        .fit()
                        .into(holder.imageView);
            } else {
                Picasso
                        .get()
                        .load(R.drawable.placeholder)
                        .centerCrop()
                        .fit()
                        .into(holder.imageView);
            }
        } else {
            Picasso
                    .get()
                    .load(R.drawable.placeholder)
                    .centerCrop()
                    .fit()
                    .into(holder.imageView);
        }
    }

    private void setAnimation(View row, int position) {
        // For example, binding positions 0, 1 and 2 animates 1 and 2; scrolling back and binding 1
        // again does not, because 1 is not above lastPosition 2.
        if (position > lastPosition) {
            row.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            lastPosition = position;
        }
    }

    private ModelObject getItem(int id) {
        return activity.controller.data.get(id);
    }

    @Override
    public int getItemCount() {
        // A missing list gives zero rows, the same as an empty one.
        if (activity.controller.data == null) return 0;
        return activity.controller.data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout row;
        ImageView imageView;
        TextView textView;
        TextView descriptionView;

        ViewHolder(View view) {
            super(view);
            row = view.findViewById(R.id.recycler_row);
            imageView = view.findViewById(R.id.recycler_image);
            textView = view.findViewById(R.id.recycler_title);
            descriptionView = view.findViewById(R.id.recycler_description);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) when the holder has no current position;
            // FragmentList catches the failed lookup.
            if (itemClickListener != null) itemClickListener.onItemClick(view, getAdapterPosition(), this);
        }

    }

    public interface ItemClickListener {
        void onItemClick(View view, int position, RecyclerView.ViewHolder viewHolder);
    }

}
