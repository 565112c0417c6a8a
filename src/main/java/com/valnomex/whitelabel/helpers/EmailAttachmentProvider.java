/*
 * Lets other apps read files from this app's cache directory through content URIs. Only openFile
 * does real work. It matches a URI of the provider's authority with a single path segment, checks
 * that the segment is a plain file name, and opens that file in the cache directory read-only. The
 * query, insert, update and delete methods do nothing, and getType returns null.
 */
package com.valnomex.whitelabel.helpers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class EmailAttachmentProvider extends ContentProvider {

  public UriMatcher uriMatcher;

  @Override
  public boolean onCreate() {
    if (getContext() == null) {
      return false;
    }

    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // The * pattern matches exactly one path segment of any text, so nested paths give NO_MATCH
    // and reach the exception at the end of openFile.
    uriMatcher.addURI("com.valnomex.wl.moped.EmailAttachmentProvider", "*", 1);

    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (uriMatcher.match(uri) == 1) {
      Context context = getContext();
      if (context != null) {
        String segment = uri.getLastPathSegment();
        // Only plain file names inside the cache directory may be opened
        if (segment != null && (segment.contains(File.separator) || segment.equals("..") || segment.equals("."))) {
          throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        String fileLocation = context.getCacheDir() + File.separator + segment;
        // The mode argument is ignored, so callers always get a read-only descriptor. A missing
        // file makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(new File(fileLocation), ParcelFileDescriptor.MODE_READ_ONLY);
      }
    }
    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public Uri insert(Uri uri, ContentValues contentValues) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }
}
