/*
 * Shows one page of comments for a content id. onEnter queues a getComment request for pageSize
 * entries (20) from a start offset, and onXmlTag handles the response one tag at a time.
 * Per-comment fields are kept across tags and turned into screen items only when an isCream tag
 * arrives, so that tag closes each comment. onUpdate adds pagination and page labels, and
 * handleKey routes two keys to pages built by ItemFactory.
 */
package unnamed;

public final class CommentPage extends ContentPage implements IntCombiner {
   private String contentId;
   private String time;
   private String userName;
   private NavigationItem currentItem;
   private String commentId;
   private String flowerValue;
   private String eggValue;
   private String content;
   private String floor;
   private String isTop;
   private String isCream;

   public CommentPage(int code, int type, String[] args) {
      super(code, type, args);
      this.screen.title = "评论";
      this.pageSize = 20;
   }

   /**
    * params[0] is the start offset and params[1] the content id. Mode 2 passes 4 to queueRequest;
    * every other mode passes 2.
    */
   public final void onEnter(int mode) {
      if(this.params != null) {
         this.contentId = this.params[1];
         if(mode == 2) {
            this.queueRequest("getComment", urlBase + "?contentId=" + this.contentId + "&start=" + this.params[0] + "&count=" + this.pageSize, mode, 4);
         } else {
            this.queueRequest("getComment", urlBase + "?contentId=" + this.contentId + "&start=" + this.params[0] + "&count=" + this.pageSize, mode, 2);
         }
      }

   }

   protected final void onXmlTag(String tag, XmlReader reader, int code) {
      reader.next();
      if("totalRecordCount".equals(tag)) {
         this.totalCount = Integer.parseInt(reader.getText());
         // A count of 0 shows one placeholder centred by halving the free space: screen width 240
         // and item width 100 give (240 - 100) >> 1 = 70, since subtraction binds before the
         // shift.
         if(this.totalCount != 0) {
            this.screen.addItem(new NavigationItem("评论总数:" + this.totalCount + "条"));
            this.screen.addSeparator();
         } else {
            this.currentItem = new NavigationItem("暂无评论!");
            this.screen.addItem(this.currentItem);
            this.currentItem.left = Theme.screenWidth - this.currentItem.width >> 1;
            this.currentItem.top = Theme.screenHeight - Theme.lineHeight - Theme.itemHeight - this.currentItem.height >> 1;
         }
      } else if("commentID".equals(tag)) {
         this.commentId = reader.getText();
      } else if("fromUser".equals(tag)) {
         // The masked name keeps characters 0 to 2 and everything from index 7 on, so
         // "abcdefghijk" becomes "abc****hijk".
         this.userName = reader.getText();
         // mask the middle digits of the user's number
         this.userName = this.userName.substring(0, 3) + "****" + this.userName.substring(7);
      } else if("time".equals(tag)) {
         this.time = reader.getText();
         // This keeps the first 16 characters; a shorter time, such as a date alone, is kept
         // whole.
         if(this.time != null && this.time.length() > 16) {
            this.time = this.time.substring(0, 16);
         }
      } else if("content".equals(tag)) {
         this.content = reader.getText();
      } else if("flowerValue".equals(tag)) {
         this.flowerValue = reader.getText();
      } else if("eggValue".equals(tag)) {
         this.eggValue = reader.getText();
      } else if("order".equals(tag)) {
         this.floor = reader.getText();
      } else if("isTop".equals(tag)) {
         this.isTop = reader.getText();
      } else if("isCream".equals(tag)) {
         // values carries the fields to the content item, with index 6 left null and a null
         // content replaced by an empty string. Any field whose tag was absent for this comment
         // still holds the previous comment's value.
         this.isCream = reader.getText();
         String[] values = new String[8];
         values[0] = this.userName;
         values[1] = this.time;
         if(this.content != null) {
            values[2] = this.content;
         } else {
            values[2] = "";
         }

         values[3] = this.flowerValue;
         values[4] = this.eggValue;
         values[5] = this.commentId;
         values[7] = this.floor;
         // Badges come in the order cream, top, floor label; only the first of these keeps the
         // default centered flag and each later one clears it.
         if("1".equals(this.isCream)) {
            this.screen.addItem(new NavigationItem("【精】"));
         }

         if("1".equals(this.isTop)) {
            this.currentItem = new NavigationItem("【顶】");
            if("1".equals(this.isCream)) {
               this.currentItem.centered = false;
            }

            this.screen.addItem(this.currentItem);
         }

         // floor holds the text of the order tag; the label is that number followed by 楼.
         this.currentItem = new NavigationItem((new StringBuffer(this.floor)).append("楼").toString());
         if("1".equals(this.isCream) || "1".equals(this.isTop)) {
            this.currentItem.centered = false;
         }

         this.screen.addItem(this.currentItem);
         this.currentItem = new NavigationItem(this.userName);
         this.currentItem.centered = false;
         this.screen.addItem(this.currentItem);
         // Only the content item is given values, so it alone carries the comment id and both
         // counts.
         this.screen.addItem(new NavigationItem(this.content, 31, 1, values, 0));
         // The two count labels show values[3] and values[4], the flower and egg values; only the
         // second clears centered.
         this.currentItem = new NavigationItem("顶(" + values[3] + ")" + " ");
         this.screen.addItem(this.currentItem);
         this.currentItem = new NavigationItem("驳(" + values[4] + ")" + " ");
         this.currentItem.centered = false;
         this.screen.addItem(this.currentItem);
         this.screen.addSeparator();
      }

   }

   public final void onReturn(int code) {
      // Requests keyed by actionCode are cancelled first, then this page becomes the key handler
      // again before its screen is pushed and shared state reset.
      RequestQueue.cancelByKey(this.actionCode);
      this.screen.keyHandler = this;
      ContentPage.pushScreen(this.screen);
      ContentPage.resetState();
   }

   protected final void onUpdate(int code) {
      this.buildPagination(code);
      // The third label shows current page over page count, for example 2/5.
      this.screen.setLabels(new String[]{"评论", "返回", this.currentPage + "/" + this.pageCount});
   }

   /**
    * Key 6 opens type 28 with the content id in mode 2 and returns 6 unchanged; key 42 opens type
    * 29 with start "1" and the content id, the order onEnter reads params in, and returns -1. Any
    * other key comes back as given.
    */
   public final int handleKey(int key, int pageType) {
      switch(key) {
      case 6:
         ItemFactory.create(28, pageType, new String[]{this.contentId}).onEnter(2);
         break;
      case 42:
         ItemFactory.create(29, pageType, new String[]{"1", this.contentId}).onEnter(1);
         key = -1;
      }

      return key;
   }
}
