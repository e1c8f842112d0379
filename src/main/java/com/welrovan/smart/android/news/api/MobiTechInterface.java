/*
 * Reports whether the device has a connected network, using a different check for each API level,
 * and returns false for a null context, a missing connectivity service or any exception thrown
 * during the check.
 */
package com.welrovan.smart.android.news.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class MobiTechInterface {
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}

		try {
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn == null) return false;
			// On API 23 and up only the active network counts, and it must use a cellular, Wi-Fi
			// or Ethernet transport.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network networkId = conn.getActiveNetwork();
				NetworkCapabilities ntwCapabilities = conn.getNetworkCapabilities(networkId);
				if (ntwCapabilities != null) {
					if (ntwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
							ntwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
							ntwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
						return true;
					}
				}
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Network[] networks = conn.getAllNetworks();
				NetworkInfo networkInfo;
				for (Network mNetwork : networks) {
					if (mNetwork != null) {
						networkInfo = conn.getNetworkInfo(mNetwork);
						if (networkInfo.isConnected()) {
							return true;
						}
					}
				}
			}
			else {
				// Below API 21, any connected entry in the full list wins; otherwise the active
				// network is checked.
				NetworkInfo[] allNetworkInfos = conn.getAllNetworkInfo();
				for (NetworkInfo ntwInfo : allNetworkInfos) {
					if (ntwInfo.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
				final NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
				return activeNetwork != null && activeNetwork.isConnected();

			}
		} catch (Exception e) {
			//do nothing;
		}
		// Reached when no check finds a connection, or when an exception was caught.
		return false;
	}
}
