/*
 * Builds a detail screen for one message from the positional params array. On first entry, an
 * unread message (params[5] "false") lowers the unread count shown in the title of the screen on
 * top of ScreenStack. It also marks that screen's selected item as read. Then every cached page of
 * the unread-message list is deleted and a readMessage request is queued. Navigation value 2
 * queues an unbook request for the content id in params[9], and onDataReceived reports code 2 with
 * a toast.
 */
package unnamed;

public final class MessageDetailPage extends ContentPage {
    public MessageDetailPage(int containerType, int itemType, String[] args) {
        super(containerType, itemType, args);
    }

    public final void onEnter(int nav) {
        switch (nav) {
            case 1:
                screen.title = "\u6d88\u606f\u8be6\u60c5";
                params[0] = "/mess_icons2.png";
                screen.setLabels(new String[]{null, "\u8fd4\u56de"});
                onUpdate(nav);
                screen.layout();

                String messageRead = params[5];
                if ("false".equals(messageRead)) {
                    // 更新消息计数
                    TitleItem titleItem =
                            (TitleItem) (ScreenStack.getInstance().peekTop().getItems().lastElement());
                    // The counter is kept as text, so "5" becomes "4" and the title is rebuilt as
                    // count/total.
                    int currentCount = Integer.parseInt(titleItem.labels[0]);
                    titleItem.labels[0] = Integer.toString(currentCount - 1);
                    titleItem.setText(new StringBuffer("\u6700\u65b0\u6d88\u606f\uff1a")
                            .append(titleItem.labels[0]).append("/").append(titleItem.labels[1]).append("\u6761").toString());
                    // 更新列表项
                    NavigationItem navItem =
                            (NavigationItem) ScreenStack.getInstance().peekTop().getItems().elementAt(
                                    ScreenStack.getInstance().peekTop().selectedIndex);
                    navItem.labels[5] = "changeToTrue";
                    navItem.imageSpec[0] = "/mess_icons2.png";
                }

                super.onReturn(nav);

                // Setting params[5] to "true" afterwards means this cache clearing and request
                // happen only once per entry.
                if ("changeToTrue".equals(params[5])) {
                    String cacheKey = new StringBuffer("getMessage").append(urlBase).append("?isDelete=false&isRead=false&").toString();
                    // 清除未读消息列表各页的缓存
                    int pageCount = (Integer.parseInt(params[10]) - 1) / Integer.parseInt(params[11]) + 1;
                    for (int page = 0; page < pageCount; page++) {
                        StringBuffer pageKey = new StringBuffer(cacheKey).append("start=")
                                .append(Integer.parseInt(params[11]) * page + 1).append("&count=").append(params[11]);
                        RecordStoreManager.getInstance().delete(pageKey.toString(), false);
                    }
                    params[5] = "true";
                    String readMessageUrl = new StringBuffer(urlBase).append("?messageID=").append(params[3]).toString();
                    queueRequest("readMessage", readMessageUrl, 10, 3);
                }
                break;
            case 2:
                String unbookUrl = new StringBuffer(urlBase).append("?contentId=").append(params[9]).toString();
                queueRequest("unbookUpdate", unbookUrl, nav, 4);
                break;
        }
    }

    protected final void onUpdate(int type) {
        if (type == 1) {
            UiItem loadingView = new LoadingView(2, new String[]{"/mess_icons2.png", null, null}, 17, Theme.fontHeight + 4);
            screen.addItem(loadingView);
            String content = params[8];
            int messageType = Integer.parseInt(params[4]);
            // Types 2 to 4 and 9 are shown in parts. The header is the text before the first char
            // 12302, and the body is the text after the first char 12303.
            if ((messageType >= 2 && messageType <= 4) || messageType == 9) {
                UiItem headerText = new TextItem(content.substring(0, content.indexOf(12302)), 17);
                screen.addItem(headerText);
                // The header takes the loading view's top so both sit on the same row.
                headerText.top = loadingView.top;
                if (params[12] != null) {
                    String[] linkParams = new String[2];
                    linkParams[1] = params[9];
                    // The link's first argument depends on the type: type 3 gives -16, type 2
                    // gives -19, and every other type here gives -17.
                    if (messageType == 3) {
                        linkParams[0] = "-16";
                    } else if (messageType == 2) {
                        linkParams[0] = "-19";
                    } else {
                        linkParams[0] = "-17";
                    }
                    NavigationItem linkItem = new NavigationItem(params[12], 15, 1, linkParams, 0);
                    linkItem.singleLine = false;
                    // The link is as wide as its text, but never more than screen width minus 10.
                    if (Theme.screenWidth - 10 < Theme.normalFont.stringWidth(params[12])) {
                        linkItem.width = Theme.screenWidth - 10;
                    } else {
                        linkItem.width = Theme.normalFont.stringWidth(params[12]);
                    }
                    screen.addItem(linkItem);
                }
                int messageStart = content.indexOf(12303) + 1;
                // The body is added only if at least two chars follow the marker. With length 10
                // and the marker at 8, start is 9 and nothing is added.
                if (messageStart < content.length() - 1) {
                    screen.addItem(new TextItem(content.substring(messageStart)));
                }
                if (messageType == 2) {
                    screen.addItemOffset(new TextItem(params[6]), 0, 15);
                    // The button is built with 2, the same value onEnter treats as the unbook
                    // request.
                    screen.addItemOffset(new ButtonWidget("\u53d6\u6d88\u9884\u8ba2", mode, 2, params), 0, 15);
                } else {
                    screen.addItemOffset(new NavigationItem("\u7559\u8a00\uff1a"), 0, 20);
                    if (params[7] != null) {
                        screen.addItem(new TextItem(params[7]));
                    }
                }
            } else {
                UiItem contentText = new TextItem(content, 17);
                screen.addItem(contentText);
                contentText.top = loadingView.top;
            }
            // Type 2 already showed params[6] above the button, so the date line is skipped for
            // it.
            if (messageType != 2) {
                String date = new StringBuffer(" \n").append(params[6]).toString();
                screen.addItem(new TextItem(date));
            }
        }
    }

    public final void onDataReceived(byte[] data, int code) {
        if (code == 2) {
            String message = "\u53d6\u6d88\u9884\u8ba2\u66f4\u65b0\u6210\u529f";
            MenuPanel.showToast(message);
        }
    }
}
