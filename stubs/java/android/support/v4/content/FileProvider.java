/* Stand-in for the Android support library v4 (Maven Central has no version with this class).
 * Content URIs for files under the roots that the provider's meta-data
 * android.support.FILE_PROVIDER_PATHS names (files-path, external-path, external-files-path), and, as the
 * provider declared in the manifest, the files behind them for the app that gets the URI. */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {

	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

	public static Uri getUriForFile(Context context, String authority, File file) {
		String path = canonical(file);
		// Iterating the HashMap takes the first root that matches. The support library picks the
		// root with the longest matching path instead.
		for (Map.Entry<String, File> root : getRoots(context, authority).entrySet()) {
			String rootPath = canonical(root.getValue());
			if (path.startsWith(rootPath + "/")) {
				return new Uri.Builder().scheme("content").authority(authority).appendPath(root.getKey())
						.appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/")).build();
			}
		}
		throw new IllegalArgumentException("Failed to find configured root that contains " + path);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		File root = segments.isEmpty() ? null : getRoots(getContext(), uri.getAuthority()).get(segments.get(0));
		if (root == null) {
			throw new FileNotFoundException("No root for " + uri);
		}
		File file = new File(root, uri.getPath().substring(segments.get(0).length() + 2));
		// mode is ignored and the file is always opened read-only. The support library honours the
		// mode.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private static Map<String, File> getRoots(Context context, String authority) {
		Map<String, File> roots = new HashMap<String, File>();
		PackageManager pm = context.getPackageManager();
		ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		XmlResourceParser parser = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
		try {
			int type;
			while ((type = parser.next()) != XmlResourceParser.END_DOCUMENT) {
				if (type != XmlResourceParser.START_TAG) {
					continue;
				}
				String name = parser.getAttributeValue(null, "name");
				String path = parser.getAttributeValue(null, "path");
				File base = null;
				if ("files-path".equals(parser.getName())) {
					base = context.getFilesDir();
				} else if ("external-path".equals(parser.getName())) {
					base = Environment.getExternalStorageDirectory();
				} else if ("external-files-path".equals(parser.getName())) {
					base = ContextCompat.getExternalFilesDirs(context, null)[0];
				}
				if (base != null && name != null) {
					roots.put(name, path == null ? base : new File(base, path));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS, e);
		} finally {
			parser.close();
		}
		return roots;
	}

	private static String canonical(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// This stub gives null, while the support library returns a cursor with the file's display
		// name and size.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// The type is fixed here, while the support library derives it from the file extension.
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external deletes");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}
}
