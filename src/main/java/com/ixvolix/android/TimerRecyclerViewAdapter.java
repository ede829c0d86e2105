package com.ixvolix.android;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvolix.android.model.CookingTimer;

import java.util.List;

/**
 * Timer list adapter. It holds the caller's list itself, so changes to that list show after the
 * usual notify calls.
 */
public class TimerRecyclerViewAdapter extends RecyclerView.Adapter<TimerRecyclerViewAdapter.ViewHolder> {

    private final String TAG = "TimerRecyclerViewAdapt";

    private final List<CookingTimer> mDataset;

    private View.OnClickListener clickListener;


    // Provide a suitable constructor (depends on the kind of dataset)
    public TimerRecyclerViewAdapter(List<CookingTimer> myDataset) {
        mDataset = myDataset;
        Log.e(TAG, "constructor: Objects: " + mDataset.size());
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Position of the timer by equals(), or -1 when it is not in the list.
     */
    public int getItemPosition(CookingTimer cookingTimer) {
        return mDataset.indexOf(cookingTimer);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public TimerRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.counter_view, parent, false);

        ViewHolder vh = new ViewHolder(view);
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        });
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(TimerRecyclerViewAdapter.ViewHolder holder, final int position) {
        CookingTimer cookingTimer = mDataset.get(position);
        int seconds = cookingTimer.getSecondsLeft();

        Drawable drawable;
        // Drawable by time left: a minute or more, under a minute, or zero and below.
        if (seconds >= 60) {
            drawable = holder.itemView.getResources().getDrawable(R.drawable.stats_progress);
        } else if (seconds > 0) {
            drawable = holder.itemView.getResources().getDrawable(R.drawable.stats_full);
        } else {
            drawable = holder.itemView.getResources().getDrawable(R.drawable.stats_finished);
        }
        holder.foregroundProgressBar.setProgressDrawable(drawable);
        // Paused timers with time left are dimmed to 30%. Running or finished timers stay fully
        // opaque.
        if (!cookingTimer.isRunning() && seconds != 0) {
            holder.foregroundProgressBar.setAlpha(0.3f);
        } else {
            holder.foregroundProgressBar.setAlpha(1f);
        }

        // Whole minutes only from 60 s up, e.g. 125 s shows "2m". Under a minute seconds get two
        // digits, e.g. 7 s shows "07s", and 0 shows "00".
        String text;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        if (minutes > 0) {
            text = minutes + "m";
        } else if (seconds == 0) {
            text = "00";
        } else if (seconds < 10) {
            text = "0" + seconds + "s";
        } else {
            text = seconds + "s";
        }

        holder.textView.setText(text);
        // Progress is the seconds within the current minute, 0 to 59, because of the modulo above,
        // e.g. 125 s gives 5.
        holder.foregroundProgressBar.setProgress(seconds);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar foregroundProgressBar;
        public TextView textView;

        public ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.textView);
            foregroundProgressBar = view.findViewById(R.id.stats_progressbar);
        }
    }
}
