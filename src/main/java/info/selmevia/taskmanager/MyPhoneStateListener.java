/*
 * Receives signal strength changes and only passes each one on to PhoneStateListener; the
 * constructor takes a context it does not keep.
 */
package info.selmevia.taskmanager;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

public class MyPhoneStateListener extends PhoneStateListener
{
	public MyPhoneStateListener(Context context)
	{
	}
	
	@Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) 
	{
          super.onSignalStrengthsChanged(signalStrength);
    }
}
