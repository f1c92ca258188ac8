package emoji.widget;

import android.text.InputFilter;
import android.text.method.TransformationMethod;

/**
 * Common base of the emoji TextView helpers.
 */
public abstract class EmojiTextViewHelperBase {

    /** Called when the all-caps setting of the TextView changed. */
    public abstract void setAllCaps(boolean allCaps);

    /** Turns emoji processing on or off. */
    public abstract void setEnabled(boolean enabled);

    /** Whether emoji processing is on. */
    public abstract boolean isEnabled();

    /** Wraps or unwraps a transformation method for the current state. */
    public abstract TransformationMethod wrapTransformationMethod(TransformationMethod method);

    /** Adds or removes the emoji input filter for the current state. */
    public abstract InputFilter[] getFilters(InputFilter[] filters);
}
