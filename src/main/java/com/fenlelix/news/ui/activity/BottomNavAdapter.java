/*
 * Drives the bottom tab bar as a RecyclerView adapter. It holds the tab labels and the index of
 * the chosen tab. Each bound row shows its label and is marked selected only if its position is
 * the chosen one. A tap is passed, with the row's position, to the listener the activity
 * registers. The activity then calls setSelected so the bar redraws with the new tab highlighted.
 */
package com.fenlelix.news.ui.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlelix.news.R;

import java.util.List;

/**
 * Bottom tab bar. One row per tab label; the selected tab shows in its own colour.
 */
class BottomNavAdapter extends RecyclerView.Adapter<BottomNavAdapter.ViewHolder> {

    private List<String> tabs;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Starts at 0, so the first tab is highlighted until the activity picks another.
     */
    private int selected = 0;

    // data is passed into the constructor; the links stay with the activity, which loads them
    // by position
    BottomNavAdapter(Context context, List<String> tabs, List<String> links) {
        this.mInflater = LayoutInflater.from(context);
        // The list is kept, not copied, so changes the caller makes to it show on the next rebind.
        this.tabs = tabs;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_bottom_nav, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tabText.setText(tabs.get(position));
        // The text view's selected state is what the highlight colour follows. Every rebind sets
        // it to true or false, so a reused row never keeps a stale highlight.
        holder.tabText.setSelected(position == selected);
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    // marks one tab as selected and redraws the rows
    void setSelected(int position) {
        selected = position;
        // Every row is rebound, so the tab that was selected before also loses its highlight.
        notifyDataSetChanged();
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives clicks on tabs
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tabText;

        ViewHolder(View itemView) {
            super(itemView);
            tabText = itemView.findViewById(R.id.tab_text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // getAdapterPosition can be NO_POSITION (-1) while the list is being updated. The
                // listener gets it unchanged.
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
