/*
 * On each broadcast, fetches the shared KolData instance and only logs whether its isActive flag
 * is set.
 */
package ca.rennevan.kickofflegends.extensions.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ca.rennevan.kickofflegends.models.KolData;

public class NotificationReceiver extends BroadcastReceiver{

    private KolData kolData;

    @Override
    public void onReceive(Context context, Intent intent){

        kolData = KolData.get();
        // Both branches log only; neither one starts anything.
        if(!kolData.isActive){
            Log.i("RECEIVER", "Isn't active so starting the background service");
        }else{
            Log.i("RECEIVER", "Is active so not starting the background service");
        }
    }
}
