package com.torvetor.Controllers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File-system path of a content URI, read from the MediaStore DATA column. Each method returns
 * null when no path can be found.
 */
public class RealPathUtil {

    public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri) {
        return queryData(context, uri, null, null);
    }

    public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
        return queryData(context, uri, null, null);
    }

    // Storage Access Framework URIs: the document id ends with the MediaStore _id, e.g. "image:12".
    // Other content URIs, such as the picker's content://media/..., hold the DATA column themselves.
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        String documentId;
        try {
            documentId = DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException e) {
            // not a document URI
            return queryData(context, uri, null, null);
        }
        String[] split = documentId.split(":");
        return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media._ID + "=?", new String[] { split[split.length - 1] });
    }

    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        String path = null;
        int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column != -1 && cursor.moveToFirst()) {
            path = cursor.getString(column);
        }
        cursor.close();
        return path;
    }
}
