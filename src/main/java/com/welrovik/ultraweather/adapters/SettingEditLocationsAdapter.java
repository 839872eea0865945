/*
 * Backs the editable list of saved locations, with drag-to-reorder and swipe-to-delete through one
 * ItemTouchHelper. The helper is attached when the adapter joins a RecyclerView and detached when
 * it leaves, and each view holder's drag handle starts drags on that same helper. Both gestures
 * change the list returned by getAll() in place. They then notify the RecyclerView and the
 * OnItemsStateChanged listener.
 */
package com.welrovik.ultraweather.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.models.WeatherModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The saved locations on the edit screen. A row swiped away is removed and reported through
 * onItemDeleted; a row dragged (by its handle or after a long press) is moved, the locations are
 * renumbered in their new order and the move is reported through onItemMoved.
 */
public class SettingEditLocationsAdapter extends BaseAbstractAdapter<WeatherModel> {

    /**
     * Called on every move and swipe without a null check, so a listener must be passed to the
     * constructor.
     */
    private final OnItemsStateChanged listener;

    /**
     * Drags are allowed up and down, and swipes either left or right.
     */
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();

            // The swaps and the renumbering below are made on the list getAll() returns.
            List<WeatherModel> items = getAll();
            // Adjacent swaps carry the item one step at a time and shift the rows in between by
            // one. Example: moving 1 to 3 in [A,B,C,D] gives [A,C,B,D] after swap(1,2) and
            // [A,C,D,B] after swap(2,3).
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }

            // Order 0 belongs to the primary location, which this list does not hold.
            for (int i = 0; i < items.size(); i++) {
                // After the example move, A gets 1, C gets 2, D gets 3 and B gets 4. Every
                // location's order is rewritten on each move step, not only the two that moved.
                items.get(i).setLocationOrder(i + 1);
            }

            notifyItemMoved(fromPosition, toPosition);
            // onMove runs for each row the drag passes, so one drag can report several small
            // moves.
            listener.onItemMoved(fromPosition, toPosition);
            // Returning true tells the helper the move happened, so the drag continues from the
            // target position.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The swipe direction is ignored: both sides delete.
            int position = viewHolder.getAdapterPosition();
            WeatherModel model = getItem(position);

            // When no model is found at the position, nothing is removed or reported.
            if (model != null) {
                // Reported first: the listener takes the model's position for Undo.
                listener.onItemDeleted(model);
                // Removes by index after the listener has seen the model, so the listener still
                // finds it at this position.
                getAll().remove(position);
                notifyItemRemoved(position);
            }
        }
    });

    public SettingEditLocationsAdapter(int layoutID, Context context, OnItemsStateChanged listener) {
        // Starts with an empty list; rows arrive through the base adapter.
        super(new ArrayList<>(), layoutID, context);
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Passing null detaches the helper from the RecyclerView it was attached to, so it stops
        // handling gestures there.
        itemTouchHelper.attachToRecyclerView(null);
    }

    @Override
    protected BaseRecycleViewHolder<WeatherModel> createViewHolder(View v) {
        return new LocationViewHolder(v);
    }

    /**
     * onItemDeleted receives the model before it leaves the list. onItemMoved receives the adapter
     * positions of one move step.
     */
    public interface OnItemsStateChanged {
        void onItemDeleted(WeatherModel weatherModel);

        void onItemMoved(int fromPosition, int toPosition);
    }

    public class LocationViewHolder extends BaseAbstractAdapter<WeatherModel>.BaseRecycleViewHolder<WeatherModel> {
        private final TextView name;

        public LocationViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.edit_location_name);

            // Touching the handle starts a drag at once, without the long press.
            itemView.findViewById(R.id.edit_location_drag).setOnTouchListener((view, motionEvent) -> {
                // Acts only on the first touch down. Returning false leaves the event to the
                // view's other handlers.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper.startDrag(this);
                }
                return false;
            });
        }

        @Override
        public void hold(WeatherModel model, int position) {
            // The row shows the model's request name.
            name.setText(model.getRequestName());
        }
    }
}
