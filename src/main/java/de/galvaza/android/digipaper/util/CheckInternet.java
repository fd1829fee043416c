/*
 * Answers connectivity questions from the active network reported by ConnectivityManager: whether
 * it is online, and whether Wi-Fi is connected. testOnlineOrDie wraps isOnline and can warn the
 * user with an alert dialog. When a check fails, the network state, or the exception message, is
 * logged both to the Android log and to standard output.
 */
package de.galvaza.android.digipaper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.galvaza.android.R;

public class CheckInternet {

	/**
	 * Returns true only when an active network exists and is both available and connected. In
	 * every other case, including an exception, it logs the state and returns false.
	 */
	public static boolean isOnline(Context act){
		boolean ret = false; NetworkInfo networkInfo = null;
		String e = "false";
		try{
			ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = cm.getActiveNetworkInfo();
			if(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()){
				cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				return true;
			}
		}catch(Throwable t){
			e = "" + t.getMessage();
		}
		android.util.Log.i("isOnline", "isAvailable: "+(networkInfo != null ?
				(networkInfo.isAvailable()+" Connected: "+networkInfo.isConnected()+" isConnectedOrConnecting: "+networkInfo.isConnectedOrConnecting()):e));
		System.out.println("isAvailable: "+(networkInfo != null ?
				(networkInfo.isAvailable()+" Connected: "+networkInfo.isConnected()+" isConnectedOrConnecting: "+networkInfo.isConnectedOrConnecting()):e));
		return ret;
	}
	
	/**
	 * Once the active network is up, the result is the connected state of the Wi-Fi network info,
	 * and false if there is none. For example, an active mobile connection with Wi-Fi off gives
	 * false.
	 */
	public static boolean isWifi(Context act){
		boolean ret = false; NetworkInfo networkInfo = null;
		String e = "false";
		try{
			ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = cm.getActiveNetworkInfo();
			if(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()){
				 NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				System.out.println("Internet isAvailable: "+networkInfo.isAvailable()
						     +" Connected: "+networkInfo.isConnected()
						     +" isWifi: "+(ni!= null ? ni.isConnected() : "false"));
				return ni != null ? ni.isConnected() : false ;
				
			}
		}catch(Throwable t){
			e = "" + t.getMessage();
		}
		android.util.Log.i("Internet", "isAvailable: "+(networkInfo != null ?
				(networkInfo.isAvailable()+" Connected: "+networkInfo.isConnected()+" isConnectedOrConnecting: "+networkInfo.isConnectedOrConnecting()):e));
		System.out.println("Internet isAvailable: "+(networkInfo != null ?
				(networkInfo.isAvailable()+" Connected: "+networkInfo.isConnected()+" isConnectedOrConnecting: "+networkInfo.isConnectedOrConnecting()):e));
		return ret;
	}
	
	/**
	 * @param act
	 * @return true, wenn Netz OK
	 */
    public static boolean testOnlineOrDie(Activity act, boolean useDialog){
        try{
            if (!CheckInternet.isOnline(act)) {
            	if(useDialog){
					AlertDialog dialog = new AlertDialog.Builder(act)
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setTitle(R.string.internet_alert_title)
					    .setPositiveButton(R.string.internet_alert_OK, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					        }
					    })
					    .create();
					dialog.show();
            	}
            	return false;
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    	return true;
    }
    
    /**
     * @param act
     * @return true, wenn Netz OK
     */
    static public boolean testOnlineOrDie(Activity act){
    	// Same check, always with the alert dialog.
    	return testOnlineOrDie(act, true);
    }
}
