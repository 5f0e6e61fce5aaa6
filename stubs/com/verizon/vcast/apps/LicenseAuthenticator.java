/*
 * Stand-in for the carrier's app-store licence SDK (VCast LicenseAuthenticator), which cannot be had.
 * It always refuses: every check answers an invalid licence, and there is no key or way to pass.
 */
package com.verizon.vcast.apps;

import android.content.Context;

public class LicenseAuthenticator
{
    public static final int LICENSE_INVALID = 52;

    public LicenseAuthenticator(Context context)
    {
    }

    public int checkLicense(String keyword)
    {
        return LICENSE_INVALID;
    }
}
