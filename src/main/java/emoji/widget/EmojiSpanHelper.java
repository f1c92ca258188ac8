package emoji.widget;

import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * Waits for EmojiCompat to finish loading, then has the whole text of its edit text processed,
 * keeping the selection.
 */
public final class EmojiSpanHelper extends EmojiCompat.InitCallback {

    public final EditText editText;

    public EmojiSpanHelper(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void onInitialized() {
        EmojiTextWatcher.restoreSelection(editText, EmojiCompat.get().getLoadState());
    }
}
