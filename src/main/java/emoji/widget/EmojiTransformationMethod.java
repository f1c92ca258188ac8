package emoji.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * TransformationMethod that applies the method it wraps, then lets EmojiCompat process the
 * result once it is loaded.
 */
public final class EmojiTransformationMethod implements TransformationMethod {

    /**
     * The wrapped method; null when the TextView had none.
     */
    public final TransformationMethod originalMethod;

    public EmojiTransformationMethod(TransformationMethod originalMethod) {
        this.originalMethod = originalMethod;
    }

    @Override
    public final CharSequence getTransformation(CharSequence source, View view) {
        final CharSequence text = originalMethod == null
                ? source : originalMethod.getTransformation(source, view);
        if (text != null && EmojiCompat.isConfigured()
                && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return EmojiCompat.get().process(text);
        }
        return text;
    }

    @Override
    public final void onFocusChanged(View view, CharSequence sourceText, boolean focused,
            int direction, Rect previouslyFocusedRect) {
        if (originalMethod != null) {
            originalMethod.onFocusChanged(view, sourceText, focused, direction,
                    previouslyFocusedRect);
        }
    }
}
