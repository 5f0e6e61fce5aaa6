package com.cyvonix.android.ui;

import mono.android.IGCUserPeer;

public class RdioAppWidgetProviderLarge extends RdioAppWidgetProvider implements
		IGCUserPeer
{
	static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The method list is empty, so no method of this class calls into native code.
		mono.android.Runtime.register ("Rdio.Android.Widget.PlayerWidgetLarge, Rdio.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", RdioAppWidgetProviderLarge.class, __md_methods);
	}


	public RdioAppWidgetProviderLarge () throws java.lang.Throwable
	{
		super ();
		// Activation runs only for instances of exactly this class, not subclasses.
		if (getClass () == RdioAppWidgetProviderLarge.class)
			mono.android.TypeManager.Activate ("Rdio.Android.Widget.PlayerWidgetLarge, Rdio.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}

	java.util.ArrayList refList;
	/**
	 * Objects stay held until cleared; the list is created on the first add.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
