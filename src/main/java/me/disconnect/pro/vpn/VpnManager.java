/*
 * Starts and stops the VPN through the shared implementation from VPNProvider. Credentials, port
 * set and gateway come from DisconnectPrefs, and the config text comes from a raw resource.
 * connectVPN reads all of them again on each call, so preference changes take effect on the next
 * connect.
 */
package me.disconnect.pro.vpn;

import android.content.Context;

import me.disconnect.pro.DisconnectConfig;
import me.disconnect.pro.DisconnectPrefs;
import me.disconnect.pro.R;
import me.disconnect.pro.Utils;
import me.disconnect.securefi.engine.VPNImplementation;

public class VpnManager
{
	private Context mContext;
	private VPNImplementation mVPNImplementation;
	private DisconnectPrefs mPrefs;
	
	public VpnManager(Context aContext)
	{
		mContext = aContext;
		mVPNImplementation = VPNProvider.getInstance(aContext);
		mPrefs = new DisconnectPrefs(aContext);
	}
	
	public void connectVPN()
	{	
		String username = mPrefs.getUserName();
		String password = mPrefs.getPassword();
		
		String configFile = Utils.readTextFile(mContext, R.raw.securewirelessconfig);
		
		
		String gateway = getServerGateway();
		int[] ports;
		
		// The aggressive browsing preference switches to DisconnectConfig's alternate port list.
		if (mPrefs.getAggressiveBrowsing() == true)
			ports = DisconnectConfig.AGGRESSIVE_BROWSING_PORTS;
		else
			ports = DisconnectConfig.NORMAL_BROWSING_PORTS;
		
		mVPNImplementation.connect(username, password, gateway, 
				ports, null, null, null, null, configFile);
	}
	
	public void disconnectVPN()
	{
		mVPNImplementation.disconnect();
	}
	
	private String getServerGateway()
	{
		int locationIndex = mPrefs.getLocationIndex();	
		String[] locationArray = mContext.getResources().getStringArray(R.array.location_servers);
		// The saved location index must lie within the location_servers array, or this throws
		// ArrayIndexOutOfBoundsException.
		return locationArray[locationIndex];
	}
}
