/*
 * Span for the nobr tag. registerTo registers, under that tag, a factory with the Spanner that
 * creates a new NonbreakingSpan per call and reports the span class. The span measures and draws
 * its text with the paint's own metrics.
 */
package cz.talriria.android.aponialib.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Keeps the text of a &lt;nobr&gt; tag together: a layout never breaks a line inside a replacement span.
 */
public class NonbreakingSpan extends ReplacementSpan
{
    public static final String TAG = "nobr";

    public static void registerTo(Spanner spanner)
    {
        spanner.registerSpan(TAG, new SpanFactory()
        {
            @Override
            public Object createSpan()
            {
                return new NonbreakingSpan();
            }

            @Override
            public Class<?> getSpanType()
            {
                return NonbreakingSpan.class;
            }
        });
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        // fm is null when only the width is wanted. When it is given, filling it with the paint's
        // metrics keeps the line height the same as for plain text.
        if (fm != null)
        {
            paint.getFontMetricsInt(fm);
        }
        // The width is the measured text width rounded to whole pixels.
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
    {
        // The text is drawn on baseline y with the given paint; top and bottom are not used.
        canvas.drawText(text, start, end, x, y, paint);
    }
}
