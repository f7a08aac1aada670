/*
 * Stand-in for the dependency-injection runtime's provider interface (outside code; the
 * obfuscated names are the ones the app's generated factories use): V() hands out the object.
 */
package a.a;

public interface b_2 {
    Object V();
}
