/*
 * Stand-in for the phone's SMS inbox (content://sms/), registered for the authority "sms" with
 * Robolectric.setupContentProvider. It serves the "date" and "body" columns of the messages in
 * stubs/sms.txt (one a line: how many hours ago, a tab, the text), in the order that the query's
 * sortOrder asks of the date.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SmsInbox extends ContentProvider {
	/** The messages, one a line as in stubs/sms.txt; a test may set its own. */
	public List<String> messages = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/sms.txt"))) {
				if (!line.startsWith("#"))
					messages.add(line);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		long now = Calendar.getInstance().getTimeInMillis();
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String message : messages) {
			String[] parts = message.split("\t", 2);
			rows.add(new Object[] { now - (long) (Double.parseDouble(parts[0]) * 3600000L), parts[1] });
		}
		if (sortOrder != null && sortOrder.startsWith("date")) {
			Comparator<Object[]> byDate = Comparator.comparing(row -> (Long) row[0]);
			Collections.sort(rows, sortOrder.endsWith("DESC") ? byDate.reversed() : byDate);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] row : rows) {
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (String column : projection)
				builder.add(column.equals("date") ? row[0] : column.equals("body") ? row[1] : null);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
