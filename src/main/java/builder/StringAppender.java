/*
 * Appends the int and then the char to the caller's builder, and returns all of the builder's
 * text.
 */
package builder;

public final class StringAppender {
    public static String appendIntAndChar(StringBuilder builder, int value, char ch) {
        builder.append(value);
        builder.append(ch);
        return builder.toString();
    }
}
