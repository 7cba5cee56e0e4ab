// Stand-in for the Facebook SDK 3.x FacebookDialog (a share service that is not rebuilt here).
// present() posts nothing; it records the dialog in lastPresented, where a caller can read what
// was to be shared.
package com.facebook.widget;

import android.app.Activity;

public class FacebookDialog {

    public static FacebookDialog lastPresented;

    public final String caption;
    public final String name;
    public final String link;
    public final String picture;

    private FacebookDialog(String caption, String name, String link, String picture) {
        this.caption = caption;
        this.name = name;
        this.link = link;
        this.picture = picture;
    }

    public void present() {
        lastPresented = this;
    }

    public static class ShareDialogBuilder {
        private String caption;
        private String name;
        private String link;
        private String picture;

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            this.picture = picture;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(caption, name, link, picture);
        }
    }
}
