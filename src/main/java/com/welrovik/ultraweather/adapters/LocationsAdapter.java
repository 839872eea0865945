/*
 * Shows city search results in a recycler list and renders each name with the first
 * case-insensitive occurrence of the trimmed search text in bold and the accent color.
 * setSelectionText stores the text on the adapter, and CityViewHolder.hold reads it each time a
 * row is bound. Rows therefore show a new highlight only once they are bound again.
 */
package com.welrovik.ultraweather.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.models.CityModel;

/**
 * Cities found by the search, each with the searched text highlighted in its name.
 */
public class LocationsAdapter extends BaseAbstractAdapter<CityModel> {

    /**
     * Starts empty, so hold never sees null and highlights nothing until a text is set.
     */
    private String selectionText = "";

    public LocationsAdapter(int layoutID, Context context) {
        super(layoutID, context);
    }

    @Override
    protected BaseRecycleViewHolder<CityModel> createViewHolder(View v) {
        return new CityViewHolder(v);
    }

    /**
     * The text to highlight in the city names, matched without regard to case and surrounding
     * spaces.
     */
    public void setSelectionText(String selectionText) {
        // For example, "  par " is stored as "par". Null becomes "", which turns highlighting off.
        this.selectionText = selectionText == null ? "" : selectionText.trim();
    }

    public class CityViewHolder extends BaseAbstractAdapter<CityModel>.BaseRecycleViewHolder<CityModel> {
        private final TextView name;

        public CityViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.settings_add_loc_item_name);
        }

        @Override
        public void hold(CityModel city, int position) {
            // A null name is shown as empty text, and the loop below then runs zero times.
            String cityName = city.getName() == null ? "" : city.getName();
            SpannableString text = new SpannableString(cityName);

            int length = selectionText.length();
            if (length > 0) {
                // Tries every start index where the whole search text still fits. Example: name
                // "Paris" (5) and search "ar" (2) give i from 0 to 3. The match at i=1 spans
                // characters 1 to 3, end exclusive.
                for (int i = 0; i + length <= cityName.length(); i++) {
                    if (cityName.regionMatches(true, i, selectionText, 0, length)) {
                        text.setSpan(new StyleSpan(Typeface.BOLD), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorAccent)),
                                i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Only the first occurrence is highlighted; later matches stay plain.
                        break;
                    }
                }
            }

            name.setText(text);
        }
    }
}
