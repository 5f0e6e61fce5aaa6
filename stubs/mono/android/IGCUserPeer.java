// Stand-in for the Mono for Android interface through which the runtime's garbage collector keeps
// a peer's referenced objects alive.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
