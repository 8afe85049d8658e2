package factory;

public final class StringBuilderFactory {
    public static StringBuilder create(String value) {
        return new StringBuilder(value);
    }
}
