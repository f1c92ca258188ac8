package emoji.widget;

import E.w_2;
import O.EmojiCompat;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.nio.ByteBuffer;

/**
 * InputConnection wrapper that lets EmojiCompat handle deletions and reports its metadata
 * in the editor extras.
 */
public final class EmojiInputConnection extends InputConnectionWrapper {

    public final EditText editText;
    public final V0.g_2 deleteHandler;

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
        deleteHandler = new V0.g_2(8);

        // The extras are only written when an EmojiCompat instance exists and its load state is 1;
        // otherwise outAttrs is left untouched.
        if (EmojiCompat.j != null) {
            final EmojiCompat compat = EmojiCompat.a();
            if (compat.b() == 1) {
                if (outAttrs == null) {
                    return;
                }

                // Extras are created when absent, so the two puts below always have a bundle to
                // write into.
                if (outAttrs.extras == null) {
                    outAttrs.extras = new Bundle();
                }

                final O.f_2 helper = compat.e;
                // metadata version is the table field at vtable offset 4, or 0 when absent
                final w_2 metadataList = (P.b_2) ((E0.i_2) helper.c).a;
                final int versionOffset = metadataList.a(4);
                outAttrs.extras.putInt("android.support.text.emoji.emojiCompat_metadataVersion",
                        versionOffset != 0
                                ? ((ByteBuffer) metadataList.h).getInt(versionOffset + metadataList.e)
                                : 0);
                // replaceAll is always reported as false.
                outAttrs.extras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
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
        boolean isDeleted = V0.g_2.l(this, editText.getEditableText(),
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
        boolean isDeleted = V0.g_2.l(this, editText.getEditableText(),
                beforeLength, afterLength, true /*in codepoints*/);
        if (!isDeleted) {
            isDeleted = super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        }
        return isDeleted;
    }

}
