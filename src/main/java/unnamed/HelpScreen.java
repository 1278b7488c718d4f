/*
 * Content page that either lists help topics (mode 1) or shows one topic (mode 2), then lays out
 * and returns through ContentPage.onReturn. Mode 1 reads /help.txt and cuts it into ten entries
 * keyed 1001= to 1010=. Each entry becomes a TitleItem that carries its title and body as labels,
 * with command type 25 and index 2.
 */
package unnamed;

public final class HelpScreen extends ContentPage {

    public HelpScreen(final int mode, final int actionCode, final String[] params) {
        super(mode, actionCode, params);
        this.screen.setLabels(new String[] { null, "返回", null });
    }

    public final void onEnter(final int code) {
        if (code == 1) {
            RequestQueue.cancelByKey(-1);
            this.screen.title = "帮助";
            final String text = ImageUtil.readResourceText("/help.txt");
            for (int i = 0; i < 10; ++i) {
                // i + 1001 is summed before the "=" is appended, so i = 0 searches "1001="; the +5
                // skips the key and '='. For "1001=Intro\r\n", titleEnd is the index of '\r', so
                // the title is "Intro" and bodyStart skips "\r\n".
                final int titleStart = text.indexOf(i + 1001 + "=") + 5;
                final int titleEnd = text.indexOf("\n", titleStart) - 1;
                final String title = text.substring(titleStart, titleEnd);
                final int bodyStart = titleEnd + 2;
                final String body;
                // The tenth entry has no following key, so its body runs to the end of the text.
                if (i == 9) {
                    body = text.substring(bodyStart);
                } else {
                    body = text.substring(bodyStart, text.indexOf(i + 1002 + "="));
                }
                final TitleItem entry = new TitleItem(title, true, true);
                entry.commandIndex = 2;
                entry.commandType = 25;
                entry.labels = new String[] { title, body };
                screen.addItem(entry);
            }
        } else if (code == 2) {
            this.screen.title = this.params[0];
            this.screen.addItem(new TextItem(this.params[1], 0));
        }
        this.screen.layout();
        super.onReturn(code);
    }
}
