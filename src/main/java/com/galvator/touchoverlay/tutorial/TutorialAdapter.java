/*
 * Binds TutorialItems to the tutorial pager. Each position inflates a page and fills in the item's
 * picture, title and description. Permission pages also get a status line built from the title and
 * the granted flag. The adapter keeps the list it was given, so callers change the flags on those
 * items and then call updateStep to redraw.
 */
package com.galvator.touchoverlay.tutorial;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvator.touchoverlay.MainActivity;
import com.galvator.touchoverlay.R;

import java.util.List;

/**
 * The onboarding pager's pages, one per item. The three permission pages (steps 0 to 2) also show
 * whether their permission is held.
 */
public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.PageHolder> {
    /**
     * Steps 0, 1 and 2 show the status line; a step of 3 or more hides it.
     */
    private static final int PERMISSION_PAGES = 3;
    private final List<TutorialItem> items;
    private final MainActivity activity;

    public TutorialAdapter(List<TutorialItem> items, MainActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; passing the parent
        // still applies its layout params.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_tutorial_page, parent, false);
        return new PageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        TutorialItem item = items.get(position);
        holder.image.setImageResource(item.getImage());
        holder.title.setText(item.getTitle());
        holder.description.setText(item.getDescription());
        if (item.getStep() < PERMISSION_PAGES) {
            // Visibility is set in both branches because holders are recycled. A holder last bound
            // to a permission page would otherwise keep its status line on a later page.
            holder.status.setVisibility(View.VISIBLE);
            // For example, a page titled "Overlay" whose item is granted reads "Overlay: "
            // followed by the on string.
            holder.status.setText(String.format("%s: %s", item.getTitle(),
                    activity.getString(item.isGranted() ? R.string.on : R.string.off)));
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Redraws every page from the items, after their granted flags have changed.
     */
    public void updateStep(int step) {
        notifyDataSetChanged();
    }

    /**
     * Finds the four views once per inflated page, so binding does not search the view tree again.
     */
    static class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, description, status;

        PageHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_tutorial_image);
            title = view.findViewById(R.id.tv_tutorial_title);
            description = view.findViewById(R.id.tv_tutorial_description);
            status = view.findViewById(R.id.tv_tutorial_status);
        }
    }
}
