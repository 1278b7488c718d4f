package unnamed;

public interface DialogListener {

    void onConfirm(int p0);

    void onDismiss(int p0);

    void onCancel(int p0);
}
