package join;

public final class StringJoiner {
    /**
     * Joins the two parts with the separator between them.
     */
    public static String join(String first, String separator, String second) {
        return first + separator + second;
    }
}
