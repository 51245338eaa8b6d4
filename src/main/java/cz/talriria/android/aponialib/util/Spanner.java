/*
 * Turns custom HTML tags into text spans during Html.fromHtml parsing, using a map from tag name
 * to SpanFactory filled by registerSpan. Each opening tag places a zero-length span at the current
 * end of the output, and the matching closing tag fixes that span's extent.
 */
package cz.talriria.android.aponialib.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.XMLReader;

public class Spanner
{
    private Map<String,SpanFactory> mHtmlFactories
        = new HashMap<String,SpanFactory>();
    
    /**
     * Replaces any factory already registered for the tag and returns that earlier factory, or
     * null if the tag was new.
     */
    public SpanFactory registerSpan(String htmlTag, SpanFactory factory)
    {
        return mHtmlFactories.put(htmlTag, factory);
    }
    
    public Html.TagHandler createTagHandler()
    {
        return new Html.TagHandler() {
            @Override
            public void handleTag(boolean opening, String tag, Editable output,
                    XMLReader xmlReader)
            {
                SpanFactory factory = mHtmlFactories.get(tag);
                if (factory != null)
                {
                    if (opening)
                    {
                        int index = output.length();
                        // SPAN_MARK_POINT keeps the start in place while the end moves with text
                        // appended at the end, so the span grows over the tag's content as parsing
                        // goes on.
                        output.setSpan(factory.createSpan(), index, index, Spanned.SPAN_MARK_POINT);
                    }
                    else
                    {
                        int index = output.length();
                        
                        // Looks for spans of the factory's type over the whole output and takes
                        // the last one returned; with none found, the closing tag does nothing.
                        Object[] spans = output.getSpans(0, index, factory.getSpanType());
                        if (spans.length > 0) {
                            Object span = spans[spans.length - 1];
                            int start = output.getSpanStart(span);
                            int end = output.getSpanEnd(span);
                            
                            // Setting the span again as exclusive-exclusive keeps its current
                            // range, so text appended after the closing tag is no longer covered.
                            output.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        };
    }
}
