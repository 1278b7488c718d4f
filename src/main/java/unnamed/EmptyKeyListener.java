/*
 * Does nothing on confirm, dismiss or cancel, whatever the result.
 */
package unnamed;

final class EmptyKeyListener implements DialogListener {

	public final void onConfirm(int result) {
	}

	public final void onDismiss(int result) {
	}

	public final void onCancel(int result) {
	}
}
