package emoji.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * A TextWatcher that lets EmojiCompat process the text changed in an edit text.
 */
public final class EmojiTextWatcher implements TextWatcher {

    /**
     * Edit text whose changes are processed.
     */
    public final EditText view;

    /**
     * Created lazily and handed to EmojiCompat while it is loading or in its default state.
     */
    public EmojiSpanHelper spanHelper;

    /**
     * Processing of changed text is skipped while this is false.
     */
    public boolean enabled;

    public EmojiTextWatcher(EditText view) {
        this.view = view;
        enabled = true;
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int size, int after) {
        // do nothing
    }

    /**
     * Processes the changed range when EmojiCompat is loaded, otherwise hands the span helper
     * to EmojiCompat while it is loading or in its default state.
     */
    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
        // Edit mode and a disabled watcher both skip all processing.
        if (view.isInEditMode() || !enabled) {
            return;
        }

        // Only changes that do not shrink the text are handled, so pure deletions are skipped.
        if (EmojiCompat.isConfigured()
                && before <= count
                && sequence instanceof Spannable) {
            switch (EmojiCompat.get().getLoadState()) {
                case EmojiCompat.LOAD_STATE_SUCCEEDED:
                    // Only the inserted range is processed; inserting 2 chars at 5 processes 5 to
                    // 7.
                    EmojiCompat.get().process((Spannable) sequence,
                            start,
                            start + count);
                    break;
                case EmojiCompat.LOAD_STATE_LOADING:
                case EmojiCompat.LOAD_STATE_DEFAULT:
                    // One helper is created on first need and reused for every later call.
                    if (spanHelper == null) {
                        spanHelper = new EmojiSpanHelper(view);
                    }
                    EmojiCompat.get().registerInitCallback(spanHelper);
                    break;
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // do nothing
    }

    /**
     * Once loading succeeded, processes the whole editable text of an attached edit text and
     * restores its selection afterwards.
     */
    public static void restoreSelection(EditText editText, int loadState) {
        // Any load state other than success leaves the text untouched.
        if (loadState != EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return;
        }

        if (editText == null) {
            return;
        }

        if (!editText.isAttachedToWindow()) {
            return;
        }

        final Editable editable = editText.getEditableText();

        // The selection is read before processing and written back afterwards, so the caret keeps
        // its place; a missing end is -1.
        final int start = Selection.getSelectionStart(editable);
        final int end = Selection.getSelectionEnd(editable);

        // A null editable yields range 0 to 0, and with both selection ends at -1 no selection is
        // set.
        EmojiCompat.get()
                .process(editable, 0, editable == null ? 0 : editable.length());

        // Each end is restored on its own; a single valid end gives a collapsed caret there.
        if (start >= 0 && end >= 0) {
            Selection.setSelection(editable, start, end);
        } else if (start >= 0) {
            Selection.setSelection(editable, start);
        } else if (end >= 0) {
            Selection.setSelection(editable, end);
        }
    }

}
