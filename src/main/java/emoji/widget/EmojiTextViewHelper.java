/*
 * Puts an EmojiCompat.isConfigured check in front of each call to an EmojiTextViewHelperImpl.
 * Without a configured EmojiCompat, setAllCaps does nothing, and transformation methods and filter
 * arrays come back unchanged. In that case setEnabled only stores the flag in impl. isEnabled
 * always reads impl.enabled, which starts true.
 */
package emoji.widget;

import androidx.emoji2.text.EmojiCompat;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.widget.TextView;

/**
 * Forwards to {@link EmojiTextViewHelperImpl} only once EmojiCompat has an instance.
 */
public final class EmojiTextViewHelper extends EmojiTextViewHelperBase {
    public final EmojiTextViewHelperImpl impl;

    public EmojiTextViewHelper(TextView textView) {
        impl = new EmojiTextViewHelperImpl(textView);
    }

    @Override
    public final void setAllCaps(boolean allCaps) {
        if (EmojiCompat.isConfigured()) {
            impl.setAllCaps(allCaps);
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        if (EmojiCompat.isConfigured()) {
            impl.setEnabled(enabled);
        } else {
            // The flag is still recorded, so isEnabled reports it and impl uses it once an instance
            // exists.
            impl.enabled = enabled;
        }
    }

    @Override
    public final boolean isEnabled() {
        return impl.enabled;
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod method) {
        // When EmojiCompat is not configured, the given method is returned as is, null included.
        return (!EmojiCompat.isConfigured())
                ? method : impl.wrapTransformationMethod(method);
    }

    @Override
    public final InputFilter[] getFilters(InputFilter[] filters) {
        // When EmojiCompat is not configured, the same array comes back with no emoji filter added
        // or removed.
        return (!EmojiCompat.isConfigured())
                ? filters : impl.getFilters(filters);
    }
}
