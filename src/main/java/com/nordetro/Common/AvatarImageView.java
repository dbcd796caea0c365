/*
 * Draws either a letter on a filled circle or the normal ImageView image, depending on state.
 * setText and setTextStyle only change the letter mode. Each setter calls invalidate, so a change
 * shows on the next draw. The circle colour depends only on the text.
 */
package com.nordetro.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar. State 1 draws the letter given by setText, centred on a coloured circle.
 * State 2 shows the ImageView's own image (e.g. loaded by Picasso).
 */
public class AvatarImageView extends ImageView {
    /**
     * Any value passed to setState other than SHOW_LETTER falls back to the normal image drawing.
     */
    private static final int SHOW_LETTER = 1;
    private static final int SHOW_IMAGE = 2;

    /**
     * The six entries are picked by the text's hash, so the same text always gets the same colour.
     */
    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};

    /**
     * Starts in image mode, so a new view shows no letter until setState(SHOW_LETTER) is called.
     */
    private int state = SHOW_IMAGE;
    private String text = "";
    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AvatarImageView(Context context) {
        this(context, null);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setText(String text) {
        // Null is stored as an empty string so onDraw can call hashCode and drawText without a
        // null check.
        this.text = text == null ? "" : text;
        invalidate();
    }

    /** The letter's typeface style, as Typeface.NORMAL (0), BOLD (1), ITALIC (2), BOLD_ITALIC (3). */
    public void setTextStyle(float style) {
        // The float is cast to int by truncation, so 1.0f gives BOLD and 1.9f also gives BOLD.
        textPaint.setTypeface(Typeface.defaultFromStyle((int) style));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In letter mode super.onDraw is never called, so any drawable set earlier is not drawn at
        // all.
        if (state != SHOW_LETTER) {
            super.onDraw(canvas);
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the shorter side, so the circle stays inside the bounds of a non-square view.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // The remainder is negative for a negative hash, giving -5..5, and abs maps it to 0..5;
        // for example "A" hashes to 65, 65 % 6 = 5, which picks the last colour.
        circlePaint.setColor(COLORS[Math.abs(text.hashCode() % COLORS.length)]);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // The text size equals the radius, so the glyph is about half the circle's diameter high.
        textPaint.setTextSize(radius);
        // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // until the glyph is centred vertically on cy.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }
}
