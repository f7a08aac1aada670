/*
 * Stand-in for the dependency-injection runtime's checks (outside code; obfuscated names kept):
 * Code(ref, message) returns ref, or throws NullPointerException(message) when ref is null.
 */
package a.a;

public final class c_2 {

    private c_2() {
    }

    public static Object Code(Object reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }
}
