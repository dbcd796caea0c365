/*
 * Keeps a cached copy of the adapter's section labels, rebuilt whenever the adapter is set or
 * reports a change. Each draw recomputes barRect, and the touch handlers use it for hit testing,
 * so the bar only reacts to touches after it has been drawn at least once. touchedSection is
 * shared between touch and draw: a drag sets it, draw turns it into a highlighted letter and a
 * centred preview, and lifting the finger clears it. Style values stay in dp and sp and are
 * converted to pixels on every draw.
 */
package com.nordetro.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with a letter index bar at its right edge. The letters are the adapter's
 * SectionIndexer sections; touching one scrolls to getPositionForSection and shows a preview of
 * the letter in the middle. setEmptyView swaps this list for a view while the adapter is empty.
 * Sizes are in dp, text sizes in sp, colours "#RRGGBB", transparent values 0 (clear) to 1.
 */
public class IndexFastScrollRecyclerView extends RecyclerView {
    /**
     * An empty array hides the bar and lets every touch pass through to normal scrolling.
     */
    private String[] sections = new String[0];
    private View emptyView;
    /**
     * -1 means no preview and no highlight; any value from 0 to sections.length - 1 means a drag
     * is showing that section.
     */
    private int touchedSection = -1;
    /**
     * True from a DOWN inside the bar until UP or CANCEL, so MOVE events keep scrolling even after
     * the finger leaves the bar.
     */
    private boolean indexing;
    /**
     * Starts as an empty rectangle, and contains() is false for an empty rectangle, so nothing is
     * hit before the first draw.
     */
    private RectF barRect = new RectF();

    private float indexTextSize = 12;
    private float indexbarWidth = 20;
    private float indexbarMargin = 5;
    private float indexBarCornerRadius = 5;
    /**
     * Multiplied by 255 at draw time, for example 0.6 gives alpha 153.
     */
    private float indexBarTransparentValue = 0.6f;
    private int indexBarTextColor = Color.WHITE;
    private int indexbarHighLateTextColor = Color.BLACK;
    private boolean indexBarVisible = true;
    private boolean highLateTextVisible;
    private float previewPadding = 5;
    private float previewTextSize = 50;
    private int previewColor = Color.BLACK;
    private int previewTextColor = Color.WHITE;
    /**
     * Gives alpha 102 for the preview box at the default 0.4.
     */
    private float previewTransparentValue = 0.4f;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Only full changes, insertions and removals rebuild the sections; range-changed and moved
     * notifications leave the cached labels as they are.
     */
    private AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refresh();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refresh();
        }
    };

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is unregistered first so its later changes no longer refresh this view.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // Loads the new adapter's sections, or clears them when the adapter is null or not a
        // SectionIndexer.
        refresh();
    }

    /** Shows view (and hides the list) while the adapter has no items, and the reverse. */
    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyView();
    }

    public void setIndexTextSize(int sp) {
        indexTextSize = sp;
        invalidate();
    }

    public void setIndexbarWidth(float dp) {
        indexbarWidth = dp;
        invalidate();
    }

    public void setIndexbarMargin(float dp) {
        indexbarMargin = dp;
        invalidate();
    }

    public void setIndexBarCornerRadius(int dp) {
        indexBarCornerRadius = dp;
        invalidate();
    }

    public void setIndexBarTransparentValue(float value) {
        indexBarTransparentValue = value;
        invalidate();
    }

    public void setIndexBarTextColor(String color) {
        // Color.parseColor throws IllegalArgumentException for an unknown string, and the previous
        // colour is kept.
        indexBarTextColor = Color.parseColor(color);
        invalidate();
    }

    public void setIndexbarHighLateTextColor(String color) {
        indexbarHighLateTextColor = Color.parseColor(color);
        invalidate();
    }

    public void setIndexBarHighLateTextVisibility(boolean visible) {
        // When false, the touched letter is drawn in the normal text colour.
        highLateTextVisible = visible;
        invalidate();
    }

    public void setIndexBarVisibility(boolean visible) {
        indexBarVisible = visible;
        invalidate();
    }

    public void setPreviewPadding(int dp) {
        previewPadding = dp;
        invalidate();
    }

    public void setPreviewTextSize(int sp) {
        previewTextSize = sp;
        invalidate();
    }

    public void setPreviewColor(String color) {
        previewColor = Color.parseColor(color);
        invalidate();
    }

    public void setPreviewTextColor(String color) {
        previewTextColor = Color.parseColor(color);
        invalidate();
    }

    public void setPreviewTransparentValue(float value) {
        previewTransparentValue = value;
        invalidate();
    }

    private void refresh() {
        // Sections are loaded before the empty-view check so the bar and the visibility reflect
        // the same adapter state.
        loadSections();
        updateEmptyView();
        invalidate();
    }

    private void loadSections() {
        // Reset first so a non-indexer adapter, a null result or a thrown exception all leave the
        // bar hidden.
        sections = new String[0];
        if (getAdapter() instanceof SectionIndexer) {
            try {
                Object[] all = ((SectionIndexer) getAdapter()).getSections();
                if (all != null) {
                    String[] names = new String[all.length];
                    for (int i = 0; i < all.length; i++) {
                        // String.valueOf turns a null section into the text "null" rather than
                        // failing.
                        names[i] = String.valueOf(all[i]);
                    }
                    sections = names;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        // A null adapter counts as empty, so the empty view shows and this list is GONE.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private float px(float value, int unit) {
        // Converts dp or sp to pixels using the current display metrics; for example 20 dp at
        // density 2.0 gives 40 px.
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    private boolean barShown() {
        return indexBarVisible && sections.length > 0;
    }

    private int sectionAt(float y) {
        // Maps y to an equal slice of the bar: with the top at 0, a height of 260 and 26 sections,
        // y = 125 gives 125 * 26 / 260 = 12.5, which truncates to 12. The clamp turns drags above
        // or below the bar into the first or last section.
        int section = (int) ((y - barRect.top) * sections.length / barRect.height());
        return Math.max(0, Math.min(sections.length - 1, section));
    }

    @Override
    public void draw(Canvas canvas) {
        // The list and its children are drawn first so the bar and preview paint over them.
        super.draw(canvas);
        if (!barShown()) {
            return;
        }
        float margin = px(indexbarMargin, TypedValue.COMPLEX_UNIT_DIP);
        // Anchored to the right edge and inset by the margin on the top, right and bottom; for
        // example a 1080 px view, margin 0 and width 30 dp at density 3 gives left 990 and right
        // 1080.
        barRect.set(getWidth() - margin - px(indexbarWidth, TypedValue.COMPLEX_UNIT_DIP), margin,
                getWidth() - margin, getHeight() - margin);
        float radius = px(indexBarCornerRadius, TypedValue.COMPLEX_UNIT_DIP);
        paint.setColor(Color.BLACK);
        // setAlpha comes after setColor because setColor replaces the alpha as well.
        paint.setAlpha((int) (255 * indexBarTransparentValue));
        canvas.drawRoundRect(barRect, radius, radius, paint);

        // Each section gets an equal slice; with a height of 1300 and 26 sections each slice is 50
        // px, and section 3 is centred at top + 175.
        float sectionHeight = barRect.height() / sections.length;
        paint.setTextSize(px(indexTextSize, TypedValue.COMPLEX_UNIT_SP));
        float textOffset = -(paint.descent() + paint.ascent()) / 2f;
        for (int i = 0; i < sections.length; i++) {
            boolean high = highLateTextVisible && i == touchedSection;
            // setColor resets the alpha to the colour's own, so the letters ignore the bar's
            // transparency value.
            paint.setColor(high ? indexbarHighLateTextColor : indexBarTextColor);
            canvas.drawText(sections[i], barRect.centerX(), barRect.top + sectionHeight * i + sectionHeight / 2f + textOffset, paint);
        }

        // Only drawn while a drag has set touchedSection.
        if (touchedSection >= 0 && touchedSection < sections.length) {
            paint.setTextSize(px(previewTextSize, TypedValue.COMPLEX_UNIT_SP));
            String letter = sections[touchedSection];
            // The box is a square whose side is the larger of the letter's width and line height,
            // plus the padding on both sides. It is centred in the view and reuses the bar's
            // corner radius.
            float size = Math.max(paint.measureText(letter), paint.descent() - paint.ascent())
                    + 2 * px(previewPadding, TypedValue.COMPLEX_UNIT_DIP);
            RectF box = new RectF((getWidth() - size) / 2f, (getHeight() - size) / 2f,
                    (getWidth() + size) / 2f, (getHeight() + size) / 2f);
            paint.setColor(previewColor);
            paint.setAlpha((int) (255 * previewTransparentValue));
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setColor(previewTextColor);
            canvas.drawText(letter, box.centerX(), box.centerY() - (paint.descent() + paint.ascent()) / 2f, paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claiming a DOWN inside the bar keeps it from the children, so the rest of the gesture
        // arrives in onTouchEvent.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && barShown() && barRect.contains(event.getX(), event.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (barShown() && barRect.contains(event.getX(), event.getY())) {
                    // getPositionForSection relies on the adapter's latest getSections call
                    loadSections();
                    // Checked again because the refreshed sections may now be empty.
                    if (sections.length > 0) {
                        indexing = true;
                        scrollToSection(sectionAt(event.getY()));
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // sectionAt clamps, so moving anywhere keeps selecting the nearest end section.
                if (indexing) {
                    scrollToSection(sectionAt(event.getY()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The UP is consumed and touchedSection is cleared, so the preview and highlight
                // disappear on the next draw.
                if (indexing) {
                    indexing = false;
                    touchedSection = -1;
                    invalidate();
                    return true;
                }
                break;
        }
        // Touches outside an index gesture go to the normal RecyclerView scrolling.
        return super.onTouchEvent(event);
    }

    private void scrollToSection(int section) {
        // Set before the lookup, so the highlight and preview still show if the lookup throws.
        touchedSection = section;
        invalidate();
        try {
            // Throws, and is only logged, when the adapter is no longer a SectionIndexer or the
            // index is out of its range.
            int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
            // An offset of 0 puts the section's first row at the top; plain scrollToPosition only
            // scrolls it into view.
            if (getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
            } else {
                scrollToPosition(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
