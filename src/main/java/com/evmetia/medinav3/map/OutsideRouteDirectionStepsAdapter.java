/*
 * Turns a list of outdoor route steps into list rows, each showing the step's 1-based position,
 * its HTML instruction rendered as styled text, and "distance / duration". Rows are recycled by
 * storing a ViewHolder as the view's tag.
 */
package com.evmetia.medinav3.map;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.evmetia.sdk.map.utils.Step;

import java.util.List;

class OutsideRouteDirectionStepsAdapter extends ArrayAdapter<Step> {
    OutsideRouteDirectionStepsAdapter(Context context, int rowLayoutResource, List<Step> steps) {
        super(context, rowLayoutResource, steps);
    }

    /**
     * Cached references to the item row layout views
     */
    private class ViewHolder {
        /**
         * Looked up once when a row is inflated, then reused whenever that row view is recycled.
         */
        TextView txtOutsideDirectionsItemStepNumber;
        TextView txtOutsideDirectionsItemStepDescription;
        TextView txtOutsideDirectionsItemStepDuration;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder itemViewHolder;

        if (convertView == null) {
            // Inflated with a null parent, so the row root gets no layout params from the list.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_outside_map_directions_step, null);

            itemViewHolder = new ViewHolder();
            itemViewHolder.txtOutsideDirectionsItemStepNumber = convertView.findViewById(R.id.txtOutsideDirectionsItemStepNumber);
            itemViewHolder.txtOutsideDirectionsItemStepDescription = convertView.findViewById(R.id.txtOutsideDirectionsItemStepDescription);
            itemViewHolder.txtOutsideDirectionsItemStepDuration = convertView.findViewById(R.id.txtOutsideDirectionsItemStepDuration);

            convertView.setTag(itemViewHolder);
        } else {
            itemViewHolder = (ViewHolder) convertView.getTag();
        }

        Step step = getItem(position);

        // Shown 1-based, so position 0 displays as step 1.
        itemViewHolder.txtOutsideDirectionsItemStepNumber.setText(String.valueOf(position + 1));
        itemViewHolder.txtOutsideDirectionsItemStepDescription.setText(Html.fromHtml(step.getHtmlInstruction()));
        itemViewHolder.txtOutsideDirectionsItemStepDuration.setText((step.getDistance() + " / " + step.getDuration()));

        return convertView;
    }
}
