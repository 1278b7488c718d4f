/*
 * A feedback, comment, recommendation and book-gift page. onEnter takes a page mode (1 to 4) to
 * build its screen, or a send step (5 to 8, 13) to validate the text and post an XML request; mode
 * 9 first fetches gift details. handleKey turns the left key into a send by adding 4 to
 * currentMode, so 1, 2, 3, 4 and 9 map to 5, 6, 7, 8 and 13. Replies come back through onXmlTag,
 * onResponse, onUpdate and onReturn. The static busy and pendingText are shared by every instance,
 * so a rebuilt gift screen can restore the typed message.
 */
package unnamed;

public final class FeedbackPage
  extends ContentPage
  implements IntCombiner
{
  private TextItem label;
  private int currentMode;
  /**
   * Set once the gift result is shown; while true, the cancel key pops straight away with no
   * confirm dialog.
   */
  private boolean sending;
  /**
   * Cleared on the gift result screen so the left key no longer sends.
   */
  private boolean canGoBack;
  private boolean canCancel;
  /**
   * Guards against a second send: handleKey clears it before sending, and every reply, error or
   * key 21 sets it again.
   */
  private boolean ready;
  /**
   * Static, so a send on one page blocks cancel keys 1 to 5 on any other instance until the reply
   * resets it.
   */
  private static boolean busy;
  private String contentId;
  private String chapterId;
  private String title;
  private String feedbackText;
  private String phoneNumber;
  private FriendInputItem messageInput;
  private FriendInputItem phoneInput;
  private String description;
  /**
   * Static message kept across screen rebuilds; buildInputs reuses it only for mode 9 while a type
   * 28 screen is on top.
   */
  private static String pendingText;

  /**
   * params[0] is the content id and params[1] an optional chapter id; buildInputs also reads
   * params[2].
   */
  public FeedbackPage(int type, int mode, String[] params)
  {
    super(type, mode, params);
    screen.setLabels(new String[] { "\u53d1\u9001", "\u53d6\u6d88", null });
    if (params != null)
    {
      contentId = params[0];
      if (params.length > 1)
        chapterId = params[1];
    }
    canGoBack = true;
    canCancel = true;
    ready = true;
  }

  public final void onEnter(int mode)
  {
    RequestQueue.cancelByKey(-1);
    switch (mode)
    {
    case 1:
    case 2:
    case 3:
    case 4:
      // Modes 3 and 4 share the phone-plus-message form; 1 and 2 get a single text box.
      if ((mode != 1) && (mode != 2))
      {
        buildInputs(mode);
      }
      else
      {
        if (mode == 1)
        {
          title = "\u7528\u6237\u53cd\u9988";
          label = new TextItem(ImageUtil.getConfig(String.valueOf(21)));
          screen.addItem(label);
          messageInput = new FriendInputItem("\u8f93\u5165\u5efa\u8bae",
              new String[] { "\u70b9ok\u952e\u8fdb\u5165\u8f93\u5165\u60a8\u7684\u5efa\u8bae" }, 0,
              Theme.screenWidth - 6, 1, 255, 0);
        }
        else
        {
          title = "\u8bc4\u8bba";
          label = new TextItem("\u53d1\u8868\u8bc4\u8bba(255\u5b57\u7b26\u4ee5\u5185)");
          screen.addItem(label);
          messageInput = new FriendInputItem("\u8f93\u5165\u8bc4\u8bba\u5185\u5bb9",
              new String[] { "\u6309ok\u952e\u7f16\u8f91\u8bc4\u8bba\u5185\u5bb9" }, 0,
              Theme.screenWidth - 6, 1, 255, 0);
        }
        // a tall label leaves no room: the input gets the label's height
        if (label.height > Theme.screenHeight - Theme.lineHeight - Theme.itemHeight >> 1)
        {
          messageInput.height = label.height;
          messageInput.width = (Theme.screenWidth - 6 - 4);
        }
        else
        {
          // Otherwise the box fills the remaining height. With screenHeight 320, itemHeight 30,
          // lineHeight 20 and a 40-pixel label, the threshold (320-20-30)>>1 is 135, so the height
          // is 320-30-20-9-40 = 221.
          messageInput.height = (Theme.screenHeight - Theme.itemHeight - Theme.lineHeight - 9 - label.height);
        }
        screen.addItem(messageInput);
        screen.title = title;
      }
      screen.layout();
      screen.keyHandler = this;
      pushScreen(screen);
      break;
    case 5:
    case 6:
      // labels[0] still equal to the placeholder means nothing was typed, so the earlier
      // feedbackText is kept.
      if ((messageInput != null) && (!messageInput.defaultText.equals(messageInput.labels[0])))
        feedbackText = messageInput.labels[0];
      if ((feedbackText == null) || (feedbackText.trim().length() == 0))
      {
        String error;
        if (mode == 5)
          error = "\u8bf7\u5148\u8f93\u5165\u53cd\u9988\u5185\u5bb9";
        else
          error = "\u8bf7\u5148\u8f93\u5165\u8bc4\u8bba\u5185\u5bb9";
        // Resetting the flags lets the user fix the text and press send again.
        busy = false;
        ready = true;
        MenuPanel.showToast(error);
      }
      else
        sendRequest(mode);
      // currentMode becomes the send step even when the text was empty, so handleKey can subtract 4
      // back.
      currentMode = mode;
      return;
    case 7:
    case 8:
    case 13:
      if (messageInput != null)
        feedbackText = messageInput.defaultText.equals(messageInput.labels[0]) ? "" : messageInput.labels[0];
      if (phoneInput != null)
        phoneNumber = phoneInput.labels[0];
      // A phone number counts as valid when it is non-blank and has no newline or '#'.
      boolean valid = (phoneNumber != null) && (phoneNumber.trim().length() != 0);
      if ((!valid) || (phoneNumber.indexOf("\n") != -1) || (phoneNumber.indexOf("#") != -1))
      {
        // Focus goes to item index 1, which buildInputs fills with the phone input after its first
        // label.
        screen.moveTo(1, true);
        if (valid)
          MenuPanel.showToast("请输入正确的手机号码");
        else
          MenuPanel.showToast("请先输入手机号码");
        busy = false;
        ready = true;
        sending = false;
      }
      else
      {
        sendRequest(mode);
      }
      break;
    case 9:
      currentMode = mode;
      // Mode 9 only queues a fetch of the gift details; the screen is built later in onUpdate,
      // once description has been parsed.
      String url = new StringBuffer(urlBase).append("?contentId=").append(contentId).toString();
      queueRequest("getPresentBookInfo", url, mode, 2);
      return;
    default:
      return;
    }
    // Page modes 1 to 4 and send steps 7, 8 and 13 reach here; 5, 6 and 9 return earlier and set
    // currentMode themselves.
    currentMode = mode;
  }

  public final void onReturn(int type)
  {
    if ((type != 9) && (type != 13))
    {
      screen.rightLabel = "\u53d6\u6d88";
      switch (type)
      {
      case 5:
        MenuPanel.showToast("欢迎您写下阅读感受与建议和大家一起分享,从而让手机阅读成长.");
        break;
      case 6:
        MenuPanel.showToast("感谢您的评论,根据安全规定,您的评论将在审核后才能发布.");
        break;
      case 7:
      case 8:
        MenuPanel.showToast("发送成功");
        break;
      default:
        break;
      }
      // Holds the thread for 1.5 s so the toast can be read before the screen is popped.
      sleep(1500);
      // The gift page (currentMode 9) stays open after a send; other pages close when a type 28
      // screen is on top.
      if ((ScreenStack.getInstance().peekTop().type == 28) && (currentMode != 9))
        popScreen(null);
    }
    if (type == 13)
      screen.moveTo(1, true);
    busy = false;
    ready = true;
  }

  protected final void onResponse(int tag, int type, byte[] payload)
  {
    screen.rightLabel = "\u53d6\u6d88";
    if ((type == 9) || (type == 13))
      screen.rightLabel = "\u8fd4\u56de";
    // Only a reply with tag 7034 carries a description to parse and show.
    if (tag == 7034)
    {
      parseContent(payload, type);
      if (description != null)
        MenuPanel.showToast(description);
    }
    busy = false;
    ready = true;
  }

  protected final void onUpdate(int type)
  {
    if ((type == 9) || (type == 13))
    {
      if (type == 9)
      {
        buildInputs(type);
      }
      else
      {
        // The gift result screen swaps the form for the description and a button that opens a
        // fresh type 28 page in mode 9 with the same content id and message.
        canGoBack = false;
        screen.clearItems();
        title = "赠送";
        screen.setLabels(new String[] { "", "返回", null });
        screen.addItem(new TextItem(description, 2));
        String[] params = { contentId, feedbackText };
        UiItem item = new ButtonWidget("继续赠送", 28, 9, params);
        // left holds the x offset that centres the button. For example, (240-80)>>1 = 80.
        item.left = (Theme.screenWidth - item.width >> 1);
        screen.addItem(item);
        sending = true;
      }
      screen.keyHandler = this;
      pushScreen(screen);
    }
  }

  protected final void onXmlTag(String tag, XmlReader parser, int type)
  {
    // Advancing first puts the parser on the tag's content, so getText returns the text inside it.
    parser.next();
    // description is read only for gift steps. Other tags are stepped over by next.
    if (((type == 9) || (type == 13)) && ("description".equals(tag)))
      description = parser.getText();
  }

  public final int handleKey(int key, int pageType)
  {
    switch (key)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
      // While a send is in flight, keys 1 to 5 are answered with -101 instead of being passed on.
      if (busy && canCancel)
        return -101;
      break;
    case 6:
      // Outside the gift page the send marks the page busy. On the gift page, the message is kept
      // in pendingText so a rebuilt form can show it again.
      if (currentMode != 9)
      {
        busy = true;
        canCancel = true;
      }
      else if (!"".equals(messageInput.labels[0]))
      {
        pendingText = messageInput.labels[0];
      }
      else
        pendingText = null;
      if (canGoBack)
      {
        // the send step of a page is its mode plus 4
        if (ready)
        {
          ready = false;
          // Sending runs onEnter with the send step, which overwrites currentMode with that step.
          // Subtracting 4 restores the page mode, so currentMode 1 becomes 5 inside onEnter and 1
          // again after.
          onEnter(currentMode + 4);
          currentMode = (currentMode - 4);
        }
        // The fields are read again after the send so the latest input survives validation errors.
        if ((messageInput != null) && (!messageInput.defaultText.equals(messageInput.labels[0])))
          feedbackText = messageInput.labels[0];
        if (phoneInput != null)
          phoneNumber = phoneInput.labels[0];
      }
      break;
    case 7:
      String msg = null;
      String mobile = null;
      if ((messageInput != null) && (!messageInput.defaultText.equals(messageInput.labels[0])))
        msg = messageInput.labels[0];
      if (phoneInput != null)
        mobile = phoneInput.labels[0];
      // A confirm dialog appears only when something was typed, nothing is in flight and no gift
      // result is on screen; otherwise the page closes and drops the kept message.
      if ((!busy) && (((msg != null) && (msg.trim().length() != 0)) || ((mobile != null) && (mobile.trim().length() != 0))) && (!sending))
      {
        String confirm = "确定取消?";
        if (currentMode == 2)
          confirm = "评论未提交,确定取消?";
        else if (currentMode == 9)
          confirm = "确认取消赠送?";
        showDialog(0, confirm, "确定", "取消", pageType);
      }
      else
      {
        pendingText = null;
        popScreen(null);
      }
      // The cancel key is always reported as -102, whether or not a dialog opened.
      key = -102;
      break;
    case 21:
      busy = false;
      ready = true;
      if ((currentMode != 9) && (currentMode != 13))
        screen.rightLabel = "\u53d6\u6d88";
      break;
    default:
      break;
    }
    return key;
  }

  private void buildInputs(int mode)
  {
    int h = 0;
    if (mode == 3)
    {
      screen.title = "推荐客户端";
      label = new TextItem("我要将客户端推荐给:");
      h += label.height;
      screen.addItem(label);
    }
    else if (mode == 4)
    {
      screen.title = "推荐图书";
      // A third parameter equal to "2" switches the title to the comic variant.
      if ((params != null) && (params.length >= 3) && ("2".equals(params[2])))
        screen.title = "推荐漫画";
      label = new TextItem("我要将本书推荐给:");
      h += label.height;
      screen.addItem(label);
    }
    else if (mode == 9)
    {
      screen.title = "赠书";
      screen.setLabels(new String[] { "赠送", "返回", null });
      label = new TextItem(description);
      h += label.height;
      screen.addItem(label);
    }
    phoneInput = new FriendInputItem("输入手机号码", new String[] { "输入手机号码" }, 0, Theme.screenWidth - 6, 2, 20, 0);
    int inputHeight = phoneInput.height;
    screen.addItem(phoneInput);
    label = new TextItem("留言(255字符以内)");
    screen.addItem(label);
    String pending = null;
    // A kept message from another context is discarded so it cannot leak into an unrelated form.
    if ((ScreenStack.getInstance().peekTop().type != 28) && (pendingText != null))
      pendingText = null;
    if ((pendingText != null) && (!pendingText.equals("")) && (mode == 9))
      pending = pendingText;
    else
      pending = "请输入您的留言";
    messageInput = new FriendInputItem("输入留言", new String[] { pending }, 0, Theme.screenWidth - 6, 1, 255, 0);
    // The placeholder becomes defaultText, which is how the send steps tell an untouched box from
    // typed text.
    messageInput.defaultText = "请输入您的留言";
    // If two input heights plus the labels and 15 pixels of padding would overflow, the message
    // box shrinks to one input height. With screenHeight 320, lineHeight 20, itemHeight 30 and
    // 20-pixel labels, 20+20+60+15 = 115 fits in 270, so the box gets 320-30-20-15-20-20-30 = 185.
    if (h + label.height + (inputHeight << 1) + 15 > Theme.screenHeight - Theme.lineHeight - Theme.itemHeight)
    {
      messageInput.height = inputHeight;
      messageInput.width = (Theme.screenWidth - 6 - 4);
      phoneInput.width = (Theme.screenWidth - 6 - 4);
    }
    else
    {
      messageInput.height = (Theme.screenHeight - Theme.itemHeight - Theme.lineHeight - 15 - h - label.height - inputHeight);
    }
    screen.addItem(messageInput);
  }

  private byte[] buildRequestXml(String id, String chapter, String phone, String message, int mode)
  {
    StringBuffer sb = new StringBuffer("<Request>");
    // Mode 8 sends a content recommendation with an optional chapter and mode 13 sends a gift with
    // the content id. Any other mode, in practice 7, sends a service recommendation with no
    // content id.
    if ((mode == 8) || (mode == 13))
      if (mode == 8)
      {
        sb.append("<RecommendedContentReq><contentID>").append(id).append("</contentID>");
        if (chapter != null)
          sb.append("<chapterID>").append(chapter).append("</chapterID>");
      }
      else
      {
        sb.append("<PresentBookReqReq><contentId>").append(id).append("</contentId>");
      }
    else
      sb.append("<RecommendedServiceReq>");
    // Phone and message pass through escapeHtml so markup characters cannot break the XML.
    sb.append("<msisdn>").append(ImageUtil.escapeHtml(phone)).append("</msisdn>");
    sb.append("<message>").append(ImageUtil.escapeHtml(message)).append("</message>");
    if (mode == 8)
      sb.append("</RecommendedContentReq></Request>");
    else if (mode == 13)
      sb.append("</PresentBookReqReq></Request>");
    else
      sb.append("</RecommendedServiceReq></Request>");
    return toUtf8(sb);
  }

  private void sendRequest(int mode)
  {
    String url = null;
    byte[] body = null;
    switch (mode)
    {
    case 5:
      url = "feedback";
      StringBuffer sb = new StringBuffer("<Request><FeedbackReq><content>");
      sb.append(ImageUtil.escapeHtml(feedbackText)).append("</content>");
      sb.append("<type>").append(1).append("</type></FeedbackReq></Request>");
      body = toUtf8(sb);
      break;
    case 6:
      url = "submitComment";
      sb = new StringBuffer("<Request><SubmitCommentReq><contentID>");
      sb.append(contentId).append("</contentID><count>").append(20).append("</count>");
      sb.append("<comment>").append(ImageUtil.escapeHtml(feedbackText)).append("</comment>");
      sb.append("</SubmitCommentReq></Request>");
      body = toUtf8(sb);
      break;
    case 7:
      url = "recommendedService";
      body = buildRequestXml(contentId, chapterId, phoneNumber, feedbackText, mode);
      break;
    case 8:
      url = "recommendedContent";
      body = buildRequestXml(contentId, chapterId, phoneNumber, feedbackText, mode);
      break;
    case 13:
      url = "presentBook";
      body = buildRequestXml(contentId, chapterId, phoneNumber, feedbackText, mode);
      break;
    default:
      break;
    }
    if (url != null)
    {
      // The page's screen field is repointed at the current stack top, so later label changes
      // affect that screen.
      screen = ScreenStack.getInstance().peekTop();
      screen.rightLabel = "\u8fd4\u56de";
      if (mode == 13)
        MainCanvas.getInstance().dialogOpen = true;
      openRequest(body, url, urlBase, null, mode, 4);
    }
  }

  /**
   * Runs when the cancel dialog is confirmed: it drops the kept message and closes the page.
   */
  public final void onConfirm(int mode)
  {
    if (screen != null)
      screen.leftLabel = "确定";
    pendingText = null;
    popScreen(null);
  }
}
