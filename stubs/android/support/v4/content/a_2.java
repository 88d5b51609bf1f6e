// Stand-in for the obfuscated support-library name of ContextCompat (android.support.v4.content).
package android.support.v4.content;

public class a_2 extends ContextCompat {
}
