/*
 * Joins prefix, the fragment's string form and suffix; a null fragment or string is written as
 * "null".
 */
package concat;

import androidx.fragment.app.Fragment;

public final class FragmentConcat {
    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }
}
