/*
 * Answers carrier questions through a platform subclass held in instance. determineIsCarrier first
 * looks for the name inside the current carrier name. For TELUS only, it then falls back to the
 * network code: MCC 302 plus a listed MNC counts as TELUS unless either carrier name contains
 * KOODO.
 */
package com.cyvonix.common.utils;

public abstract class CarrierInfoHelper
{
	protected static CarrierInfoHelper instance;

	public static final String CARRIER_NAME_TELUS = "TELUS";
	public static final String CARRIER_NAME_TMOBILE = "T-MOBILE";
	public static final String CARRIER_NAME_ATT = "AT&T";
	public static final String CARRIER_NAME_KOODO = "KOODO";

	public static final String TELUS_MCC = "302";
	public static final String[] TELUS_MNC_LIST = { "220" };

	public static String currentCarrierName()
	{
		return instance._currentCarrierName();
	}

	public static String currentIMSI()
	{
		return instance._currentIMSI();
	}

	public static boolean determineIsCarrier(String carrierName)
	{
		String mccmnc = instance._currentMCCMNC();
		// Case-sensitive substring match on the carrier name as given. Only the TELUS fallback
		// below uppercases carrierName.
		if (currentCarrierName().indexOf(carrierName) >= 0)
			return true;

		if (carrierName.toUpperCase().equals(CARRIER_NAME_TELUS))
		{
			for (int a = 0; a < TELUS_MNC_LIST.length; a++)
			{
				String mnc = TELUS_MNC_LIST[a];
				// For example, "302" + "220" gives "302220", which must equal the current MCC/MNC
				// string exactly.
				if ((TELUS_MCC + mnc).equals(mccmnc))
				{
					String info = instance._currentCarrierName() + instance._currentNetworkCarrierName();
					return !(info.toUpperCase().indexOf(CARRIER_NAME_KOODO) >= 0);
				}
			}
		}

		return false;
	}

	protected abstract String _currentCarrierName();
	protected abstract String _currentIMSI();
	protected abstract String _currentMCCMNC();
	protected abstract String _currentNetworkCarrierName();
}
