/*
 * Collects every postal-address row from the contacts provider into one text, one "geo:0,0?…" line
 * per address. Country falls back to region, and city falls back to postcode, when they are empty.
 */
package cz.talriria.android.aponialib.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

public class ContactUtil
{
    /**
     * getContactsList reads the columns by index, so this order is fixed: 0 name, 1 street, 2
     * city, 3 region, 4 postcode, 5 country, 6 type, 7 label.
     */
    private static final String[] PROJECTION = new String[] { StructuredPostal.DISPLAY_NAME, StructuredPostal.STREET,
            StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY,
            StructuredPostal.TYPE, StructuredPostal.LABEL };

    /**
     * Returns the postal addresses of all contacts, one geo string a line.
     */
    public static String getContactsList(Context context)
    {
        StringBuilder result = new StringBuilder();
        Cursor cursor = context.getContentResolver().query(StructuredPostal.CONTENT_URI, PROJECTION, null, null, null);
        // If the query gives a null cursor, the result is an empty string.
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String country = cursor.getString(5);
                String city = cursor.getString(2);
                // A null or empty country is replaced by the region, and a null or empty city by
                // the postcode. Other null fields are appended as the text "null", and no value is
                // URL-encoded, so an "&" in a street would split that field.
                result.append("geo:0,0?country=").append(country != null && !"".equals(country) ? country : cursor.getString(3))
                        .append("&city=").append(city != null && !"".equals(city) ? city : cursor.getString(4))
                        .append("&street=").append(cursor.getString(1))
                        .append("&name=").append(cursor.getString(0))
                        .append("&type=").append(cursor.getInt(6))
                        .append("&label=").append(cursor.getString(7))
                        .append('\n');
            }
            cursor.close();
        }
        return result.toString();
    }
}
