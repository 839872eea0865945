/*
 * Maps adapter positions to rows: position 0 is the header when one is set, the last position is
 * the footer when one is set, and every other position p shows items[p - headerCount]. Header and
 * footer rows get a FrameLayout container built on demand, and the single header or footer View is
 * moved into whichever container is being bound, so recycled rows can show it. Item rows are
 * inflated from layoutID and passed to the subclass's holder, whose hold receives the item and its
 * list index. Changes made through add, addAll, clear and setFooter notify only while
 * notifyOnChange is true.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items, one row layout for all of them, with an optional
 * header row before the items and an optional footer row after them. The adapter sets its own
 * layout manager on the RecyclerView it is attached to.
 *
 * @param <T> item type
 */
public abstract class BaseAbstractAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; header and footer rows both use HeaderViewHolder and
     * differ only in which view is put into the container.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    private final Context context;
    private final int layoutID;
    /**
     * Protected so subclasses can read it; the constructor copies the given list into it, so later
     * changes to the caller's list are not seen.
     */
    protected final List<T> items = new ArrayList<>();

    /**
     * May be null, in which case item rows get no click listeners; the lambdas check it again, so
     * setting it to null stops clicks on rows that are already wired.
     */
    private OnItemClickListener<T> onItemClickListener;

    /**
     * While false, add, addAll and clear change the items without notifying the RecyclerView.
     */
    private boolean notifyOnChange = true;

    /**
     * Each is shown as a whole row; null means there is no header or footer row.
     */
    private View header;
    private View footer;

    public BaseAbstractAdapter(List<T> originalItems, int layoutID, Context context) {
        this.context = context;
        this.layoutID = layoutID;
        if (originalItems != null)
            items.addAll(originalItems);
    }

    public BaseAbstractAdapter(int layoutID, Context context) {
        this(null, layoutID, context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds the holder of one item row from the inflated row layout.
     */
    protected abstract BaseRecycleViewHolder<T> createViewHolder(View v);

    /**
     * Layout manager set on every RecyclerView this adapter is attached to. Vertical list by
     * default.
     */
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }

    /**
     * Holder of the header row. headerContainer is the row's own view, which already has its
     * RecyclerView layout params; the header view is put into it when the row is bound.
     */
    public HeaderViewHolder getHeaderViewHolder(View headerContainer) {
        return new HeaderViewHolder(headerContainer);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Every attach replaces the RecyclerView's layout manager, so one the caller set before
        // setAdapter is overwritten.
        recyclerView.setLayoutManager(getLayoutManager(context));
    }

    @Override
    public int getItemViewType(int position) {
        // The header is checked first: with a header and a footer but no items, getItemCount is 2,
        // position 0 is the header and position 1 the footer.
        if (header != null && position == 0)
            return VIEW_TYPE_HEADER;
        // The footer is always the last position, e.g. 3 items with a header give a count of 5 and
        // the footer at position 4.
        if (footer != null && position == getItemCount() - 1)
            return VIEW_TYPE_FOOTER;
        return VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                // Only the header goes through the overridable getHeaderViewHolder; the footer
                // always gets a plain HeaderViewHolder.
                return getHeaderViewHolder(createContainer(parent));
            case VIEW_TYPE_FOOTER:
                return new HeaderViewHolder(createContainer(parent));
            default:
                // Passing the parent with attachToRoot false gives the row layout params from its
                // layout without adding it to the parent.
                View v = LayoutInflater.from(parent.getContext()).inflate(layoutID, parent, false);
                return createViewHolder(v);
        }
    }

    private FrameLayout createContainer(ViewGroup parent) {
        FrameLayout container = new FrameLayout(parent.getContext());
        // RecyclerView.LayoutParams let the container be a row directly: full width, as tall as
        // its content.
        container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                fillContainer((ViewGroup) holder.itemView, header);
                break;
            case VIEW_TYPE_FOOTER:
                fillContainer((ViewGroup) holder.itemView, footer);
                break;
            default:
                // Removes the header offset, e.g. with a header position 3 maps to item index 2;
                // without one it maps to 3.
                int index = position - getHeaderCount();
                if (onItemClickListener != null) {
                    // The position is read at click time, so moves made since binding are seen.
                    holder.itemView.setOnClickListener(v -> {
                        // getAdapterPosition gives NO_POSITION (-1) while the row is being
                        // removed; getItem then returns null and the click is ignored.
                        int clicked = holder.getAdapterPosition() - getHeaderCount();
                        T item = getItem(clicked);
                        if (onItemClickListener != null && item != null)
                            onItemClickListener.onItemClicked(item, clicked, v);
                    });
                    holder.itemView.setOnLongClickListener(v -> {
                        int clicked = holder.getAdapterPosition() - getHeaderCount();
                        T item = getItem(clicked);
                        if (onItemClickListener != null && item != null)
                            onItemClickListener.onItemLongClicked(item, clicked, v);
                        // Always consumes the long click, even when no item was found, so no plain
                        // click follows it.
                        return true;
                    });
                }
                ((BaseRecycleViewHolder<T>) holder).hold(items.get(index), index);
                break;
        }
    }

    /**
     * Moves the header or footer view into the row's container, taking it out of any earlier
     * container first.
     */
    private void fillContainer(ViewGroup container, View view) {
        // If the view is already in this container, nothing is done; this avoids a remove and
        // re-add on every rebind.
        if (view.getParent() == container)
            return;
        // A View can have only one parent, and addView throws for a view still held by an older
        // recycled container, so the view is detached from that container first.
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        // Drops any view left from an earlier bind, such as a header replaced through setHeader,
        // so the container holds exactly one child.
        container.removeAllViews();
        container.addView(view);
    }

    private int getHeaderCount() {
        return header != null ? 1 : 0;
    }

    /**
     * Rows in the list: the items plus the header and footer rows when set.
     */
    @Override
    public int getItemCount() {
        // E.g. 3 items with a header and a footer give 5 rows; no items and no header or footer
        // give 0.
        return items.size() + getHeaderCount() + (footer != null ? 1 : 0);
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Turning notification back on notifies once for everything changed while it was off.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Used by every mutator; it always reports a full data set change, never an item range.
     */
    private void onChanged() {
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    public void add(T item) {
        items.add(item);
        onChanged();
    }

    /**
     * Inserts the item at the given index of the item list (header not counted).
     */
    public void add(T item, int position) {
        // The index must be from 0 to size; outside that range ArrayList throws
        // IndexOutOfBoundsException.
        items.add(position, item);
        onChanged();
    }

    public void addAll(List<? extends T> newItems) {
        // A null list makes ArrayList.addAll throw NullPointerException.
        items.addAll(newItems);
        onChanged();
    }

    public void clear() {
        items.clear();
        onChanged();
    }

    /**
     * Item at the given index of the item list (header not counted), or null when there is none.
     */
    public T getItem(int position) {
        // Also guards against negative positions, such as the -1 from a row that is being removed.
        if (position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }

    /**
     * The adapter's own list of items.
     */
    public List<T> getAll() {
        // This is the live list, not a copy: edits made through it do not notify, so the list is
        // redrawn only after the caller notifies.
        return items;
    }

    /**
     * Shows the view as the first row, before the items.
     *
     * @param notify whether to redraw the list now
     */
    public void setHeader(View header, boolean notify) {
        // Unlike setFooter, this follows the notify argument and ignores notifyOnChange; passing
        // null removes the header row.
        this.header = header;
        if (notify)
            notifyDataSetChanged();
    }

    /**
     * Shows the view as the last row, after the items.
     */
    public void setFooter(View footer) {
        // Notifies only while notifyOnChange is true; passing null removes the footer row.
        this.footer = footer;
        onChanged();
    }

    /**
     * Both callbacks receive the index in the item list, with the header not counted.
     */
    public interface OnItemClickListener<T> {
        void onItemClicked(T item, int position, View view);

        void onItemLongClicked(T item, int position, View view);
    }

    /**
     * Holder of one item row; hold fills the row with the item at the given index.
     */
    public abstract class BaseRecycleViewHolder<E> extends RecyclerView.ViewHolder {

        public BaseRecycleViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void hold(E item, int position);
    }

    /**
     * Holder of the header and footer rows.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
