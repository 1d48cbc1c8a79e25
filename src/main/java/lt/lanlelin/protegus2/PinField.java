/*
 * Text field for PIN entry that tells a listener when Back is released, before the input method
 * acts on it. onKeyPreIme passes the field and its current text to the listener set through
 * setOnEditTextImeBackListener, then dispatches the key event as usual. With no listener set, Back
 * simply passes through.
 */
package lt.lanlelin.protegus2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Objects;

@SuppressLint("AppCompatCustomView")
public class PinField extends AppCompatEditText {

    private EditTextImeBackListener mOnImeBack;

    public PinField(Context context) {
        super(context);
    }

    public PinField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // requireNonNull throws NullPointerException if the field returns no text object
            // instead of handing the listener null.
            if (mOnImeBack != null)
                mOnImeBack.onImeBack(PinField.this, Objects.requireNonNull(this.getText()).toString());
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    @SuppressLint({"CanvasSize"})
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
