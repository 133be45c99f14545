package com.yahoo.mobile.client.share.search.settings;

import com.yahoo.mobile.client.android.yahoosearchlibrary.R;
import com.yahoo.mobile.client.share.search.ui.activity.SearchActivity;
import com.yahoo.mobile.client.share.search.ui.activity.TrendingSearchEnum;

/**
 * Values are validated when they are set on the Builder, so the stored values are always within
 * the supported ranges.
 */
public final class TrendingViewSettings {

    /**
     * Only 1 and 2 are accepted; anything else throws IllegalArgumentException.
     */
    public static void validateNumColumns(int columns) {
        if (columns > 2) {
            throw new IllegalArgumentException("Max number of columns supported is 2");
        } else if (columns <= 0) {
            throw new IllegalArgumentException("Number of columns should be greater than Zero");
        }
    }

    public static final class Builder {

        private static String TAG = "TrendingViewSettings.Builder";
        private TrendingViewSettings settings;

        /**
         * The defaults are 10 terms in 2 columns, and both pass their setters' checks.
         */
        private int numTerms = 10;
        private int numColumns = 2;
        private TrendingSearchEnum category = TrendingSearchEnum.DEFAULT;
        private SearchActivity.IntentBuilder searchIntentBuilder;
        private int resultCode;
        private int headerIcon;
        private int headerText;
        private int headerTextAppearance;
        private int termTextAppearance;

        /**
         * The styles, header text and icon default to the library's own resources.
         */
        public Builder() {
            headerTextAppearance = R.style.TrendingViewHeader;
            termTextAppearance = R.style.TrendingViewItem;
            headerText = R.string.yssdk_trending_view_header_text;
            headerIcon = R.drawable.yssdk_bolt_icon;
            settings = new TrendingViewSettings();
        }

        /**
         * Sets number of terms to be displayed in trending view
         * Note : this cannot be an odd number, min is 4 & max is 10
         */
        public Builder setNumTerms(int terms) {
            // The only accepted values are 4, 6, 8 and 10.
            if ( (terms % 2) != 0 || (terms < 4) || (terms > 10)) {
                throw new IllegalArgumentException("Only Even number of trending terms supported, Min - 4 & Max - 10" );
            } else if (terms < 0) {
                throw new IllegalArgumentException("Number of trending terms can't be negative");
            }

            numTerms = terms;
            return this;
        }

        /**
         * Get number of terms to be displayed in trending view
         */
        public int getNumTerms() {
            return numTerms;
        }

        /**
         * Sets number of columns to be displayed, currently supports
         * 1 or 2 columns
         * @param columns 1 or 2
         */
        public Builder setNumColumns(int columns) {
            // Validation throws before the assignment, so a rejected value leaves the previous
            // column count in place.
            validateNumColumns(columns);

            numColumns = columns;
            return this;
        }

        /**
         * Gets the number of columns to be displayed by the trending view
         * Note : this has default value of 2
         */
        public int getNumColumns() {
            return numColumns;
        }

        /**
         * Sets the specific category of trending terms to be displayed in
         * the trending bar, see {@link TrendingSearchEnum} for ids
         */
        public Builder setCategory(TrendingSearchEnum category) {
            // Rejecting null keeps category non-null; it starts as DEFAULT.
            if (category == null) {
                throw new NullPointerException("Trending Category cannot be null");
            }
            this.category = category;
            return this;
        }

        /**
         * Gets the category of trending terms requested to be displayed.
         */
        public TrendingSearchEnum getCategory() {
            return category;
        }

        /**
         * Sets the search activity intent builder and the result code
         */
        public Builder setSearchActivityIntentBuilderAndResultCode(
                SearchActivity.IntentBuilder intentBuilder, int resultCode) {
            // Neither argument is checked. The intent builder may be null, and resultCode stays 0
            // until this is called.
            this.searchIntentBuilder = intentBuilder;
            this.resultCode = resultCode;
            return this;
        }

        /**
         * Sets the header icon resource id
         */
        public Builder setHeaderIcon(int icon) {
            // Resource ids are stored without any check that they exist.
            headerIcon = icon;
            return this;
        }

        /**
         * Gets the header icon drawable, default value is a
         * bolt icon
         */
        public int getHeaderIcon() {
            return headerIcon;
        }

        /**
         * Sets the header text
         */
        public Builder setHeaderText(int text) {
            headerText = text;
            return this;
        }

        /**
         * Gets the header text resource id
         */
        public int getHeaderText() {
            return headerText;
        }

        /**
         * Sets the header text appearance
         */
        public Builder setHeaderTextAppearance(int textAppearance) {
            headerTextAppearance = textAppearance;
            return this;
        }

        /**
         * Gets the header text appearance
         */
        public int getHeaderTextAppearance() {
            return headerTextAppearance;
        }

        /**
         * Sets the term text appearance
         */
        public Builder setTermTextAppearance(int textAppearance) {
            termTextAppearance = textAppearance;
            return this;
        }

        /**
         * Gets the term text appearance
         */
        public int getTermTextAppearance() {
            return termTextAppearance;
        }

        /**
         * Gets the Search Activity Intent builder
         */
        public SearchActivity.IntentBuilder getSearchActivityIntentBuilder() {
            return searchIntentBuilder;
        }

        /**
         * Gets the result code
         */
        public int getResultCode() {
            return resultCode;
        }
    }

}
