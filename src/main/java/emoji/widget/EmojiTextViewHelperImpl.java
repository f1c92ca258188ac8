/*
 * Keeps a TextView's transformation method and input filters in step with the enabled flag. When
 * enabled, it wraps the transformation method in an EmojiTransformationMethod and appends its own
 * emojiInputFilter. When disabled, it unwraps the method and drops every EmojiInputFilter. Both
 * helpers return their input unchanged when there is nothing to do, so repeated calls add no
 * second wrapper and no second copy of the own filter. setEnabled applies both to the view after
 * storing the flag.
 */
package emoji.widget;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

/**
 * Adds or removes the emoji input filter and transformation method of a TextView.
 */
public final class EmojiTextViewHelperImpl extends EmojiTextViewHelperBase {

    public final TextView view;
    public boolean enabled;
    public final EmojiInputFilter emojiInputFilter;

    public EmojiTextViewHelperImpl(TextView textView) {
        this.view = textView;
        this.enabled = true;
        this.emojiInputFilter = new EmojiInputFilter(textView);
    }

    @Override
    public final void setAllCaps(boolean processNow) {
        // Only true re-applies the wrapping to the current transformation method; false leaves the
        // view untouched.
        if (processNow) {
            view.setTransformationMethod(wrapTransformationMethod(view.getTransformationMethod()));
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // The flag is stored first because both helpers below read it.
        this.enabled = enabled;
        view.setTransformationMethod(wrapTransformationMethod(view.getTransformationMethod()));
        view.setFilters(getFilters(view.getFilters()));
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod method) {
        if (enabled) {
            if (method instanceof EmojiTransformationMethod) {
                // already wrapped
                return method;
            } else if (method instanceof PasswordTransformationMethod) {
                // password transformation methods are not wrapped
                return method;
            } else {
                // The wrapper keeps the given method as originalMethod, and the disabled branch
                // returns that method.
                return new EmojiTransformationMethod(method);
            }
        } else if (method instanceof EmojiTransformationMethod) {
            // Unwraps one level, restoring the method that was wrapped.
            return ((EmojiTransformationMethod) method).originalMethod;
        } else {
            return method;
        }
    }

    @Override
    public final InputFilter[] getFilters(InputFilter[] filters) {
        if (enabled) {
            for (InputFilter filter : filters) {
                // This is an identity check against this helper's own filter, so an
                // EmojiInputFilter from another instance is not detected.
                if (filter == emojiInputFilter) {
                    return filters;
                }
            }
            // Example: [A, B] becomes [A, B, emojiInputFilter], a new array of length 3.
            InputFilter[] newArray = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, newArray, 0, filters.length);
            newArray[filters.length] = emojiInputFilter;
            return newArray;
        }

        // every emoji filter is removed, keyed by its index
        SparseArray<InputFilter> emojiFilters = new SparseArray<>(1);
        for (int i = 0; i < filters.length; i++) {
            final InputFilter inputFilter = filters[i];
            if (inputFilter instanceof EmojiInputFilter) {
                emojiFilters.put(i, inputFilter);
            }
        }

        // There is nothing to remove, so the same array is returned without copying.
        if (emojiFilters.size() == 0) {
            return filters;
        }

        // Example: [A, E1, B, E2] records keys 1 and 3, so the new array has length 2 and holds
        // [A, B] in their old order.
        InputFilter[] newArray = new InputFilter[filters.length - emojiFilters.size()];
        int newArrayIndex = 0;
        for (int i = 0; i < filters.length; i++) {
            if (emojiFilters.indexOfKey(i) < 0) {
                newArray[newArrayIndex++] = filters[i];
            }
        }
        return newArray;
    }

}
