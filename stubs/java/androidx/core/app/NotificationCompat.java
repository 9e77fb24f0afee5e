/*
 * Stand-in for androidx.core's NotificationCompat (androidx is not served as a plain jar): only
 * the members this app calls, handed on to android.app.Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;
    public static final String CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE;

    public static class BigTextStyle {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // The platform builder taking a channel id needs API 26 or later, while androidx's
            // builder also runs on older releases.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }

        /**
         * A null style throws NullPointerException here, whereas androidx's
         * NotificationCompat.Builder accepts null and clears the style.
         */
        public Builder setStyle(BigTextStyle style) { builder.setStyle(style.style); return this; }

        public Builder setOngoing(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        public Builder setOnlyAlertOnce(boolean once) { builder.setOnlyAlertOnce(once); return this; }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }

        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }

        public Builder setCategory(String category) { builder.setCategory(category); return this; }

        public Builder setGroup(String group) { builder.setGroup(group); return this; }

        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Builder setDefaults(int defaults) { builder.setDefaults(defaults); return this; }

        public Builder setAutoCancel(boolean cancel) { builder.setAutoCancel(cancel); return this; }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        public Notification build() { return builder.build(); }
    }
}
