/*
 * Binds the names of VenueRowModel items into rows inflated from R.layout.venue_row. The row count
 * and row text are read from the current list on each call.
 */
package io.pellatro.manager.Activities.VenueRV;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.pellatro.manager.R;

import java.util.ArrayList;

/**
 * Shows each row's name. The list given is kept, not copied, so rows the caller adds to it show
 * after notifyDataSetChanged.
 */
public class VenueAdapter extends RecyclerView.Adapter<VenueAdapter.ViewHolder> {

    private ArrayList<VenueRowModel> venueList;

    public VenueAdapter(ArrayList<VenueRowModel> venueList) {
        this.venueList = venueList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.venue_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position runs from 0 to getItemCount() - 1 of the current list.
        holder.name.setText(venueList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return venueList.size();
    }

    public void updateList(ArrayList<VenueRowModel> list) {
        // Swaps the list reference and redraws every row. No per-item change is reported, so rows
        // are not animated.
        venueList = list;
        notifyDataSetChanged();
    }

    /**
     * Finds the name TextView once per inflated row. Recycled rows reuse it in onBindViewHolder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.venue_name);
        }
    }
}
