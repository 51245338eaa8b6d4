/*
 * Independent file helpers that share no state. copy streams one file into another. getPath turns
 * a file or content URI into a file system path through the media DATA column. getAvailableBytes
 * reports the usable space for a readable path.
 */
package cz.talriria.android.aponialib.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil
{
    /**
     * The destination comes first. It is created or overwritten, and both streams are closed even
     * when reading or writing throws, the output before the input.
     */
    public static void copy(File destination, File source) throws IOException
    {
        InputStream in = new FileInputStream(source);
        try
        {
            OutputStream out = new FileOutputStream(destination);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // read gives -1 at end of file, and only the count bytes actually read in each
                // chunk are written.
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Returns the file path behind a file or content URI, or null when there is none.
     */
    public static String getPath(Context context, Uri uri)
    {
        // A file URI needs no lookup. equalsIgnoreCase is false for a null scheme, so such a URI
        // goes on to the resolver query.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
        {
            return uri.getPath();
        }
        String result = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor != null)
        {
            // An empty cursor, or a provider that does not return the DATA column, leaves the
            // result null instead of throwing.
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.MediaColumns.DATA) != -1)
            {
                result = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the number of free bytes on the file system holding the path.
     *
     * @throws IllegalArgumentException for a path that cannot be read
     */
    public static long getAvailableBytes(String path) throws IllegalArgumentException
    {
        File file = new File(path);
        // canRead is false for a path that does not exist, so a missing path throws here instead
        // of reporting 0 usable bytes.
        if (!file.canRead())
        {
            throw new IllegalArgumentException("Cannot read " + path);
        }
        return file.getUsableSpace();
    }
}
