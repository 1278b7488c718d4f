package unnamed;

public final class HelpScreen extends ContentPage {

    public HelpScreen(final int n, final int n2, final String[] array) {
        super(n, n2, array);
        this.screen.setLabels(new String[] { null, "返回", null });
    }

    public final void onEnter(final int n) {
        if (n == 1) {
            RequestQueue.cancelByKey(-1);
            this.screen.title = "帮助";
            final String text = ImageUtil.readResourceText("/help.txt");
            for (int i = 0; i < 10; ++i) {
                final int n2 = text.indexOf(i + 1001 + "=") + 5;
                final int n3 = text.indexOf("\n", n2) - 1;
                final String substring = text.substring(n2, n3);
                final int n4 = n3 + 2;
                final String body;
                if (i == 9) {
                    body = text.substring(n4);
                } else {
                    body = text.substring(n4, text.indexOf(i + 1002 + "="));
                }
                final TitleItem headerBar = new TitleItem(substring, true, true);
                headerBar.commandIndex = 2;
                headerBar.commandType = 25;
                headerBar.labels = new String[] { substring, body };
                screen.addItem(headerBar);
            }
        } else if (n == 2) {
            this.screen.title = this.params[0];
            this.screen.addItem(new TextItem(this.params[1], 0));
        }
        this.screen.layout();
        super.onReturn(n);
    }
}
