/*
 * Binds a list of time segments to rows that show the segment time, three channel percentages and
 * a dim-type icon. Text color comes from the segment's two selection flags. The adapter holds the
 * caller's list by reference, and updateList swaps it without notifying RecyclerView, so the
 * caller must trigger a refresh. A tap on a row's channel area is passed, with the model and
 * position, to the TimeSegmentClick listener if one is set.
 */
package com.lorratix.comboray.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorratix.comboray.R;
import com.lorratix.comboray.models.TimeSegmentModel;

import java.util.ArrayList;

public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ViewHolder> {

    private ArrayList<TimeSegmentModel> timeSegmentList;
    private Activity activity;
    private TimeSegmentClick timeSegmentClick;

    public ProgramAdapter(ArrayList<TimeSegmentModel> timeSegmentList, Activity activity) {
        this.timeSegmentList = timeSegmentList;
        this.activity = activity;
    }

    /**
     * Only replaces the reference; the rows on screen change after the caller calls one of the
     * adapter's notify methods.
     */
    public void updateList(ArrayList<TimeSegmentModel> timeSegmentList) {
        this.timeSegmentList = timeSegmentList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Inflating against the parent with attachToRoot false keeps the layout's own params
        // without adding the view to the parent.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_program_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.show(timeSegmentList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return timeSegmentList.size();
    }

    public void setTimeSegmentClick(TimeSegmentClick timeSegmentClick) {
        this.timeSegmentClick = timeSegmentClick;
    }

    /**
     * Receives the tapped segment and the adapter position it had when the row was last bound.
     */
    public interface TimeSegmentClick {
        void selectTimeSegment(TimeSegmentModel timeSegmentModel, int pos);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTime, tvChannelA, tvChannelB, tvChannelC;
        private ImageView ivChannelMotion;
        private LinearLayout llChannels;

        private ViewHolder(View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvChannelA = itemView.findViewById(R.id.tv_channel_a);
            tvChannelB = itemView.findViewById(R.id.tv_channel_b);
            tvChannelC = itemView.findViewById(R.id.tv_channel_c);
            ivChannelMotion = itemView.findViewById(R.id.iv_motion);
            llChannels = itemView.findViewById(R.id.ll_channels);
        }

        private void show(final TimeSegmentModel timeSegmentModel, final int pos) {

            // Selected rows with selectedMotion set use colorAccent, and selected rows without it
            // use dark_blue. Unselected rows are black in both cases, and all four text views
            // share the color.
            if (timeSegmentModel.isSelectedMotion()) {
                if (timeSegmentModel.isSelected()) {
                    tvTime.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                    tvChannelA.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                    tvChannelB.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                    tvChannelC.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                } else {
                    tvTime.setTextColor(activity.getResources().getColor(R.color.black));
                    tvChannelA.setTextColor(activity.getResources().getColor(R.color.black));
                    tvChannelB.setTextColor(activity.getResources().getColor(R.color.black));
                    tvChannelC.setTextColor(activity.getResources().getColor(R.color.black));
                }
            } else {
                if (timeSegmentModel.isSelected()) {
                    tvTime.setTextColor(activity.getResources().getColor(R.color.dark_blue));
                    tvChannelA.setTextColor(activity.getResources().getColor(R.color.dark_blue));
                    tvChannelB.setTextColor(activity.getResources().getColor(R.color.dark_blue));
                    tvChannelC.setTextColor(activity.getResources().getColor(R.color.dark_blue));
                } else {
                    tvTime.setTextColor(activity.getResources().getColor(R.color.black));
                    tvChannelA.setTextColor(activity.getResources().getColor(R.color.black));
                    tvChannelB.setTextColor(activity.getResources().getColor(R.color.black));
                    tvChannelC.setTextColor(activity.getResources().getColor(R.color.black));
                }
            }
            tvTime.setText(timeSegmentModel.getTime());
            // The %% escape appends a literal percent sign, so a channel value of 75 shows as
            // "75%".
            tvChannelA.setText(String.format("%s%%", timeSegmentModel.getChannelA()));
            tvChannelB.setText(String.format("%s%%", timeSegmentModel.getChannelB()));
            tvChannelC.setText(String.format("%s%%", timeSegmentModel.getChannelC()));

            // Only STEP and RAMP set an icon; any other type leaves the image view as it was.
            switch (timeSegmentModel.getDimType()) {
                case STEP:
                    ivChannelMotion.setImageResource(R.drawable.dim_step);
                    break;
                case RAMP:
                    ivChannelMotion.setImageResource(R.drawable.dim_ramp);
                    break;
                default:
                    break;
            }

            // The listener is reset on every bind, so it captures this row's current model and
            // position rather than those of a recycled holder's earlier item.
            llChannels.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timeSegmentClick != null)
                        timeSegmentClick.selectTimeSegment(timeSegmentModel, pos);
                }
            });
        }
    }
}
