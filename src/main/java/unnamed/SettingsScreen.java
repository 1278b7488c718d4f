package unnamed;

import com.huawei.mread.midlet.MReadMIDlet;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class SettingsScreen extends ContentPage implements IntCombiner {

    private ClientConfig userInfo;
    private ClientConfig updateInfo;
    private ChoiceList[] items2;
    private boolean checkingUpdate;
    private String[][] tipLines;
    private String pendingType;
    private int requestType;
    private boolean compactLayout;
    private ChoiceList currentItem;

    public SettingsScreen(final int n, final int n2, final String[] array) {
        super(n, n2, array);
        this.updateInfo = new ClientConfig();
        this.requestType = 2;
        if (ScreenStack.getInstance().peekTop().type == 37) {
            this.requestType = 4;
        }
        this.userInfo = RecordStoreManager.getInstance().getUserProfile();
        this.screen.setLabels(new String[] { "保存", "返回", null });
        this.screen.title = "设置";
        this.params = new String[] { this.userInfo.mode, this.userInfo.flagA, this.userInfo.status,
                                     this.userInfo.flagB, String.valueOf(this.userInfo.enabled), this.userInfo.level,
                                     this.userInfo.pageStyle };
        final int n3 = Theme.screenWidth - 20;
        final String[] wrapText = ImageUtil.wrapText("预订的图书更新后立即发送提示给您.",
            Theme.normalFont, n3);
        final String[] wrapText2 = ImageUtil.wrapText("发送时间:全天24小时.", Theme.normalFont, n3);
        final String[] wrapText3 = ImageUtil.wrapText("发送时间:8:00-20:00.", Theme.normalFont, n3);
        final String[] wrapText4 = ImageUtil.wrapText("每天8:00与20:00发送最新的图书更新提示.", Theme.normalFont, n3);
        final String[] tipLines = new String[wrapText.length + wrapText2.length];
        final String[] tipLines2 = new String[wrapText.length + wrapText3.length];
        System.arraycopy(wrapText, 0, tipLines, 0, wrapText.length);
        System.arraycopy(wrapText2, 0, tipLines, wrapText.length, wrapText2.length);
        System.arraycopy(wrapText, 0, tipLines2, 0, wrapText.length);
        System.arraycopy(wrapText3, 0, tipLines2, wrapText.length, wrapText3.length);
        this.tipLines = new String[][] { tipLines, tipLines2, wrapText4 };
        this.screen.keyHandler = this;
    }

    public final void onEnter(final int n) {
        final boolean progressVisible;
        if ((progressVisible = (n == 4)) && MenuPanel.isProgressVisible()) {
            return;
        }
        RequestQueue.cancelByKey(-1);
        if (progressVisible) {
            ScreenStack.getInstance().peekTop().leftLabel = null;
            this.checkingUpdate = true;
            this.showMessage("checkUpdate", ContentPage.urlBase, n, 2);
        } else if (n == 5) {
            this.params[0] = "0";
            this.params[1] = "0";
            this.params[2] = "0";
            this.params[3] = "0";
            this.params[4] = "true";
            this.params[5] = "3";
            this.params[6] = "1";
            this.onEnter(2);
        } else if (n == 1 || n == 2) {
            this.screen.clearItems();
            final String[] array = { "字体大小:", "声音开关:", "振动设置:", "阅读模式:", "预订更新:", "登录提示:",
                                     "互动提示:" };
            this.items2 = new ChoiceList[] {
                new ChoiceList(new String[][] { { "小", "0" }, { "大", "1" } }, this.params[0], 0, 3),
                new ChoiceList(new String[][] { { "开", "0" }, { "关", "1" } }, this.params[1], 1, 3),
                new ChoiceList(new String[][] { { "开", "0" }, { "关", "1" } }, this.params[3], 3, 3),
                new ChoiceList(new String[][] { { "白天", "0" }, { "夜间", "1" } }, this.params[2], 2, 3),
                new ChoiceList(new String[][] { { "24小时", "3" }, { "即时", "2" }, { "定时", "1" } }, this.params[5], 5, 3),
                new ChoiceList(new String[][] { { "开", "true" }, { "关", "false" } }, this.params[4], 4, 3),
                new ChoiceList(new String[][] { { "开", "1" }, { "关", "0" } }, this.params[6], 6, 3) };
            int valueX = 3;
            final int freeWidth;
            if ((freeWidth = Theme.screenWidth - Theme.charWidth - this.items2[0].height
                    - Theme.normalFont.stringWidth("阅读模式:") - 4) >= 8 * Theme.charWidth) {
                valueX = Theme.charWidth - 3;
            }
            int labelX;
            if ((labelX = (freeWidth - (Theme.charWidth * 3 + valueX + 6) >> 1) - 3) < 0) {
                this.compactLayout = true;
                labelX = 0;
                valueX = (Theme.screenWidth - this.items2[1].width - 4 >> 1) - 3;
            }
            for (int i = 0; i < 7; ++i) {
                final NavigationItem menuItem = new NavigationItem(array[i]);
                this.currentItem = this.items2[i];
                this.currentItem.labels = this.params;
                if (i == 4) {
                    this.screen.addItemOffset(menuItem, labelX, 20);
                    this.currentItem.setDetails(this.tipLines);
                } else {
                    this.screen.addItemOffset(menuItem, labelX, 10);
                }
                this.currentItem.owner = this.screen;
                if (!this.compactLayout) {
                    this.currentItem.centered = false;
                }
                this.screen.addItemOffset(this.currentItem, valueX, 0);
            }
            final UiItem listRow = new ButtonWidget("恢复默认", 10, 5, null);
            int buttonX;
            if ((buttonX = (Theme.screenWidth - (Theme.normalFont.stringWidth("恢复默认") << 1) - 20
                    - 4) / 3 - 3) < 0) {
                buttonX = (Theme.screenWidth - listRow.width - 4 >> 1) - 3;
            }
            this.screen.addItemOffset(listRow, buttonX, 10);
            final UiItem next;
            (next = new ButtonWidget("检查更新", 10, 4, null)).centered = false;
            this.screen.addItemOffset(next, buttonX, 0);
            this.onReturn(n);
            if ("0".equals(this.userInfo.level) && n == 1) {
                this.checkingUpdate = false;
                if (this.requestType == 4) {
                    MainCanvas.getInstance().dialogOpen = true;
                }
                this.showMessage("getUserInfo", ContentPage.urlBase, 8, this.requestType);
                this.screen.leftLabel = null;
            }
        }
    }

    protected final void refreshView(final int n) {
        if (n != 4 && n != 7 && n != 8) {
            super.refreshView(n);
        }
    }

    public final void onReturn(final int n) {
        RequestQueue.cancelByKey(this.actionCode);
        if (n != 1 && n != 2 && ScreenStack.getInstance().peekTop().type == 10) {
            this.screen.leftLabel = "保存";
            ScreenStack.getInstance().peekTop().leftLabel = "保存";
        }
        int index = 1;
        if (n != 1 && ScreenStack.getInstance().peekTop() != null) {
            index = ScreenStack.getInstance().peekTop().selectedIndex;
        }
        if (n == 4) {
            if (this.updateInfo.userName != null && !this.updateInfo.loggedIn) {
                if (this.updateInfo.extra == null || this.updateInfo.extra.length() < 1) {
                    this.updateInfo.extra = "检测到新版本,是否升级?";
                }
                this.showDialog(0, this.updateInfo.extra, "确定", "取消", 21);
            } else if (this.updateInfo.loggedIn) {
                if (this.updateInfo.extra == null || this.updateInfo.extra.length() < 1) {
                    this.updateInfo.extra = "检测到新版本,如不升级将不能登陆,请升级!";
                }
                this.showDialog(0, this.updateInfo.extra, "确定", "取消", 20);
            }
        } else if (n == 8 && ScreenStack.getInstance().peekTop().type == 10) {
            final Vector items;
            final int abs = Math.abs(Integer.parseInt(this.params[5]) - 3);
            ((ChoiceList) (items = ScreenStack.getInstance().peekTop().getItems()).elementAt(items.size() - 7)).setSelectedIndex(abs);
        } else if (n != 7 && n != 8) {
            this.screen.layout();
            this.resetScreen(this.screen);
            this.screen.moveTo(index, true);
        }
        this.resetState();
        if (n == 7) {
            this.saveSettings();
        }
    }

    protected final void showProgressState(final int n, final int n2) {
        if (!this.checkingUpdate) {
            super.showProgressState(n, n2);
            return;
        }
        if (n2 == 0) {
            this.loading = true;
            MenuPanel.startProgress("正在检测", 0, 100, 90, true);
            MainCanvas.getInstance().menuPending = true;
        }
    }

    protected final void onResponse(final int n, final int n2, final byte[] array) {
        this.screen.leftLabel = "保存";
        ScreenStack.getInstance().peekTop().leftLabel = "保存";
    }

    protected final void onXmlTag(final String s, final XmlReader responseParser, final int n) {
        responseParser.next();
        if (n == 4) {
            if ("updateVersion".equals(s)) {
                this.updateInfo.userName = responseParser.getText();
            } else if ("updateURL".equals(s)) {
                this.updateInfo.sessionKey = responseParser.getText();
            } else if ("updateMessage".equals(s)) {
                this.updateInfo.extra = responseParser.getText();
            } else if ("mustUpdate".equals(s)) {
                this.updateInfo.loggedIn = "true".equals(responseParser.getText());
            }
        } else if (n == 8) {
            if ("name".equals(s)) {
                this.pendingType = responseParser.getText();
            } else if ("value".equals(s) && "UpdateType".equals(this.pendingType)) {
                this.userInfo.level = responseParser.getText();
                RecordStoreManager.getInstance().setUserProfile(this.userInfo);
                this.params[5] = this.userInfo.level;
            }
        }
    }

    public final int combine(final int n, final int n2) {
        int n3;
        if (this.screen.focusedItem instanceof ChoiceList && ((ChoiceList) this.screen.focusedItem).expanded
            && (this.screen.leftLabel != null || n != 6)) {
            n3 = ((ChoiceList) this.screen.focusedItem).combine(n, n2);
        } else {
            if (n == 21) {
                this.screen.leftLabel = "保存";
            }
            switch (n) {
                case 6: {
                    if (this.screen.leftLabel != null && !MenuPanel.isToastVisible()) {
                        if ("0".equals(this.params[5])) {
                            this.params[5] = "3";
                        }
                        if (this.params[0].equals(this.userInfo.mode) && this.params[1].equals(this.userInfo.flagA)
                            && this.params[2].equals(this.userInfo.status) && this.params[3].equals(this.userInfo.flagB)
                            && this.params[4].equals(String.valueOf(this.userInfo.enabled))
                            && this.params[5].equals(this.userInfo.level)
                            && this.params[6].equals(this.userInfo.pageStyle)) {
                            MenuPanel.showToast("您未做任何修改");
                        } else if (!this.params[5].equals(this.userInfo.level)) {
                            final StringBuffer e;
                            (e = new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                            e.append("<Request><ModifyUserInfoReq><UserInfo>");
                            e.append("<totalRecordCount>").append(1).append("</totalRecordCount><ParameterList>");
                            e.append("<Parameter><name>UpdateType</name><value>").append(this.params[5])
                                .append("</value></Parameter>");
                            e.append("</ParameterList></UserInfo></ModifyUserInfoReq></Request>");
                            this.screen.leftLabel = null;
                            this.checkingUpdate = false;
                            this.pendingType = this.params[5];
                            this.openRequest(e.toString().getBytes(), "modifyUserInfo", ContentPage.urlBase, null, 7, 2);
                        } else {
                            this.pendingType = null;
                            this.saveSettings();
                        }
                    }
                    n3 = -101;
                    return n3;
                }
                case 7: {
                    if (this.params[0].equals(this.userInfo.mode) && this.params[1].equals(this.userInfo.flagA)
                        && this.params[2].equals(this.userInfo.status) && this.params[3].equals(this.userInfo.flagB)
                        && this.params[4].equals(String.valueOf(this.userInfo.enabled))
                        && this.params[5].equals(this.userInfo.level)
                        && this.params[6].equals(this.userInfo.pageStyle)) {
                        this.showObject(null);
                    } else {
                        this.showDialog(0, "设置未保存,确定取消?", "确定", "取消", 22);
                    }
                    n3 = -101;
                    return n3;
                }
                default: {
                    n3 = n;
                    return n3;
                }
            }
        }
        return n3;
    }

    private void saveSettings() {
        this.userInfo.enabled = "true".equals(this.params[4]);
        this.userInfo.flagB = this.params[3];
        this.userInfo.status = this.params[2];
        this.userInfo.flagA = this.params[1];
        this.userInfo.level = this.params[5];
        this.userInfo.pageStyle = this.params[6];
        this.userInfo.mode = this.params[0];
        if (this.pendingType != null) {
            this.userInfo.level = this.pendingType;
        }
        RecordStoreManager.getInstance().setUserProfile(this.userInfo);
        Theme.zeroColor = Integer.parseInt(this.userInfo.status);
        MenuPanel.showToast("保存成功");
    }

    public final void onConfirm(final int n) {
        if (n == 20 || n == 21) {
            try {
                ((MIDlet) MReadMIDlet.getInstance()).platformRequest(this.updateInfo.sessionKey);
            } catch (ConnectionNotFoundException ex) {}
            MReadMIDlet.exitApp();
        } else {
            this.showObject(null);
        }
    }

    public final void onDismiss(final int n) {
        if (n == 20) {
            MReadMIDlet.exitApp();
        }
    }
}
