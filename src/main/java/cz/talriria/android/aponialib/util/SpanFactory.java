/*
 * Supplies a new span object for each opening HTML tag, along with the span class used to find
 * that span again at the closing tag.
 */
package cz.talriria.android.aponialib.util;

public interface SpanFactory
{
    Object createSpan();
    Class<?> getSpanType();
}
