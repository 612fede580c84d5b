/*
 * Stand-in for the App Indexing library's Action (see AppIndex): a user action on a Thing, kept as given.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    final String type;
    final Thing object;
    final String status;

    Action(String type, Thing object, String status) {
        this.type = type;
        this.object = object;
        this.status = status;
    }

    /** An action on the content titled title, shown in the app at appUri (webUrl is not kept: nothing is indexed). */
    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Builder(type).setObject(new Thing.Builder().setName(title).setUrl(appUri).build()).build();
    }

    public static class Builder {
        private final String type;
        private Thing object;
        private String status;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String status) {
            this.status = status;
            return this;
        }

        public Action build() {
            return new Action(type, object, status);
        }
    }
}
