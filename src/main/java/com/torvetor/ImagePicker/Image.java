/*
 * Holds an image's content Uri and orientation, plus an optional external-content Uri, as public
 * fields; the two-argument constructor leaves mExternalContentUri null.
 */
package com.torvetor.ImagePicker;

import android.net.Uri;

public class Image {
    public Uri mUri;
    public Uri mExternalContentUri;
    public int mOrientation;
    
    public Image(Uri uri, int orientation) {
    	mUri         = uri;
    	mOrientation = orientation;
    }
    public Image(Uri uri, int orientation, Uri externalContentUri) {
    	mUri                = uri;
    	mOrientation        = orientation;
    	mExternalContentUri = externalContentUri;
    }
}
