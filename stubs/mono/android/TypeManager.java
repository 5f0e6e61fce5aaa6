// Stand-in for the Mono for Android type manager that creates the managed half of a peer object.
// There is no managed runtime here, so activation does nothing.
package mono.android;

public final class TypeManager {
	private TypeManager() {}

	public static void Activate(String managedType, String signature, Object instance, Object[] parameters) {
	}
}
