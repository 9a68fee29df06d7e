package com.briridor.miniphone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The device's media store (the album) under Robolectric: rows with a file each. */
public class HostMediaStore extends ContentProvider {
  public final Map<Long, ContentValues> rows = new LinkedHashMap<>();
  private long nextId = 1;

  @Override
  public boolean onCreate() {
    return true;
  }

  public File fileOf(long id) {
    File dir = new File(getContext().getCacheDir(), "host-media-store");
    dir.mkdirs();
    return new File(dir, id + "-" + rows.get(id).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = nextId++;
    rows.put(id, new ContentValues(values));
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    long id = ContentUris.parseId(uri);
    if (!rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(fileOf(id), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row == null) return 0;
    row.putAll(values);
    return 1;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return new MatrixCursor(projection == null ? new String[] {MediaStore.MediaColumns._ID} : projection);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
