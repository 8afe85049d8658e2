/*
 * Static checks for Android form widgets (text fields, spinners, radio groups, check boxes), each
 * returning true when the input passes. The text checks trim the input, clear any old error, and
 * on failure put a message on the widget; some also move focus to it. isName goes through isValid,
 * which reuses hasText for the empty case.
 */
package np.com.softwel.cosmos_csm;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.regex.Pattern;

public class Validation {

    // Regular Expression
    private static final String NAME_REGEX = "^[a-zA-Z ]+$";

    // Error Messages
    private static final String REQUIRED_MSG = "Required";
    private static final String NAME_MSG = "Alphabets Only";

    /**
     * Treats the spinner as unchosen when the trimmed text of its selected item equals the
     * placeholder text. It then marks the selected view with an empty error and moves focus there.
     * The spinner must have a selected item, because toString is called on it directly.
     */
    public static boolean checkValidSelectedItem(Spinner spinner, String unselectedName) {

        // The cast assumes the spinner's selected view is a TextView.
        TextView errorText = (TextView) spinner.getSelectedView();
        String selectedName = spinner.getSelectedItem().toString().trim();
        if (selectedName.equals(unselectedName)) {
            // The selected view can be null even when an item is selected, so setError is guarded.
            if (spinner.getSelectedView() != null) {
                errorText.setError("");
            }
            spinner.requestFocus();
            // Telling the parent that the spinner holds focus lets an enclosing scrolling
            // container bring it into view.
            spinner.getParent().requestChildFocus(spinner, spinner);
            return false;
        }
        return true;
    }


    /**
     * Returns true when any button in the group is checked; View.NO_ID means no selection.
     */
    public static boolean getCheckedRadioButtonId(RadioGroup radioGroup) {

        if (radioGroup.getCheckedRadioButtonId() != View.NO_ID) {
            return true;
        }
        return false;
    }


    /**
     * Returns false when the spinner sits on the given position, so the caller passes the index of
     * its placeholder. For example, position 0 with item 0 selected gives false. No error or focus
     * change is made.
     */
    public static boolean getSelectedItemPosition(Spinner spinner, int position) {
        if (spinner.getSelectedItemPosition() == position) {
            return false;
        }
        return true;
    }

    public static boolean hasText(EditText editText) {
        String text = editText.getText().toString().trim();
        // Clearing first keeps a field that is now filled from showing an old message.
        editText.setError(null);

        // length 0 means there is no text
        if (text.length() == 0) {
            editText.setError(REQUIRED_MSG);
            editText.requestFocus();
            editText.getParent().requestChildFocus(editText, editText);

            return false;
        }

        return true;
    }

    /**
     * Same as hasText, but with the caller's message, and it also shows that message in a Snackbar
     * on the field.
     */
    public static boolean hasText(EditText editText, String msg) {
        String text = editText.getText().toString().trim();
        editText.setError(null);
        if (text.length() == 0) {
            editText.setError(msg);
            editText.requestFocus();
            editText.getParent().requestChildFocus(editText, editText);

            Snackbar.make(editText, msg, Snackbar.LENGTH_LONG).show();

            return false;
        }

        return true;
    }

    public static boolean hasTextLength(EditText editText, String msg, int length) {
        String textLength = editText.getText().toString().trim();
        editText.setError(null);
        // The trimmed length must match exactly. With length 10, "98412" (5 characters) fails.
        // Focus is not moved.
        if (textLength.length() != length) {
            editText.setError(msg);
            return false;
        }
        return true;
    }

    public static boolean hasTextRoadCode(EditText editText) {
        String textLength = editText.getText().toString().trim();
        editText.setError(null);
        // The three tests together mean length other than 7, so "ABC1234" passes, while "ABC123"
        // or "ABC12345" gets "Required".
        if (textLength.length() == 0 || textLength.length() < 7 || textLength.length() > 7) {

            editText.setError(REQUIRED_MSG);
            return false;
        }
        return true;
    }

    /**
     * Fails only when the text parses as a number equal to zero, such as "0", "0.00" or "-0".
     * Empty text passes, and text that is not a number throws inside the try, leaving valid true.
     * No error message is set.
     */
    public static boolean hasTextZero(EditText editText) {
        String textZero = editText.getText().toString().trim();
        editText.setError(null);
        boolean valid = true;
        try {
            if (textZero.length() > 0) {
                if (Double.parseDouble(textZero) == 0) {
                    valid = false;
                } else {
                    valid = true;
                }
            } else {
                valid = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    public static boolean hasZeroValue(EditText editText, String message) {
        String zeroValue = editText.getText().toString().trim();
        editText.setError(null);
        boolean valid = true;
        try {
            // Integer parsing: "0" and "000" fail with the message. Empty text, "0.0" or "abc"
            // throw, are caught, and return true.
            if (Integer.parseInt(zeroValue) == 0) {
                valid = false;
                editText.setError(message);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    public static boolean isChecked(CheckBox checkBox) {

        // The error is cleared when checked and set to "Required" when not, so calling this again
        // refreshes the box's state.
        if (checkBox.isChecked()) {
            checkBox.setError(null);
        }
        if (!checkBox.isChecked()) {
            checkBox.setError(REQUIRED_MSG);
            return false;
        }
        return true;
    }

    public static boolean isName(EditText editText, boolean required) {

        return isValid(editText, NAME_REGEX, NAME_MSG, required);
    }

    /**
     * When required is false, both checks are skipped and any text, even text that breaks the
     * pattern, returns true. The pattern is matched against the trimmed text, so " Ram " passes as
     * a name.
     */
    public static boolean isValid(EditText editText, String regex, String errMsg, boolean required) {

        String text = editText.getText().toString().trim();
        editText.setError(null);

        // text required and editText is blank, so return false
        if (required && !hasText(editText)) return false;

        // pattern doesn't match so return false
        if (required && !Pattern.matches(regex, text)) {
            editText.setError(errMsg);
            return false;
        }

        return true;
    }

}
