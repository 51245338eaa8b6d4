/*
 * Holds static helpers for null-aware equality, formatting resource or literal strings into
 * Spanned HTML, and writing bytes as hexadecimal digits. Text arguments can be wrapped in
 * TaggedArg so that format encloses them in an HTML tag, and spannedFromHtml then parses the
 * result with the application Spanner's tag handler, so tags registered there become spans.
 */
package cz.talriria.android.aponialib.util;

import android.text.Html;
import android.text.Spanned;

import cz.talriria.android.aponialib.MainApplication;

public class Util
{
    public static boolean equals(Object a, Object b)
    {
        // Two nulls count as equal; a null a with a non-null b gives false, and otherwise the
        // result is a.equals(b).
        return a == b ? true : (a  == null ? false : a.equals(b));
    }
    
    public static Spanned getText(int resId, Object... args)
    {
        return getText(MainApplication.getInstance().getString(resId), args);
    }

    public static Spanned getText(String string, Object... args)
    {
        String html = format(string, args);
        return spannedFromHtml(html);
    }

    public static String format(int resId, Object... args)
    {
        return format(MainApplication.getInstance().getString(resId), args);
    }

    /**
     * A TaggedArg is rendered as tag markup before formatting. For example, "%s" with nobr(5)
     * gives "<nobr>5</nobr>", while other arguments pass through unchanged.
     */
    public static String format(String format, Object... args)
    {
        Object[] taggedArgs = new Object[args.length];
        for (int i = 0; i < args.length; ++i)
        {
            Object arg = args[i];
            if (arg instanceof TaggedArg) {
                TaggedArg taggedArg = (TaggedArg)arg;
                taggedArgs[i] = "<" + taggedArg.tag + ">"
                    + taggedArg.argument + "</" + taggedArg.tag + ">";
            }
            else {
                taggedArgs[i] = arg;
            }
        }
        
        return String.format(format, taggedArgs);
    }

    @SuppressWarnings("deprecation")
    public static Spanned spannedFromHtml(String string)
    {
        // The tag handler comes from the application Spanner, so tags handled there must be
        // registered before text is converted.
        return Html.fromHtml("<html>" + string + "</html>", null,
                MainApplication.getInstance().getSpanner().createTagHandler());
    }

    public static TaggedArg nobr(Object arg) {
        return new TaggedArg("nobr", arg);
    }
    
    public static class TaggedArg {
        public String tag;
        public Object argument;
        
        public TaggedArg(String tag, Object argument) {
            this.tag = tag;
            this.argument = argument;
        }
    }

    /**
     * Here length counts hex digits, not bytes: even steps write the high nibble and odd steps the
     * low nibble, then move to the next byte. For value {0x3A, 0x5F} and length 3, the output is
     * "3A5". Output also stops at the end of the array.
     */
    public static void toHex(StringBuilder result, byte[] value, int length)
    {
        final char[] hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

        for (int i = 0, n = 0; i < value.length && n < length; ++n)
        {
            if ((n & 1) == 0)
            {
                // A byte is sign-extended to int before the shift, so the mask keeps only the top
                // four bits of the original byte; 0xF0 gives 0x0F.
                int b = (value[i] >>> 4) & 0x0F;
                result.append(hexDigits[b]);
            }
            else
            {
                result.append(hexDigits[value[i] & 0x0F]);
                ++i;
            }
        }
    }
}
