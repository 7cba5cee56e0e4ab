// Stand-in for RecipientEntry of the com.android.ex.chips library (a fork no registry serves):
// one e-mail address of a contact, or one typed address.
package com.android.ex.chips;

import android.net.Uri;

public class RecipientEntry {
    private final String displayName;
    private final String destination;
    private final long contactId;
    private final Uri photoThumbnailUri;

    RecipientEntry(String displayName, String destination, long contactId, Uri photoThumbnailUri) {
        this.displayName = displayName;
        this.destination = destination;
        this.contactId = contactId;
        this.photoThumbnailUri = photoThumbnailUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDestination() {
        return destination;
    }

    public long getContactId() {
        return contactId;
    }

    public Uri getPhotoThumbnailUri() {
        return photoThumbnailUri;
    }
}
