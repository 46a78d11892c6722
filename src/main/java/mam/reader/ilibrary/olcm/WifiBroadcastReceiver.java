/*
 * Turns each connectivity broadcast into a connected flag and passes it to the listener held in
 * the static field, if there is one.
 */
package mam.reader.ilibrary.olcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static and shared by every receiver instance; setting it again replaces the previous
     * listener.
     */
    public static WifiReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (connectivityReceiverListener != null) {
            // No active network counts as not connected.
            connectivityReceiverListener.onNetworkConnectionChanged(network != null && network.isConnected());
        }
    }

    public interface WifiReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
