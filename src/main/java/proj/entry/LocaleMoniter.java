/*
 * A single broadcast receiver for ACTION_LOCALE_CHANGED, created on the first getInstance call.
 * The registered flag turns repeated register or unregister calls into no-ops, so the receiver is
 * registered with at most one context at a time. onReceive matches the action but then does
 * nothing.
 */
package proj.entry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LocaleMoniter extends BroadcastReceiver 
{
    private static LocaleMoniter instance = null;

    private boolean registered;

    public static LocaleMoniter getInstance()
    {
        if(instance == null)
        {
            instance =  new LocaleMoniter();
        }

        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        // compareTo returns 0 only when the action string equals ACTION_LOCALE_CHANGED.
        if(intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0)
        {
        }
    }

    private LocaleMoniter()
    {
        registered = false;
    }

    public void register(Context context)
    {
        if(registered == false)
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);  
            context.registerReceiver(this, filter);  
            registered = true;
        }
    }

    public void unregister(Context context)
    {
        if(registered == true)
        {
            context.unregisterReceiver(this);
            registered = false;
        }
    }
}
