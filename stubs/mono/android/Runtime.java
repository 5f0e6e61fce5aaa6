// Stand-in for the Mono for Android runtime class that peer classes register with. There is no
// managed runtime here: the peers' behaviour lives in Java, so registering does nothing.
package mono.android;

public final class Runtime {
	private Runtime() {}

	public static void register(String managedType, Class<?> javaClass, String methods) {
	}
}
