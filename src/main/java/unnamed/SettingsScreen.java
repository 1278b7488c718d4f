/*
 * Settings page that copies the user profile into a seven-string params array and shows a
 * ChoiceList for each value, plus restore-defaults and check-for-update buttons. onEnter builds
 * the rows (1/2), resets to defaults (5) or checks for updates (4). Save writes the profile
 * locally unless the update type changed; in that case it first posts a modifyUserInfo request
 * whose reply (action 7) leads to the local save. Server replies are parsed in onXmlTag: action 4
 * fills updateInfo and action 8 reads the stored update type. Update dialogs 20 and 21 open the
 * download URL and exit.
 */
package unnamed;

import com.huawei.mread.midlet.MReadMIDlet;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public final class SettingsScreen extends ContentPage implements IntCombiner {

    /**
     * Profile read from the record store; params are compared against it to detect unsaved
     * changes.
     */
    private ClientConfig userInfo;
    /**
     * Filled from the checkUpdate reply tags and read by onReturn(4) and onConfirm.
     */
    private ClientConfig updateInfo;
    /**
     * Seven rows in display order, which differs from params order.
     */
    private ChoiceList[] choices;
    /**
     * When true, showProgressState shows its own "checking" progress instead of the base
     * behaviour.
     */
    private boolean checkingUpdate;
    /**
     * Three wrapped hint texts handed to the update-type row.
     */
    private String[][] tipLines;
    /**
     * Holds the last name tag while parsing action 8. During save it holds the requested update
     * type, which saveSettings then writes over params[5].
     */
    private String pendingType;
    /**
     * 4 when opened over a type-37 screen, otherwise 2; passed to the getUserInfo request.
     */
    private int requestType;
    private boolean compactLayout;
    private ChoiceList currentItem;

    public SettingsScreen(final int type, final int action, final String[] args) {
        super(type, action, args);
        this.updateInfo = new ClientConfig();
        this.requestType = 2;
        // Requires a screen already on the stack.
        if (ScreenStack.getInstance().peekTop().type == 37) {
            this.requestType = 4;
        }
        this.userInfo = RecordStoreManager.getInstance().getUserProfile();
        this.screen.setLabels(new String[] { "保存", "返回", null });
        this.screen.title = "设置";
        // Slots: 0 font size, 1 sound, 2 reading mode, 3 vibration, 4 login tips as
        // "true"/"false", 5 update type, 6 interaction tips.
        this.params = new String[] { this.userInfo.fontSize, this.userInfo.sound, this.userInfo.readingMode,
                                     this.userInfo.vibration, String.valueOf(this.userInfo.loginTips), this.userInfo.updateType,
                                     this.userInfo.interactionTips };
        final int wrapWidth = Theme.screenWidth - 20;
        final String[] atOnceLines = ImageUtil.wrapText("预订的图书更新后立即发送提示给您.",
            Theme.normalFont, wrapWidth);
        final String[] allDayLines = ImageUtil.wrapText("发送时间:全天24小时.", Theme.normalFont, wrapWidth);
        final String[] daytimeLines = ImageUtil.wrapText("发送时间:8:00-20:00.", Theme.normalFont, wrapWidth);
        final String[] timedLines = ImageUtil.wrapText("每天8:00与20:00发送最新的图书更新提示.", Theme.normalFont, wrapWidth);
        // Both of the first two hints begin with the "send at once" sentence, followed by their
        // own time window.
        final String[] allDayTips = new String[atOnceLines.length + allDayLines.length];
        final String[] daytimeTips = new String[atOnceLines.length + daytimeLines.length];
        System.arraycopy(atOnceLines, 0, allDayTips, 0, atOnceLines.length);
        System.arraycopy(allDayLines, 0, allDayTips, atOnceLines.length, allDayLines.length);
        System.arraycopy(atOnceLines, 0, daytimeTips, 0, atOnceLines.length);
        System.arraycopy(daytimeLines, 0, daytimeTips, atOnceLines.length, daytimeLines.length);
        this.tipLines = new String[][] { allDayTips, daytimeTips, timedLines };
        this.screen.keyHandler = this;
    }

    public final void onEnter(final int action) {
        final boolean updateCheck;
        // A check is ignored while a progress indicator is already up.
        if ((updateCheck = (action == 4)) && MenuPanel.isProgressVisible()) {
            return;
        }
        RequestQueue.cancelByKey(-1);
        if (updateCheck) {
            // Hides the save key until onResponse puts "保存" back.
            ScreenStack.getInstance().peekTop().leftLabel = null;
            this.checkingUpdate = true;
            this.queueRequest("checkUpdate", ContentPage.urlBase, action, 2);
        } else if (action == 5) {
            // Defaults are written only to params and shown by rebuilding as action 2, so they
            // still count as unsaved until Save; slot 5 "3" is the 24-hour option.
            this.params[0] = "0";
            this.params[1] = "0";
            this.params[2] = "0";
            this.params[3] = "0";
            this.params[4] = "true";
            this.params[5] = "3";
            this.params[6] = "1";
            this.onEnter(2);
        } else if (action == 1 || action == 2) {
            this.screen.clearItems();
            final String[] labels = { "字体大小:", "声音开关:", "振动设置:", "阅读模式:", "预订更新:", "登录提示:",
                                      "互动提示:" };
            // Each row's third argument matches the params slot it reads, so the vibration row
            // uses slot 3 and reading mode uses slot 2.
            this.choices = new ChoiceList[] {
                new ChoiceList(new String[][] { { "小", "0" }, { "大", "1" } }, this.params[0], 0, 3),
                new ChoiceList(new String[][] { { "开", "0" }, { "关", "1" } }, this.params[1], 1, 3),
                new ChoiceList(new String[][] { { "开", "0" }, { "关", "1" } }, this.params[3], 3, 3),
                new ChoiceList(new String[][] { { "白天", "0" }, { "夜间", "1" } }, this.params[2], 2, 3),
                new ChoiceList(new String[][] { { "24小时", "3" }, { "即时", "2" }, { "定时", "1" } }, this.params[5], 5, 3),
                new ChoiceList(new String[][] { { "开", "true" }, { "关", "false" } }, this.params[4], 4, 3),
                new ChoiceList(new String[][] { { "开", "1" }, { "关", "0" } }, this.params[6], 6, 3) };
            int valueX = 3;
            final int freeWidth;
            // Width left after one character, the choice height, the widest label and 4 px.
            // Example: screen 240, char 12, height 20, label 60 gives 144, which is at least 96,
            // so values indent to 9.
            if ((freeWidth = Theme.screenWidth - Theme.charWidth - this.choices[0].height
                    - Theme.normalFont.stringWidth("阅读模式:") - 4) >= 8 * Theme.charWidth) {
                valueX = Theme.charWidth - 3;
            }
            int labelX;
            // Subtraction binds before the shift. Continuing the example gives (144 - 51 >> 1) - 3
            // = 43. A negative result switches to compact layout: labels go flush left and values
            // are centred on the second choice's width.
            if ((labelX = (freeWidth - (Theme.charWidth * 3 + valueX + 6) >> 1) - 3) < 0) {
                this.compactLayout = true;
                labelX = 0;
                valueX = (Theme.screenWidth - this.choices[1].width - 4 >> 1) - 3;
            }
            for (int i = 0; i < 7; ++i) {
                final NavigationItem rowLabel = new NavigationItem(labels[i]);
                this.currentItem = this.choices[i];
                this.currentItem.labels = this.params;
                // The update-type row gets a 20 px gap above it and the hint texts.
                if (i == 4) {
                    this.screen.addItemOffset(rowLabel, labelX, 20);
                    this.currentItem.setDetails(this.tipLines);
                } else {
                    this.screen.addItemOffset(rowLabel, labelX, 10);
                }
                this.currentItem.owner = this.screen;
                // Outside compact layout the choice rows are not centred.
                if (!this.compactLayout) {
                    this.currentItem.centered = false;
                }
                this.screen.addItemOffset(this.currentItem, valueX, 0);
            }
            final UiItem restoreButton = new ButtonWidget("恢复默认", 10, 5, null);
            int buttonX;
            // Splits the width left after two button-label widths and 24 px into three gaps;
            // screen 240 with label width 48 gives (240 - 120) / 3 - 3 = 37.
            if ((buttonX = (Theme.screenWidth - (Theme.normalFont.stringWidth("恢复默认") << 1) - 20
                    - 4) / 3 - 3) < 0) {
                buttonX = (Theme.screenWidth - restoreButton.width - 4 >> 1) - 3;
            }
            this.screen.addItemOffset(restoreButton, buttonX, 10);
            final UiItem updateButton;
            (updateButton = new ButtonWidget("检查更新", 10, 4, null)).centered = false;
            this.screen.addItemOffset(updateButton, buttonX, 0);
            this.onReturn(action);
            // A stored update type of "0" on first entry fetches the real value from the server as
            // action 8. With requestType 4 the canvas is marked as showing a dialog, which also
            // stops key auto-repeat in the MIDlet loop.
            if ("0".equals(this.userInfo.updateType) && action == 1) {
                this.checkingUpdate = false;
                if (this.requestType == 4) {
                    MainCanvas.getInstance().dialogOpen = true;
                }
                this.queueRequest("getUserInfo", ContentPage.urlBase, 8, this.requestType);
                this.screen.leftLabel = null;
            }
        }
    }

    /**
     * Results of actions 4, 7 and 8 are handled in onReturn instead of the base refresh.
     */
    protected final void refreshView(final int action) {
        if (action != 4 && action != 7 && action != 8) {
            super.refreshView(action);
        }
    }

    public final void onReturn(final int action) {
        RequestQueue.cancelByKey(this.actionCode);
        // After any request action, the save key comes back on both this screen and the stacked
        // type-10 screen.
        if (action != 1 && action != 2 && ScreenStack.getInstance().peekTop().type == 10) {
            this.screen.leftLabel = "保存";
            ScreenStack.getInstance().peekTop().leftLabel = "保存";
        }
        int index = 1;
        // Focus goes to row 1 on first entry and otherwise to the top screen's current selection.
        if (action != 1 && ScreenStack.getInstance().peekTop() != null) {
            index = ScreenStack.getInstance().peekTop().selectedIndex;
        }
        if (action == 4) {
            // An optional update opens dialog 21 and a mandatory one opens dialog 20, each with a
            // default message when the server sent none.
            if (this.updateInfo.updateVersion != null && !this.updateInfo.mustUpdate) {
                if (this.updateInfo.updateMessage == null || this.updateInfo.updateMessage.length() < 1) {
                    this.updateInfo.updateMessage = "检测到新版本,是否升级?";
                }
                this.showDialog(0, this.updateInfo.updateMessage, "确定", "取消", 21);
            } else if (this.updateInfo.mustUpdate) {
                if (this.updateInfo.updateMessage == null || this.updateInfo.updateMessage.length() < 1) {
                    this.updateInfo.updateMessage = "检测到新版本,如不升级将不能登陆,请升级!";
                }
                this.showDialog(0, this.updateInfo.updateMessage, "确定", "取消", 20);
            }
        } else if (action == 8 && ScreenStack.getInstance().peekTop().type == 10) {
            final Vector items;
            // Maps type "3" to 0, "2" to 1 and "1" to 2, the option order of the update row. There
            // are 16 items: seven label/choice pairs and two buttons. So size - 7 = 9 is the
            // choice of pair 4, the update row.
            final int choiceIndex = Math.abs(Integer.parseInt(this.params[5]) - 3);
            ((ChoiceList) (items = ScreenStack.getInstance().peekTop().getItems()).elementAt(items.size() - 7)).setSelectedIndex(choiceIndex);
        } else if (action != 7 && action != 8) {
            // Other actions lay out the rows, push the screen and restore focus.
            this.screen.layout();
            this.pushScreen(this.screen);
            this.screen.moveTo(index, true);
        }
        this.resetState();
        // Action 7 is the reply to the modifyUserInfo post, so the profile is saved only after the
        // server has answered.
        if (action == 7) {
            this.saveSettings();
        }
    }

    protected final void showProgressState(final int state, final int progress) {
        if (!this.checkingUpdate) {
            super.showProgressState(state, progress);
            return;
        }
        // Only the first progress call shows the indicator; later values are ignored.
        if (progress == 0) {
            this.loading = true;
            MenuPanel.startProgress("正在检测", 0, 100, 90, true);
            MainCanvas.getInstance().menuPending = true;
        }
    }

    protected final void onResponse(final int code, final int action, final byte[] data) {
        // Any reply restores the save key that was hidden while the request ran.
        this.screen.leftLabel = "保存";
        ScreenStack.getInstance().peekTop().leftLabel = "保存";
    }

    protected final void onXmlTag(final String tag, final XmlReader reader, final int action) {
        // Moves from the start tag to its text before reading.
        reader.next();
        if (action == 4) {
            if ("updateVersion".equals(tag)) {
                this.updateInfo.updateVersion = reader.getText();
            } else if ("updateURL".equals(tag)) {
                this.updateInfo.updateUrl = reader.getText();
            } else if ("updateMessage".equals(tag)) {
                this.updateInfo.updateMessage = reader.getText();
            } else if ("mustUpdate".equals(tag)) {
                this.updateInfo.mustUpdate = "true".equals(reader.getText());
            }
        } else if (action == 8) {
            if ("name".equals(tag)) {
                this.pendingType = reader.getText();
            } else if ("value".equals(tag) && "UpdateType".equals(this.pendingType)) {
                this.userInfo.updateType = reader.getText();
                RecordStoreManager.getInstance().setUserProfile(this.userInfo);
                this.params[5] = this.userInfo.updateType;
            }
        }
    }

    public final int handleKey(final int key, final int pageType) {
        int result;
        // An open choice list takes the keys. The exception is key 6 while the save key is hidden,
        // which goes to the page and does nothing.
        if (this.screen.focusedItem instanceof ChoiceList && ((ChoiceList) this.screen.focusedItem).expanded
            && (this.screen.leftLabel != null || key != 6)) {
            result = ((ChoiceList) this.screen.focusedItem).handleKey(key, pageType);
        } else {
            // Key 21 re-shows the save key and is then returned unchanged by the default case.
            if (key == 21) {
                this.screen.leftLabel = "保存";
            }
            switch (key) {
                case 6: {
                    if (this.screen.leftLabel != null && !MenuPanel.isToastVisible()) {
                        // An unset type "0" counts as 24-hour before the comparison.
                        if ("0".equals(this.params[5])) {
                            this.params[5] = "3";
                        }
                        if (this.params[0].equals(this.userInfo.fontSize) && this.params[1].equals(this.userInfo.sound)
                            && this.params[2].equals(this.userInfo.readingMode) && this.params[3].equals(this.userInfo.vibration)
                            && this.params[4].equals(String.valueOf(this.userInfo.loginTips))
                            && this.params[5].equals(this.userInfo.updateType)
                            && this.params[6].equals(this.userInfo.interactionTips)) {
                            MenuPanel.showToast("您未做任何修改");
                        } else if (!this.params[5].equals(this.userInfo.updateType)) {
                            final StringBuffer xml;
                            (xml = new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                            xml.append("<Request><ModifyUserInfoReq><UserInfo>");
                            xml.append("<totalRecordCount>").append(1).append("</totalRecordCount><ParameterList>");
                            xml.append("<Parameter><name>UpdateType</name><value>").append(this.params[5])
                                .append("</value></Parameter>");
                            xml.append("</ParameterList></UserInfo></ModifyUserInfoReq></Request>");
                            this.screen.leftLabel = null;
                            this.checkingUpdate = false;
                            this.pendingType = this.params[5];
                            this.openRequest(xml.toString().getBytes(), "modifyUserInfo", ContentPage.urlBase, null, 7, 2);
                        } else {
                            // Only local values changed; clearing pendingType keeps params[5] as
                            // the saved type.
                            this.pendingType = null;
                            this.saveSettings();
                        }
                    }
                    result = -101;
                    return result;
                }
                case 7: {
                    // Back pops at once when nothing changed; otherwise it asks first, and
                    // confirming dialog 22 pops in onConfirm.
                    if (this.params[0].equals(this.userInfo.fontSize) && this.params[1].equals(this.userInfo.sound)
                        && this.params[2].equals(this.userInfo.readingMode) && this.params[3].equals(this.userInfo.vibration)
                        && this.params[4].equals(String.valueOf(this.userInfo.loginTips))
                        && this.params[5].equals(this.userInfo.updateType)
                        && this.params[6].equals(this.userInfo.interactionTips)) {
                        this.popScreen(null);
                    } else {
                        this.showDialog(0, "设置未保存,确定取消?", "确定", "取消", 22);
                    }
                    result = -101;
                    return result;
                }
                default: {
                    result = key;
                    return result;
                }
            }
        }
        return result;
    }

    private void saveSettings() {
        // Login tips are stored as a boolean, so any slot-4 text other than "true" saves as false.
        this.userInfo.loginTips = "true".equals(this.params[4]);
        this.userInfo.vibration = this.params[3];
        this.userInfo.readingMode = this.params[2];
        this.userInfo.sound = this.params[1];
        this.userInfo.updateType = this.params[5];
        this.userInfo.interactionTips = this.params[6];
        this.userInfo.fontSize = this.params[0];
        if (this.pendingType != null) {
            this.userInfo.updateType = this.pendingType;
        }
        RecordStoreManager.getInstance().setUserProfile(this.userInfo);
        // Reading mode is applied right away as the theme's colour scheme.
        Theme.colorScheme = Integer.parseInt(this.userInfo.readingMode);
        MenuPanel.showToast("保存成功");
    }

    public final void onConfirm(final int action) {
        if (action == 20 || action == 21) {
            try {
                // A ConnectionNotFoundException is ignored and the application exits anyway.
                MReadMIDlet.getInstance().platformRequest(this.updateInfo.updateUrl);
            } catch (ConnectionNotFoundException ex) {}
            MReadMIDlet.exitApp();
        } else {
            this.popScreen(null);
        }
    }

    public final void onDismiss(final int action) {
        // Dismissing the mandatory-update dialog exits; dismissing the optional one changes
        // nothing.
        if (action == 20) {
            MReadMIDlet.exitApp();
        }
    }
}
