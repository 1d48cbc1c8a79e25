/*
 * Callback receiving a PinField and its text when Back is released.
 */
package lt.lanlelin.protegus2;

public interface EditTextImeBackListener {
    void onImeBack(PinField ctrl, String text);
}
