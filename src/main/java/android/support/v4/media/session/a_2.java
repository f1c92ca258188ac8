package android.support.v4.media.session;

import android.text.InputFilter;
import android.text.method.TransformationMethod;

/**
 * Common base of the emoji TextView helpers.
 */
public abstract class a_2 {

    /**
     * @param kind selects which of the helpers this is; the base keeps no state for it
     */
    public a_2(int kind) {
    }

    /** Called when the all-caps setting of the TextView changed. */
    public abstract void M(boolean allCaps);

    /** Turns emoji processing on or off. */
    public abstract void N(boolean enabled);

    /** Whether emoji processing is on. */
    public abstract boolean G();

    /** Wraps or unwraps a transformation method for the current state. */
    public abstract TransformationMethod Q(TransformationMethod method);

    /** Adds or removes the emoji input filter for the current state. */
    public abstract InputFilter[] A(InputFilter[] filters);
}
