package com.cyvonix.android.ui;

import mono.android.IGCUserPeer;

public class RdioAppWidgetProviderIntermediate extends RdioAppWidgetProvider implements
		IGCUserPeer
{
	static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The method list is empty, so no method of this class calls into native code.
		mono.android.Runtime.register ("Rdio.Android.Widget.PlayerWidgetIntermediate, Rdio.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", RdioAppWidgetProviderIntermediate.class, __md_methods);
	}


	public RdioAppWidgetProviderIntermediate () throws java.lang.Throwable
	{
		super ();
		// Activation runs only for instances of exactly this class, not subclasses.
		if (getClass () == RdioAppWidgetProviderIntermediate.class)
			mono.android.TypeManager.Activate ("Rdio.Android.Widget.PlayerWidgetIntermediate, Rdio.Android, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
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
