/*
 * Forwards a Java cue-point listener callback to managed code. The static block registers the
 * class and its native method with the mono.android runtime, the constructor creates the managed
 * peer, and onCuePointReceived hands both arguments to the native method. refList holds Java
 * objects for the peer until cleared.
 */
package mono.com.brivalor.player;

public class MediaPlayer_OnCuePointReceivedListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
com.brivalor.player.MediaPlayer.OnCuePointReceivedListener
{
/** @hide */
	static final String __md_methods;
	static {
		// One newline-terminated entry per native method, naming the method, its JNI signature and
		// the handler that binds it.
		__md_methods = 
			"n_onCuePointReceived:(Lcom/brivalor/player/MediaPlayer;Landroid/os/Bundle;)V:GetOnCuePointReceived_Lcom_brivalor_player_MediaPlayer_Landroid_os_Bundle_Handler:BrivaLor.Player.MediaPlayer/IOnCuePointReceivedListenerInvoker, TritonSDK\n" +
			"";
		mono.android.Runtime.register ("BrivaLor.Player.MediaPlayer/IOnCuePointReceivedListenerImplementor, TritonSDK, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", MediaPlayer_OnCuePointReceivedListenerImplementor.class, __md_methods);
	}
	
	
	public MediaPlayer_OnCuePointReceivedListenerImplementor ()
		throws java.lang.Throwable
	{
		super ();
		// Subclasses skip this, so only a direct instance activates its peer here.
		if (getClass () == MediaPlayer_OnCuePointReceivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("BrivaLor.Player.MediaPlayer/IOnCuePointReceivedListenerImplementor, TritonSDK, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onCuePointReceived (com.brivalor.player.MediaPlayer p0, android.os.Bundle p1)
	{
		n_onCuePointReceived (p0, p1);
	}
	
	private native void n_onCuePointReceived (com.brivalor.player.MediaPlayer p0, android.os.Bundle p1);
	
	java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on the first add, so a peer that never adds references allocates no list.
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
