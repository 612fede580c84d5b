/*
 * Starts NotificationService with the "on" command whenever a broadcast routed to this receiver
 * arrives, whatever its action or extras.
 */
package ca.rennevan.kickofflegends.extensions.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationServiceStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationService.startIt(context);
    }
}
