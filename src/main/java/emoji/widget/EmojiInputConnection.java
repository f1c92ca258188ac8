package emoji.widget;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * InputConnection wrapper that lets EmojiCompat handle deletions and reports its metadata
 * in the editor extras.
 */
public final class EmojiInputConnection extends InputConnectionWrapper {

    public final EditText editText;

    /**
     * @param editText the EditText instance
     * @param target the wrapped InputConnection
     * @param outAttrs an EditorInfo instance whose extras receive the EmojiCompat metadata
     *
     * @see EditorInfo
     * @see InputConnection
     */
    public EmojiInputConnection(EditText editText, InputConnection target, EditorInfo outAttrs) {
        // A non-mutable wrapper, so the wrapped connection cannot be swapped for another target
        // later.
        super(target, false);
        this.editText = editText;

        // The extras are only written when EmojiCompat is configured and has loaded;
        // otherwise outAttrs is left untouched.
        if (EmojiCompat.isConfigured()) {
            final EmojiCompat compat = EmojiCompat.get();
            if (compat.getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
                if (outAttrs == null) {
                    return;
                }

                // Extras are created when absent, so the two puts below always have a bundle to
                // write into.
                if (outAttrs.extras == null) {
                    outAttrs.extras = new Bundle();
                }

                // updateEditorInfo puts the metadata version (0 when the metadata has none) and
                // replaceAll (false unless the config sets it).
                compat.updateEditorInfo(outAttrs);
            }
        }
    }

    /**
     * Lets EmojiCompat delete the surrounding text first and falls back to the wrapped
     * connection when it did not.
     */
    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // The emoji handler gets the first chance; the wrapped connection deletes only when it
        // returns false, so one request never deletes twice.
        boolean isDeleted = EmojiCompat.handleDeleteSurroundingText(this, editText.getEditableText(),
                beforeLength, afterLength, false /*in codepoints*/);
        if (!isDeleted) {
            isDeleted = super.deleteSurroundingText(beforeLength, afterLength);
        }
        return isDeleted;
    }

    /**
     * Lets EmojiCompat delete the surrounding text first and falls back to the wrapped
     * connection when it did not.
     */
    @Override
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        // Same as above, but the lengths are counted in code points instead of chars.
        boolean isDeleted = EmojiCompat.handleDeleteSurroundingText(this, editText.getEditableText(),
                beforeLength, afterLength, true /*in codepoints*/);
        if (!isDeleted) {
            isDeleted = super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        }
        return isDeleted;
    }

}
