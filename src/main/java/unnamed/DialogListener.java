/*
 * Callbacks for the three ways a dialog can end, each given an int code.
 */
package unnamed;

public interface DialogListener {

    void onConfirm(int result);

    void onDismiss(int result);

    void onCancel(int result);
}
