/*
 * Returns the text length plus increment; a null value counts as "null", which has length 4.
 */
package length;

public final class StringLength {
    public static int lengthPlus(String value, int increment) {
        String text = String.valueOf(value);
        return text.length() + increment;
    }
}
