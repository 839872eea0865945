/*
 * Checks BaseAbstractAdapter through an anonymous subclass whose holder writes each string into
 * the stock one-line text row. One test counts data-set notifications while items are added, read
 * out of range, and changed while notifications are paused. The other test lays out a real
 * RecyclerView with a header. It shows that the header takes row 0 and that click callbacks get
 * indexes into the item list, not adapter positions.
 */
package com.welrovik.ultralabtools.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The adapter's list rules, its notifications and the header row before the items. */
@RunWith(RobolectricTestRunner.class)
public class BaseAbstractAdapterTest {

    /**
     * Set up once per test instance, it is the context for rows, headers and the RecyclerView.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each call gives a fresh adapter over a list holding only "a". The list is wrapped in an
     * ArrayList because Arrays.asList is fixed-size, and add and clear must be able to change it.
     */
    private BaseAbstractAdapter<String> adapter() {
        return new BaseAbstractAdapter<String>(new ArrayList<>(Arrays.asList("a")), android.R.layout.simple_list_item_1, activity) {
            @Override
            protected BaseRecycleViewHolder<String> createViewHolder(View v) {
                return new BaseRecycleViewHolder<String>(v) {
                    @Override
                    public void hold(String item, int position) {
                        ((TextView) itemView).setText(item);
                    }
                };
            }
        };
    }

    @Test
    public void listChangesNotifyUnlessSuppressedThenOnce() {
        BaseAbstractAdapter<String> adapter = adapter();
        // A one-slot array, so the anonymous observer can raise a count that the test reads
        // afterwards.
        int[] changes = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Trace from ["a"]: add("c") gives [a,c], add("b", 1) inserts at index 1 for [a,b,c], and
        // addAll appends d and e. Each call raises onChanged once, so the count is 3.
        adapter.add("c");
        adapter.add("b", 1);
        adapter.addAll(Arrays.asList("d", "e"));
        assertEquals(3, changes[0]);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), adapter.getAll());
        // An index below zero, or equal to the size, gives null rather than throwing.
        assertNull(adapter.getItem(-1));
        assertNull(adapter.getItem(5));

        // With notifications off, clear, add and setHeader raise nothing. The item count already
        // reflects the header plus "x", which is 2. Turning notifications back on sends exactly
        // one catch-up change.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.add("x");
        adapter.setHeader(new View(activity), false);
        assertEquals(3, changes[0]);
        assertEquals(2, adapter.getItemCount());
        adapter.setNotifyOnChange(true);
        assertEquals(4, changes[0]);
    }

    @Test
    public void headerShiftsTheRowsAndClicksGiveItemIndexes() {
        BaseAbstractAdapter<String> adapter = adapter();
        adapter.add("b");
        TextView header = new TextView(activity);
        adapter.setHeader(header, true);
        List<String> clicked = new ArrayList<>();
        adapter.setOnItemClickListener(new BaseAbstractAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClicked(String item, int position, View view) {
                clicked.add(item + position);
            }

            @Override
            public void onItemLongClicked(String item, int position, View view) {
                clicked.add("long " + item + position);
            }
        });
        // Exact 300 by 1000 measure specs and a layout pass make the RecyclerView create and bind
        // its rows without any window.
        RecyclerView list = new RecyclerView(activity);
        list.setAdapter(adapter);
        list.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, EXACTLY));
        list.layout(0, 0, 300, 1000);

        // There are three rows: the header, then "a" and "b". Row 0 is a wrapper whose first child
        // is the header view itself.
        assertEquals(3, list.getChildCount());
        assertEquals(header, ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0));
        assertEquals("b", ((TextView) list.getChildAt(2)).getText().toString());
        // Clicking row 2 reports "b" at item index 1, and long-clicking row 1 reports "a" at 0,
        // because the header's row is subtracted.
        list.getChildAt(2).performClick();
        list.getChildAt(1).performLongClick();
        assertEquals(Arrays.asList("b1", "long a0"), clicked);
    }
}
