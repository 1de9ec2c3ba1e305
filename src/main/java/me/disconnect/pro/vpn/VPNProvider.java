/*
 * Lazily builds one shared OpenVPN-backed implementation and returns it wrapped by
 * SynchronizedFactory.
 */
package me.disconnect.pro.vpn;

import android.content.Context;

import me.disconnect.securefi.engine.VPNImplementation;
import me.disconnect.securefi.openvpnlib.OpenVPNImplementation;

public class VPNProvider
{
	private static VPNImplementation mProvider;
	
	private VPNProvider()
	{
	}

	public static VPNImplementation getInstance(Context aContext)
	{
		// Only the first call's Context builds the provider, and later Context arguments are
		// ignored.
		if (mProvider == null)
			mProvider = new OpenVPNImplementation(aContext);

		return SynchronizedFactory.makeSynchronized(VPNImplementation.class, mProvider);
	}
}
