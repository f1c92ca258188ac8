package emoji.widget;

import androidx.emoji2.text.EmojiCompat;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.widget.TextView;

/**
 * Forwards to {@link EmojiTextViewHelperImpl} only once EmojiCompat has an instance.
 */
public final class EmojiTextViewHelper extends android.support.v4.media.session.a_2 {
    public final EmojiTextViewHelperImpl impl;

    public EmojiTextViewHelper(TextView textView) {
        super(0);
        impl = new EmojiTextViewHelperImpl(textView);
    }

    @Override
    public final void M(boolean b) {
        // Without an EmojiCompat instance, calls do nothing.
        if (EmojiCompat.isConfigured()) {
            impl.M(b);
        }
    }

    @Override
    public final void N(boolean b) {
        if (EmojiCompat.isConfigured()) {
            impl.N(b);
        } else {
            // The flag is still recorded, so G reports it and impl uses it once an instance
            // exists.
            impl.enabled = b;
        }
    }

    @Override
    public final boolean G() {
        return impl.enabled;
    }

    @Override
    public final TransformationMethod Q(TransformationMethod method) {
        // Until an instance exists, methods and filters pass through unchanged.
        return (!EmojiCompat.isConfigured())
                ? method : impl.Q(method);
    }

    @Override
    public final InputFilter[] A(InputFilter[] filters) {
        return (!EmojiCompat.isConfigured())
                ? filters : impl.A(filters);
    }
}
