/*
 * Passes player state changes from Java to managed code. Loading the class registers it with the
 * mono.android runtime, together with the string that binds the native method to its managed
 * handler. Building a direct instance activates the managed peer, and each
 * onMediaPlayerStateChanged call passes the player and its new State through
 * n_onMediaPlayerStateChanged.
 */
package mono.com.brivalor.player;

public class MediaPlayer_OnMediaPlayerStateChangedListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
com.brivalor.player.MediaPlayer.OnMediaPlayerStateChangedListener
{
/** @hide */
	static final String __md_methods;
	static {
		__md_methods = 
			"n_onMediaPlayerStateChanged:(Lcom/brivalor/player/MediaPlayer;Lcom/brivalor/player/MediaPlayer$State;)V:GetOnMediaPlayerStateChanged_Lcom_brivalor_player_MediaPlayer_Lcom_brivalor_player_MediaPlayer_State_Handler:BrivaLor.Player.MediaPlayer/IOnMediaPlayerStateChangedListenerInvoker, TritonSDK\n" +
			"";
		mono.android.Runtime.register ("BrivaLor.Player.MediaPlayer/IOnMediaPlayerStateChangedListenerImplementor, TritonSDK, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", MediaPlayer_OnMediaPlayerStateChangedListenerImplementor.class, __md_methods);
	}
	
	
	public MediaPlayer_OnMediaPlayerStateChangedListenerImplementor ()
		throws java.lang.Throwable
	{
		super ();
		// Comparing the exact class keeps a subclass from activating the peer from this
		// constructor.
		if (getClass () == MediaPlayer_OnMediaPlayerStateChangedListenerImplementor.class)
			mono.android.TypeManager.Activate ("BrivaLor.Player.MediaPlayer/IOnMediaPlayerStateChangedListenerImplementor, TritonSDK, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onMediaPlayerStateChanged (com.brivalor.player.MediaPlayer p0, com.brivalor.player.MediaPlayer.State p1)
	{
		n_onMediaPlayerStateChanged (p0, p1);
	}
	
	private native void n_onMediaPlayerStateChanged (com.brivalor.player.MediaPlayer p0, com.brivalor.player.MediaPlayer.State p1);
	
	java.util.ArrayList refList;
	/**
	 * Adding an object keeps it reachable from Java for as long as this instance holds the list.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it, and does nothing if no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
