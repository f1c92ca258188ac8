/*
 * Wraps another KeyListener so that delete and forward-delete presses reach EmojiCompat first,
 * which may remove an emoji as a whole. When EmojiCompat handles the press, the meta state is
 * adjusted and the delegate is skipped. Every other key press, and every key-up, meta-clear and
 * other event, goes straight to the delegate.
 */
package emoji.widget;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

public final class EmojiKeyListener implements KeyListener {

    public final KeyListener delegate;

    public EmojiKeyListener(KeyListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int getInputType() {
        return delegate.getInputType();
    }

    @Override
    public final boolean onKeyDown(View view, Editable text, int keyCode,
            KeyEvent event) {
        // delete and forward delete are offered to the emoji handling first
        final boolean res;
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            res = EmojiCompat.handleOnKeyDown(text, keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            res = EmojiCompat.handleOnKeyDown(text, keyCode, event);
        } else {
            res = false;
        }
        // adjustMetaAfterKeypress resets one-shot meta states, such as a single shift press, after
        // a key press that was handled here instead of by the delegate.
        if (res) {
            MetaKeyKeyListener.adjustMetaAfterKeypress(text);
        }
        // The delegate runs only when EmojiCompat did not handle the key, so a delete is never
        // applied twice.
        return res || delegate.onKeyDown(view, text, keyCode, event);
    }

    @Override
    public final boolean onKeyUp(View view, Editable text, int keyCode,
            KeyEvent event) {
        return delegate.onKeyUp(view, text, keyCode, event);
    }

    @Override
    public final void clearMetaKeyState(View view, Editable content,
            int states) {
        delegate.clearMetaKeyState(view, content, states);
    }

    @Override
    public final boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return delegate.onKeyOther(view, text, event);
    }
}
