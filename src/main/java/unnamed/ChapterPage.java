/*
 * Drives the chapter reader in two forms: a scrolling text page (screen type 39) and a paged
 * reader backed by ReaderView (type 37). onEnter and fetchChapter queue the chapter requests.
 * onXmlTag and onXmlValue fill chapterInfo, paragraphs or parsedContent from the XML reply.
 * onUpdate lays out the text, navigation items and popup menu, and onReturn then sets scroll and
 * focus, saves the position and prefetches what follows. The paged reader pulls its text in byte
 * ranges through fetchRange, storeRange and handleRequest, which share pendingRanges, rangeCache
 * and the last requested range. Several state values pass between steps through static fields:
 * ImageUtil.lineY, charCount and lineRanges, and pendingSource.
 */
package unnamed;

import com.huawei.mread.midlet.MReadMIDlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Acts as the screen's key handler, as a menu and dialog callback, and as the range source for its
 * ReaderView. Many methods find the active reader by casting the top screen's keyHandler, so on
 * those paths that handler must be a ChapterPage.
 */
public final class ChapterPage extends ContentPage implements IntCombiner {
   /**
    * Set in onUpdate when the gift entry is added to the popup menu; onCancel and the key 7 prompt
    * menu shift their option indices by it.
    */
   private boolean hasGift;
   /**
    * Raw isMixed text from the chapter reply; "1" makes onReturn show the illustration dialog
    * once, guarded by PageView.isLoaded.
    */
   private String mixedFlag;
   /**
    * Section of the chapter reply being parsed: 0 inside PrevChapter, 2 inside NextChapter, 1 in
    * the current chapter; fetchChapter resets it to -1 before each request.
    */
   private int parsePhase;
   /**
    * Zero-based page within the chapter, first taken from chapterInfo.pageOrder and then
    * recomputed from the saved character position in onUpdate.
    */
   private int pageIndex;
   private BookInfo chapterInfo;
   private Font font;
   /**
    * Copy of ImageUtil.lineRanges after layout; each element is an int[] of {y of a text line,
    * character offset of that line}, read by findScrollOffset and getParams.
    */
   private Vector pageOffsets;
   private ClientConfig settings;
   /**
    * Label for the end-of-book item, chosen by the isFinished value; it stays null if that tag is
    * absent or holds another value.
    */
   private String finishedNotice;
   /**
    * Created only in onReturn(10) and set back to null in fetchRange; every use checks for null
    * first.
    */
   public ReaderView pager;
   /**
    * "start-end" keys of byte ranges already requested but not yet answered; fetchRange uses it to
    * avoid duplicate requests.
    */
   private Vector pendingRanges;
   /**
    * Answered ranges by the same "start-end" key; fetchRange removes an entry when it returns it,
    * so each answer is served once.
    */
   private Hashtable rangeCache;
   /**
    * URL for range requests, copied from parsedContent each time a range is requested.
    */
   private String contentUrl;
   private int rangeState;
   /**
    * rangeStart and rangeLength hold only the most recent request; handleRequest files any
    * successful reply under them.
    */
   private int rangeStart;
   private int rangeLength;
   /**
    * Becomes true the first time fetchRange pushes the paged screen, so that push and its bookmark
    * happen once.
    */
   private boolean loadingRange;
   private ReaderMenu overlay;
   /**
    * For requestId 10, the text of the first event of the embedded content document, later used as
    * the range URL.
    */
   private String parsedContent;
   /**
    * Paragraph strings of the current page in display order; onUpdate and onReturn skip layout
    * when it holds one element or none.
    */
   private Vector paragraphs;
   /**
    * Static hand-off of params[9] to the next ChapterPage constructed; the constructor consumes it
    * and clears it.
    */
   private static String pendingSource;
   /**
    * Chapter name taken from a bookmark reply for the current chapter; only the first match is
    * kept.
    */
   private String bookmarkName;
   /**
    * True after a chapterID in a bookmark reply equals the current chapter, so the following
    * chapterName tag is taken.
    */
   private boolean chapterMatched;

   /**
    * args layout used here: [1] book id, [2] chapter id, [3] page order, [4] character position,
    * optional [9] remark, and the title always last. With args null, chapterInfo stays null.
    */
   public ChapterPage(int type, int action, String[] args) {
      super(type, action, args);
      if(args != null) {
         this.chapterInfo = new BookInfo();
         this.chapterInfo.bookId = args[1];
         this.chapterInfo.chapterId = args[2];
         this.chapterInfo.pageOrder = args[3];
         this.chapterInfo.position = args[4];
         if(args.length > 9 && args[9] != null) {
            this.chapterInfo.remark = args[9];
         }

         // A "1" handed over through pendingSource overrides any remark passed in args.
         if("1".equals(pendingSource)) {
            this.chapterInfo.remark = "1";
         }

         // Cleared so the hand-off applies to exactly one construction.
         pendingSource = null;
         // Title is read from the last slot, so arrays of 7, 8, 10 or 11 elements all work.
         this.chapterInfo.title = args[args.length - 1];
      }

      this.screen.keyHandler = this;
   }

   /**
    * Dispatches menu and navigation actions by id; several cases act on the top screen's reader
    * rather than on this instance, because menu items are separate instances created by
    * ItemFactory.
    */
   public final void onEnter(int id) {
      switch(id) {
      // Runs after settings change. On the text screen it rebuilds the day/night entry to match
      // the profile and re-lays out if the font size no longer matches; on the paged screen it
      // reapplies sound and vibration.
      case -10:
         ChapterPage current = (ChapterPage)this.screen.keyHandler;
         if(this.screen.type == 39) {
            ContentPage owner = (ChapterPage)current.screen.keyHandler;
            current.settings = RecordStoreManager.getInstance().getUserProfile();
            String[] toggleArgs = ((NavigationItem)owner.items.elementAt(0)).labels;
            NavigationItem toggle;
            // The entry offers the opposite mode: a profile in mode "0" gets an item whose
            // params[6] is "1", so choosing it runs case 4 with "1".
            if("0".equals(current.settings.readingMode)) {
               toggleArgs[6] = "1";
               toggle = new NavigationItem("\u591c\u95f4", 39, 4, toggleArgs, 2);
            } else {
               toggleArgs[6] = "0";
               toggle = new NavigationItem("\u767d\u5929", 39, 4, toggleArgs, 2);
            }

            owner.items.setElementAt(toggle, 0);
            owner.menu = new ListPanel(owner.items, 1);
            this.screen.popupMenu = owner.menu;
            String largeFont = RecordStoreManager.getInstance().getUserProfile().fontSize;
            // Re-layout happens only when the profile and the current font disagree. For example,
            // fontSize "1" with largeFont already set falls to the else branch, and since "1" is
            // not "0" it breaks without calling reloadView.
            if("1".equals(largeFont) && current.font != Theme.largeFont) {
               current.font = Theme.largeFont;
            } else {
               if(!"0".equals(largeFont) || current.font == Theme.normalFont) {
                  break;
               }

               current.font = Theme.normalFont;
            }

            current.reloadView(this.screen);
         } else if(this.screen.type == 37) {
            current.applySettings();
         }
         break;
      case -1:
      case 11:
         // Delegates to a type 15 item for the current content id in params[1].
         ItemFactory.create(15, actionCode, new String[]{null, params[1]}).onEnter(1);
         break;
      case 0:
         // Loads the chapter page at priority 2 under requestId 0, which onXmlTag parses as
         // chapter info.
         this.fetchChapter(2, 0, 0);
         break;
      case 1:
      case 2:
         // id 1 sends a user bookmark and id 2 a system bookmark. The request type starts at 2,
         // becomes 4 for a user bookmark from the paged screen, and is always 3 for a system
         // bookmark.
         String command = "addUserBookmark";
         int requestType = 2;
         if(ScreenStack.getInstance().peekTop().type == 37) {
            requestType = 4;
         }

         if(id == 2) {
            command = "addSystemBookmark";
            requestType = 3;
         }

         String contentId = params[1];
         String chapterId = params[2];
         String position = params[4];
         StringBuffer request = new StringBuffer("<Request><AddSystemBookmarkReq>");
         if(id == 1) {
            request = new StringBuffer("<Request><AddUserBookmarkReq>");
         }

         // params[1], [2] and [4] are content id, chapter id and position; saveBookmark sets [4]
         // to the current position through getParams before calling this case.
         request.append("<Bookmark><contentID>").append(contentId).append("</contentID><chapterID>").append(chapterId).append("</chapterID>").append("<position>").append(position).append("</position>");
         if(id == 1) {
            request.append("</Bookmark></AddUserBookmarkReq></Request>");
         } else {
            request.append("<isResponse>0</isResponse></Bookmark></AddSystemBookmarkReq></Request>");
         }

         // The XML body is sent as UTF-8 bytes, tagged with id so the reply can be told apart from
         // other requests.
         openRequest(toUtf8(request), command, urlBase, null, id, requestType);
         break;
      case 3:
         // Jump dialog; on the text screen the label comes from params[6], which onUpdate set to
         // "page/total".
         String label = params[6];
         ChapterPage top = (ChapterPage)ScreenStack.getInstance().peekTop().keyHandler;
         if(ScreenStack.getInstance().peekTop().type == 37) {
            // A negative page count means the pager has not finished paging; the toast appears and
            // no dialog opens.
            if(top.pager.getPageCount() < 0) {
               MenuPanel.showToast("\u6b63\u5728\u52a0\u8f7d\u8bf7\u7a0d\u540e");
               return;
            }

            // Example: current page index 4 of 12 pages gives the label "5/12".
            label = (top.pager.getCurrentPage() + 1) + "/" + top.pager.getPageCount();
         }

         this.showDialog(1, label, "\u786e\u8ba4", "\u53d6\u6d88", 0);
         break;
      case 4:
         // The mode switch saves the profile and applies Theme.colorScheme at once. params[6] holds
         // the target mode, and the new menu item offers the opposite mode.
         ContentPage reader = (ChapterPage)ScreenStack.getInstance().peekTop().keyHandler;
         this.settings = RecordStoreManager.getInstance().getUserProfile();
         String[] modeArgs = copyArray(params);
         NavigationItem modeItem = new NavigationItem("\u591c\u95f4", 39, 4, modeArgs, 2);
         this.settings.readingMode = "0";
         modeArgs[6] = "1";
         if(!"0".equals(params[6])) {
            this.settings.readingMode = "1";
            modeArgs[6] = "0";
            modeItem = new NavigationItem("\u767d\u5929", 39, 4, modeArgs, 2);
         }

         RecordStoreManager.getInstance().setUserProfile(this.settings);
         reader.items.setElementAt(modeItem, 0);
         reader.menu = new ListPanel(reader.items, 1);
         PageView topView = ScreenStack.getInstance().peekTop();
         topView.popupMenu = reader.menu;
         // readingMode is "0" or "1" here, so the scheme switches without a re-layout.
         Theme.colorScheme = Integer.parseInt(this.settings.readingMode);
         break;
      case 10:
         this.fetchChapter(10, 0, id);
         break;
      case 22:
         ChapterPage playing = (ChapterPage)ScreenStack.getInstance().peekTop().keyHandler;
         // Turns one page before auto-play starts, so the first page change is immediate.
         playing.pager.next();
         playing.overlay.setAutoPlay(true);
         break;
      case 23:
         ChapterPage stopped = (ChapterPage)ScreenStack.getInstance().peekTop().keyHandler;
         stopped.overlay.setAutoPlay(false);
         // The chosen option in params[6] is doubled, so "3" gives an autoPlayIndex of 6.
         stopped.overlay.autoPlayIndex = Integer.parseInt(this.params[6]) << 1;
         break;
      case 31:
         ChapterPage closing = (ChapterPage)ScreenStack.getInstance().peekTop().keyHandler;
         // The menu is collapsed first; endReading then leaves the reader for choice 0 or returns
         // to page one for choice 1.
         closing.overlay.setExpanded(false);
         closing.endReading(Integer.parseInt(this.params[6]));
         break;
      case 50:
         // Prefetch of the next page or chapter, queued at priority 3 under requestId 50;
         // onDataReceived drops its data.
         this.fetchChapter(3, 0, id);
         break;
      case 55:
         // Requests end-of-book recommendations; the reply is handled by the id 55 branch of
         // onDataReceived.
         this.fetchChapter(2, 1, id);
      }

   }

   /**
    * Builds the request URL from params and queues it. kind 1 asks for recommendations; otherwise
    * requestId 10 asks for paged-reader chapter info and any other id asks for one page. Example:
    * params {A, B, C, "1", "500", ...} give
    * ?catalogId=A&contentId=B&chapterId=C&pageOrder=1&offset=500.
    */
   private void fetchChapter(int priority, int kind, int requestId) {
      // Resets the section marker so tags before any ChapterInfo, PrevChapter or NextChapter
      // element match no phase.
      this.parsePhase = -1;
      StringBuffer url = new StringBuffer(urlBase).append("?");
      if(this.params[0] != null) {
         url.append("catalogId=").append(this.params[0]).append("&");
      }

      if(this.params[1] != null) {
         url.append("contentId=").append(this.params[1]);
      }

      if(kind == 1) {
         this.queueRequestWithKey("getBookRecommendInfo", url.toString(), requestId, priority, null);
      } else {
         if(this.params[2] != null) {
            url.append("&chapterId=").append(this.params[2]);
         }

         int mode = ScreenStack.getInstance().peekTop().type;
         // The cursor memory survives only while navigating from the reader screens 39 and 37 or
         // screen type 20.
         if(mode != 39 && mode != 37 && mode != 20) {
            PageView.setCursorMemory(0);
         }

         if(requestId == 10) {
            // With cursor memory set, params[5] "2" and the paged screen on top, the request is
            // redirected to a type 20 item with rearranged arguments. pendingSource carries
            // params[9] to the page it creates.
            if(PageView.getCursorMemory() > 0 && "2".equals(this.params[5]) && mode == 37) {
               if(this.params.length > 9) {
                  pendingSource = this.params[9];
               }

               this.params = new String[]{this.params[6], this.params[1], this.params[2], null, null, "1", this.chapterInfo.title};
               ItemFactory.create(20, this.actionCode, this.params).onEnter(15);
               return;
            }

            this.queueRequest("getChapterInfo", url.toString(), requestId, priority);
         } else {
            // The cache key includes pageOrder but not offset, so requests for the same page at
            // different offsets share one key.
            StringBuffer cacheKey = new StringBuffer(url.toString());
            if(this.params[3] != null) {
               url.append("&pageOrder=").append(this.params[3]);
               cacheKey.append("&pageOrder=").append(this.params[3]);
            }

            if(this.params[4] != null) {
               url.append("&offset=").append(this.params[4]);
            }

            // The reload variant is used only for the first page ("0") with params[6] "2" and
            // params[7] null while cursor memory is set, the same test onReturn uses to open the
            // type 20 item.
            if(PageView.getCursorMemory() > 0 && this.params.length >= 8 && "0".equals(this.params[3]) && "2".equals(this.params[6]) && this.params[7] == null) {
               this.queueRequestWithKey("getReloadChapterInfo", url.toString(), requestId, priority, cacheKey.insert(0, "getReloadChapterInfo").toString());
               return;
            }

            this.queueRequestWithKey("getChapterInfo2", url.toString(), requestId, priority, cacheKey.insert(0, "getChapterInfo2").toString());
         }
      }

   }

   /**
    * Replies for the system bookmark (2) and the prefetch (50) are ignored here; 55 turns this
    * screen into the recommendation screen, and every other id goes to the superclass.
    */
   public final void onDataReceived(byte[] data, int id) {
      if(id != 2 && id != 50) {
         if(id == 55) {
            // The dialogOpen flag stays set while the items are rebuilt and is cleared after
            // onReturn.
            MainCanvas.getInstance().dialogOpen = true;
            ContentBlockScreen recommend = new ContentBlockScreen(0, 0, null);
            recommend.bookId = this.chapterInfo.bookId;
            recommend.extraInfo = "\u672b\u9875\u63a8\u8350";
            recommend.parseContent(data, 11);
            // Clearing screen.keyHandler detaches this reader from the screen; changedLists bits 129 are
            // set before onReturn, as the other exits from reading do.
            this.screen.type = 55;
            this.screen.keyHandler = null;
            if(null != this.params[6]) {
               this.screen.title = this.params[6];
            }

            this.screen.rightLabel = "\u8fd4\u56de";
            // The recommendation screen is used only to parse; its items are moved onto this
            // screen.
            this.screen.setItems(recommend.screen.getItems());
            this.screen.layout();
            PageView.changedLists |= 129;
            this.onReturn(id);
            MainCanvas.getInstance().dialogOpen = false;
         } else {
            super.onDataReceived(data, id);
         }
      }

   }

   /**
    * Called once per element. For requestId 0 and 10 it fills chapterInfo according to parsePhase;
    * for requestId 1 it searches a bookmark reply for the current chapter's name. Tags the code
    * does not list are skipped.
    */
   protected final void onXmlTag(String tag, XmlReader reader, int requestId) throws IOException {
      if(requestId == 0 || requestId == 10) {
         // Moves the reader onto the element's text before getText is read.
         reader.next();
         // Both spellings of the chapter info element start phase 1.
         if(!"ChapterInfo".equals(tag) && !"chapterInfo".equals(tag)) {
            if("PrevChapter".equals(tag)) {
               this.parsePhase = 0;
               return;
            }

            if("NextChapter".equals(tag)) {
               this.parsePhase = 2;
               return;
            }

            if("chapterID".equals(tag)) {
               if(this.parsePhase == 0) {
                  this.chapterInfo.prevChapterId = reader.getText();
                  return;
               }

               if(this.parsePhase == 2) {
                  this.chapterInfo.nextChapterId = reader.getText();
                  return;
               }

               if(this.parsePhase == 1) {
                  this.chapterInfo.chapterId = reader.getText();
                  // The chapter id from the reply is written back into params so later requests
                  // and bookmarks use it.
                  this.params[2] = this.chapterInfo.chapterId;
                  return;
               }
            } else if("chapterName".equals(tag)) {
               if(this.parsePhase == 0) {
                  this.chapterInfo.prevChapterName = reader.getText();
                  return;
               }

               if(this.parsePhase == 2) {
                  this.chapterInfo.nextChapterName = reader.getText();
                  return;
               }

               if(this.parsePhase == 1) {
                  this.chapterInfo.chapterName = reader.getText();
                  return;
               }
            } else if("chargeMode".equals(tag)) {
               // For the previous chapter, chargeMode, type and fascicleID are read and dropped;
               // only the next chapter's values are kept.
               if(this.parsePhase == 0) {
                  reader.getText();
                  return;
               }

               if(this.parsePhase == 2) {
                  this.chapterInfo.nextChargeMode = reader.getText();
                  return;
               }
            } else if("type".equals(tag)) {
               if(this.parsePhase == 0) {
                  reader.getText();
                  return;
               }

               if(this.parsePhase == 2) {
                  this.chapterInfo.nextType = reader.getText();
                  return;
               }
            } else if("fascicleID".equals(tag)) {
               if(this.parsePhase == 0) {
                  reader.getText();
                  return;
               }

               if(this.parsePhase == 2) {
                  this.chapterInfo.nextFascicleId = reader.getText();
                  return;
               }

               if(this.parsePhase == 1) {
                  this.chapterInfo.fascicleId = reader.getText();
                  return;
               }
            } else {
               if("productId".equals(tag)) {
                  if(this.parsePhase == 2) {
                     this.chapterInfo.nextProductId = reader.getText();
                     return;
                  }

                  return;
               }

               if("totalCount".equals(tag)) {
                  reader.getText();
                  return;
               }

               if("totalPage".equals(tag)) {
                  String value = reader.getText();
                  // Only positive page counts are kept, so a "0" leaves the earlier totalPages in
                  // place. A non-numeric value throws NumberFormatException out of this method.
                  if(value != null && Integer.parseInt(value) > 0) {
                     this.chapterInfo.totalPages = Integer.parseInt(value);
                  }

                  return;
               }

               if("offset".equals(tag)) {
                  String value = reader.getText();
                  // Each non-negative offset element registers one more page start; getPageStart
                  // and getPageStartCount read these back when pages are laid out and navigated.
                  if(value != null && Integer.parseInt(value) >= 0) {
                     this.chapterInfo.addPageStart(Integer.parseInt(value));
                  }

                  return;
               }

               if("content".equals(tag)) {
                  // the chapter text is itself an XML document embedded in this element
                  InputStream stream = new ByteArrayInputStream(reader.getText().getBytes("UTF-8"));
                  InputStreamReader contentReader = new InputStreamReader(stream, "UTF-8");
                  XmlReader parser = new XmlReader();
                  parser.setInput(contentReader);
                  // First event of the embedded document.
                  int event = parser.next();
                  // The paged reader keeps only that first text, which becomes the URL for range
                  // requests.
                  if(requestId == 10) {
                     this.parsedContent = parser.getText();
                  } else {
                     this.paragraphs = new Vector();
                     String paragraph = null;

                     // The branches use the event codes as follows: 2 opens a tag, 3 closes one, 4
                     // is text, and 1 ends the loop.
                     while(event != 1) {
                        if((event = parser.next()) == 2) {
                           String name = parser.getName();
                           // A TITLE element adds the chapter name parsed earlier as the first
                           // paragraph, then replaces chapterName with the title text.
                           if("TITLE".equals(name) || "title".equals(name)) {
                              parser.next();
                              paragraph = this.chapterInfo.chapterName;
                              this.chapterInfo.chapterName = parser.getText();
                              this.paragraphs.addElement(paragraph);
                           } else if("p".equals(name) || "P".equals(name)) {
                              parser.next();
                              paragraph = parser.getText();
                           }
                        } else if(event == 4) {
                           if(parser.getText() != null) {
                              if(paragraph == null) {
                                 paragraph = parser.getText();
                              } else {
                                 paragraph = paragraph + parser.getText();
                              }
                           }
                        } else if(event == 3) {
                           String name = parser.getName();
                           // Closing a p commits the accumulated text, skipping empty paragraphs,
                           // and resets the buffer.
                           if("p".equals(name) || "P".equals(name)) {
                              if(paragraph != null) {
                                 this.paragraphs.addElement(paragraph);
                              }

                              paragraph = null;
                           }
                        }
                     }
                  }

                  // Both streams are closed only on the normal path; an IOException from the
                  // parser leaves this method before reaching them.
                  contentReader.close();
                  stream.close();
                  return;
               }

               if("contentChargeMode".equals(tag)) {
                  this.chapterInfo.contentChargeMode = reader.getText();
                  return;
               }

               if("isFinished".equals(tag)) {
                  // "0" and "1" pick the two notice texts; any other value leaves finishedNotice
                  // unchanged.
                  if("0".equals(reader.getText())) {
                     this.finishedNotice = "\u9884\u8ba2\u540e\u7eed\u7ae0\u8282";
                     return;
                  }

                  if("1".equals(reader.getText())) {
                     this.finishedNotice = "\u66f4\u591a\u7cbe\u5f69\u56fe\u4e66";
                     return;
                  }
               } else if("isMixed".equals(tag)) {
                  this.mixedFlag = reader.getText();
                  return;
               }
            }
         } else {
            this.parsePhase = 1;
         }
      } else if(requestId == 1) {
         // Bookmark reply: chapterMatched is recomputed at every chapterID, so only the
         // chapterName following the current chapter's id is taken.
         reader.next();
         if("chapterID".equals(tag)) {
            this.chapterMatched = false;
            if(this.chapterInfo.chapterId != null && this.chapterInfo.chapterId.equals(reader.getText())) {
               this.chapterMatched = true;
               return;
            }
         } else if(this.chapterMatched && this.bookmarkName == null && "chapterName".equals(tag)) {
            this.bookmarkName = reader.getText();
            return;
         }
      }

   }

   /**
    * Called when an element ends; leaving PrevChapter or NextChapter returns parsing to the
    * current chapter.
    */
   protected final void onXmlValue(String tag, int requestId) {
      if("PrevChapter".equals(tag) || "NextChapter".equals(tag)) {
         this.parsePhase = 1;
      }

   }

   /**
    * Converts the saved character position into a non-positive scroll offset. A position at the
    * page start, or a missing position, scrolls to the top. Example: lines
    * {(0,500),(40,520),(80,560)} and position 530 give -40, the y of the last line starting at or
    * before 530.
    */
   private int findScrollOffset() {
      if(this.chapterInfo.position != null && (this.chapterInfo.position == null || Integer.parseInt(this.chapterInfo.position) != this.chapterInfo.getPageStart(this.pageIndex))) {
         // Without line data from layout there is nothing to map, so the page starts at the top.
         if(this.pageOffsets == null) {
            return 0;
         } else {
            int offset = Integer.parseInt(this.chapterInfo.position);
            // getParams stores a position one past the page start as a marker; this undoes it so
            // the first line is selected.
            if(offset == this.chapterInfo.getPageStart(this.pageIndex) + 1) {
               offset = this.chapterInfo.getPageStart(this.pageIndex);
            }

            int index = 0;
            int scroll = 0;

            for(int size = this.pageOffsets.size(); index < size; ++index) {
               int[] entry = (int[])this.pageOffsets.elementAt(index);
               if(offset < entry[1]) {
                  break;
               }

               scroll = -entry[0];
            }

            return scroll;
         }
      } else {
         return 0;
      }
   }

   /**
    * Shallow copy of the element references; null input returns null.
    */
   private static Vector copyVector(Vector source) {
      if(source == null) {
         return null;
      } else {
         Vector copy = new Vector();
         int index = 0;

         for(int size = source.size(); index < size; ++index) {
            copy.addElement(source.elementAt(index));
         }

         return copy;
      }
   }

   /**
    * Returns a copy of params with [4] set to the current reading position: on the text screen the
    * character offset of the first visible line, on the paged screen the pager's page index. kind
    * 0 and other values leave [4] unchanged on the text screen.
    */
   public final String[] getParams(int kind) {
      ChapterPage current = (ChapterPage)ScreenStack.getInstance().peekTop().keyHandler;
      String[] result = copyArray(this.params);
      if(ScreenStack.getInstance().peekTop().type == 39) {
         if(kind == 1 || kind == 2) {
            // scrollY is zero or negative when scrolled down, so it is negated to get the distance
            // scrolled.
            int scroll = -ScreenStack.getInstance().peekTop().scrollY;
            int offset = current.chapterInfo.getPageStart(current.pageIndex);
            // Scrolled away from the top, the position is the offset of the first line whose y is
            // at or below the scroll. If that equals the page start, it is bumped by one, which
            // tells findScrollOffset to treat it as the page start.
            if(scroll > 0) {
               this.pageOffsets = current.pageOffsets;
               int size = this.pageOffsets.size();

               // Example: scroll 50 with lines {(0,500),(40,520),(80,560)} passes the first two
               // and stops at the third, giving 560. When the scroll exceeds every y, the last
               // line's offset is used.
               for(int index = 0; index < size; ++index) {
                  int[] entry = (int[])this.pageOffsets.elementAt(index);
                  offset = entry[1];
                  if(scroll <= entry[0]) {
                     break;
                  }
               }

               if(offset == current.chapterInfo.getPageStart(current.pageIndex)) {
                  ++offset;
               }
            }

            result[4] = String.valueOf(offset);
         }
      } else if(ScreenStack.getInstance().peekTop().type == 37) {
         if(current.pager != null) {
            result[4] = String.valueOf(current.pager.getCurrentPage());
         } else {
            result[4] = "0";
         }
      }

      return result;
   }

   /**
    * Builds the argument array for a navigation target: 0 previous page, 1 next page, 2 previous
    * chapter, 3 next chapter, 4 catalog, 5 end-of-book notice. Any other value returns null.
    */
   private String[] buildNavArgs(int target) {
      String[] args = null;
      String fascicleChange;
      switch(target) {
      case 0:
         args = this.buildPageRequest(this.params, this.pageIndex - 1);
         break;
      case 1:
         args = this.buildPageRequest(this.params, this.pageIndex + 1);
         break;
      case 2:
         // Chapter jumps start at page "0" with no offset; the chapter name goes in [5] and the
         // title stays last.
         args = new String[]{this.params[0], this.params[1], this.chapterInfo.prevChapterId, "0", null, this.chapterInfo.prevChapterName, null, null, null, this.chapterInfo.remark, this.params[this.params.length - 1]};
         break;
      case 3:
         // [7] is "1" when the next chapter lies in a different fascicle and null otherwise.
         // chapterInfo.fascicleId must be set before this target is built, because equals is
         // called on it.
         fascicleChange = "1";
         if(this.chapterInfo.fascicleId.equals(this.chapterInfo.nextFascicleId)) {
            fascicleChange = null;
         }

         args = new String[]{this.params[0], this.params[1], this.chapterInfo.nextChapterId, "0", null, this.chapterInfo.nextChapterName, this.chapterInfo.nextChargeMode, fascicleChange, this.chapterInfo.nextProductId, this.chapterInfo.remark, this.params[this.params.length - 1]};
         break;
      case 4:
         // Catalog arguments carry the current chapter, remark, position and name so the catalog
         // can show where reading stopped.
         args = new String[]{"1", this.params[1], null, this.params[this.params.length - 1], "1", this.chapterInfo.chapterId, this.chapterInfo.remark, this.params[4], this.chapterInfo.chapterName, this.params[3]};
         break;
      case 5:
         args = new String[]{this.params[0], this.params[1], null, null, null, null, this.finishedNotice, this.params[this.params.length - 1]};
      }

      return args;
   }

   /**
    * Copies source and points it at the given page of the current chapter. Example: page 2 with
    * starts 0, 500 and 1000 sets [3] to "2" and [4] to "1000".
    */
   private String[] buildPageRequest(String[] source, int page) {
      source = copyArray(source);
      source[2] = this.chapterInfo.chapterId;
      source[3] = String.valueOf(page);
      source[4] = String.valueOf(this.chapterInfo.getPageStart(page));
      String[] expanded;
      // A six-element array is widened to eleven so the remark can sit at [9]; the title moves
      // from [5] to the last slot.
      if(null != this.chapterInfo.remark && source.length == 6) {
         expanded = new String[]{source[0], source[1], source[2], source[3], source[4], null, null, null, null, this.chapterInfo.remark, source[5]};
         source = expanded;
      } else if(null != this.chapterInfo.remark && source.length > 9) {
         source[9] = this.chapterInfo.remark;
      }

      return source;
   }

   /**
    * step 0 builds the text page and its full menu, step 5 rebuilds only the text page (from
    * reloadView), and step 10 builds only the paged reader's menu.
    */
   protected final void onUpdate(int step) {
      if(step == 0 || step == 5) {
         // Nothing is laid out for a page with one paragraph or none; onReturn then reports the
         // network-busy toast.
         if(this.paragraphs == null || this.paragraphs.size() <= 1) {
            return;
         }

         this.settings = RecordStoreManager.getInstance().getUserProfile();
         this.font = Theme.normalFont;
         if("1".equals(this.settings.fontSize)) {
            this.font = Theme.largeFont;
         }

         // Left margin for the navigation rows: two character widths plus 6 pixels.
         int indent = (Theme.charWidth << 1) + 6;
         Vector items = this.screen.getItems();
         // pageOrder gives the first guess, which the saved offset can override below.
         if(this.chapterInfo.pageOrder != null) {
            this.pageIndex = Integer.parseInt(this.chapterInfo.pageOrder);
         }

         if(this.chapterInfo.position != null) {
            int offset = Integer.parseInt(this.chapterInfo.position);
            // Recomputes the page index from the saved offset. For example, page starts 0, 500,
            // 1000 with offset 700 give page 1. If the offset is beyond every start, pageIndex
            // ends at pageCount-1 and chapterInfo.pageOrder is not updated.
            if(offset > 0 && this.chapterInfo.getPageStartCount() != 0) {
               int pageCount = this.chapterInfo.getPageStartCount();
               this.pageIndex = -1;
               int page = 0;

               // the current page is the last one whose start lies at or before the offset
               while(page < pageCount) {
                  if(offset < this.chapterInfo.getPageStart(page)) {
                     this.chapterInfo.pageOrder = String.valueOf(this.pageIndex);
                     break;
                  }

                  ++page;
                  ++this.pageIndex;
               }
            }
         }

         // Top row: previous page, previous chapter and catalog, each placed after the one before
         // it.
         if(this.pageIndex > 0) {
            UiItem prevPage = new NavigationItem("\u4e0a\u9875", 39, 0, this.buildNavArgs(0), 2);
            prevPage.centered = false;
            this.screen.addItem(prevPage);
            prevPage.left = indent;
         }

         if(this.chapterInfo.prevChapterId != null) {
            UiItem prevChapter = new NavigationItem("\u4e0a\u7ae0", 39, 0, this.buildNavArgs(2), 2);
            prevChapter.centered = false;
            this.screen.addItem(prevChapter);
            // Sits two characters plus 5 pixels right of the previous-page item, or at the margin
            // when there is no previous page.
            prevChapter.left = indent + (Theme.charWidth << 1) + 5;
            if(this.pageIndex == 0) {
               prevChapter.left = indent;
            }
         }

         UiItem catalog = new NavigationItem("\u76ee\u5f55", 26, 2, this.buildNavArgs(4), 2);
         catalog.centered = false;
         this.screen.addItem(catalog);
         // items is the screen's live list, so its size already counts the catalog item; a size of
         // 1 means the catalog is the only item on the row.
         if(items.size() == 1) {
            catalog.left = indent;
         } else if(items.size() > 1) {
            catalog.left = ((NavigationItem)items.elementAt(items.size() - 2)).left + 5 + (Theme.charWidth << 1);
         }

         String pageText = (this.pageIndex + 1) + "/" + this.chapterInfo.totalPages;
         UiItem pageLabel = new NavigationItem(pageText);
         pageLabel.commandType = this.mode;
         this.screen.addItem(pageLabel);
         // The page label is right-aligned 5 pixels from the edge and placed on the same row as
         // the item before it.
         pageLabel.left = Theme.screenWidth - 5 - pageLabel.width;
         pageLabel.top = ((NavigationItem)items.elementAt(items.size() - 2)).top;
         // If the label would overlap that item, every earlier item moves left by the margin to
         // make room.
         if(((UiItem)items.lastElement()).left <= ((UiItem)items.elementAt(items.size() - 2)).left + (Theme.charWidth << 1)) {
            int size = items.size();

            for(int index = 0; index < size - 1; ++index) {
               ((UiItem)items.elementAt(index)).left -= indent;
            }
         }

         this.screen.addSeparator();
         // keyIndexes holds the item indices of the separators around the text. onReturn and
         // reloadView use them to decide where to move focus after scrolling.
         this.screen.keyIndexes = new int[2];
         this.screen.keyIndexes[0] = items.size() - 1;
         // Text begins 3 pixels below the navigation row.
         ImageUtil.lineY = ((UiItem)items.lastElement()).top + ((UiItem)items.lastElement()).height + 3;
         // The text items read these static fields as their starting y position and base character
         // offset; they fill ImageUtil.lineRanges, which is picked up afterwards.
         ImageUtil.charCount = this.chapterInfo.getPageStart(this.pageIndex);
         int count = this.paragraphs.size();

         for(int index = 0; index < count; ++index) {
            TextItem text = new TextItem(this.font, true);
            text.commandType = this.mode;
            text.layoutText((String)this.paragraphs.elementAt(index), true, -1, -1, true);
            this.screen.addItem(text);
         }

         this.screen.addSeparator();
         this.screen.keyIndexes[1] = items.size() - 1;
         // Bottom row: next page unless on the last page, and next chapter when one exists.
         if(this.pageIndex < this.chapterInfo.totalPages - 1) {
            UiItem nextPage = new NavigationItem("\u4e0b\u9875", 39, 0, this.buildNavArgs(1), 2);
            nextPage.centered = false;
            this.screen.addItem(nextPage);
            nextPage.left = indent;
         }

         if(this.chapterInfo.nextChapterId != null) {
            UiItem nextChapter = new NavigationItem("\u4e0b\u7ae0", 39, 0, this.buildNavArgs(3), 2);
            nextChapter.centered = false;
            this.screen.addItem(nextChapter);
            nextChapter.left = indent + (Theme.charWidth << 1) + 5;
            if(this.pageIndex == this.chapterInfo.totalPages - 1) {
               nextChapter.left = indent;
            }
         }

         // On the last page of a chapter with no next chapter, the end-of-book notice replaces the
         // bottom catalog.
         if(this.chapterInfo.nextChapterId == null && this.pageIndex == this.chapterInfo.totalPages - 1) {
            UiItem notice = new NavigationItem(this.finishedNotice, 39, 55, this.buildNavArgs(5), 2);
            this.screen.addItem(notice);
            // The shift binds after the subtraction, so this centres the text: width 240 and text
            // 100 give left 70.
            notice.left = Theme.screenWidth - Theme.normalFont.stringWidth(this.finishedNotice) >> 1;
         } else {
            UiItem bottomCatalog = new NavigationItem("\u76ee\u5f55", 26, 2, this.buildNavArgs(4), 2);
            bottomCatalog.centered = false;
            this.screen.addItem(bottomCatalog);
            // Placed two characters plus 5 pixels right of the item before it.
            bottomCatalog.left = ((NavigationItem)items.elementAt(items.size() - 2)).left + 5 + (Theme.charWidth << 1);
         }

         NavigationItem spacer = new NavigationItem("");
         spacer.height = 1;
         // The 1-pixel spacer is offset 3 pixels up and closes the content height.
         this.screen.addItemOffset(spacer, 0, -3);
         // When the content is shorter than the screen, everything from the second separator down
         // is shifted so the bottom row meets the screen's bottom edge.
         if(((UiItem)items.lastElement()).top + ((UiItem)items.lastElement()).height < Theme.screenHeight) {
            this.screen.shiftItems(this.screen.keyIndexes[1], Theme.screenHeight - ((UiItem)items.lastElement()).top - ((UiItem)items.lastElement()).height);
         }
      }

      if(step == 0 || step == 10) {
         // The recommendation item's third argument: "1" from the text screen, "2" from the paged
         // reader.
         String recommendType = "1";
         this.items = new Vector();
         String[] pageArgs = this.buildPageRequest(this.params, this.pageIndex);
         String[] jumpArgs = new String[11];
         // params must hold at least six elements for this copy.
         System.arraycopy(this.params, 0, jumpArgs, 0, 6);
         // Example: pageIndex 2 with 5 pages gives the jump label "3/5".
         jumpArgs[6] = String.valueOf(this.pageIndex + 1) + "/" + this.chapterInfo.totalPages;
         jumpArgs[7] = null;
         jumpArgs[8] = null;
         jumpArgs[9] = this.chapterInfo.remark;
         jumpArgs[10] = this.params[this.params.length - 1];
         // The day/night entry exists only on the text screen; onEnter(-10) and case 4 replace it
         // at index 0.
         if(step == 0) {
            this.settings = RecordStoreManager.getInstance().getUserProfile();
            String[] toggleArgs = new String[11];
            System.arraycopy(jumpArgs, 0, toggleArgs, 0, 11);
            NavigationItem toggle;
            if("0".equals(this.settings.readingMode)) {
               toggleArgs[6] = "1";
               toggle = new NavigationItem("\u591c\u95f4", 39, 4, toggleArgs, 2);
            } else {
               toggleArgs[6] = "0";
               toggle = new NavigationItem("\u767d\u5929", 39, 4, toggleArgs, 2);
            }

            this.items.addElement(toggle);
         }

         if(step == 10) {
            recommendType = "2";
            NavigationItem play = new NavigationItem("\u64ad\u653e", 39, 22, pageArgs, 2);
            this.items.addElement(play);
         }

         NavigationItem bookmark = new NavigationItem("\u4e66\u7b7e", 39, 1, pageArgs, 2);
         bookmark.hasCommand = true;
         this.items.addElement(bookmark);
         this.items.addElement(new NavigationItem("\u8df3\u8f6c", 39, 3, jumpArgs, 2));
         // The gift entry appears only on the text screen and only when contentChargeMode is "1";
         // hasGift records that for onCancel and the key 7 prompt.
         if(step == 0 && "1".equals(this.chapterInfo.contentChargeMode)) {
            this.items.addElement(new NavigationItem("\u8d60\u4e66", 28, 9, new String[]{this.params[1]}, 2));
            this.hasGift = true;
         }

         if(step == 10) {
            this.items.addElement(new NavigationItem("\u76ee\u5f55", 26, 11, new String[]{"1", this.params[1], null, this.chapterInfo.title, "2", this.chapterInfo.chapterId, this.chapterInfo.remark}, 2));
         }

         this.items.addElement(new NavigationItem("\u63a8\u8350", 28, 4, new String[]{this.params[1], this.params[2], recommendType}, 2));
         this.items.addElement(new NavigationItem("\u9001\u82b1", 15, 3, new String[]{this.params[1], "1", this.chapterInfo.title}, 2));
         int commentMode = 1;
         if(step == 10) {
            commentMode = 2;
         }

         this.items.addElement(new NavigationItem("\u8bc4\u8bba", 29, commentMode, new String[]{"1", this.params[1], "20"}, 2));
         this.items.addElement(NavigationItem.MENU_HOME);
         if(step == 0) {
            PageView.changedLists |= 1;
            this.items.addElement(new NavigationItem("\u6458\u8981", 15, 1, new String[]{"-99", this.params[1]}, 2));
         }

         this.menu = new ListPanel(this.items, 1);
         this.screen.popupMenu = this.menu;
      }

   }

   /**
    * id 0 finishes a page load, 1 a user bookmark, 10 a paged-reader load, and 55 the
    * recommendation screen.
    */
   public final void onReturn(int id) {
      if(id == 0) {
         // Pending action 1 or 2 shows its toast and pauses 1.5 seconds before the page is shown.
         if(PageView.getPendingAction() == 1) {
            PageView.setPendingAction(0);
            MenuPanel.showToast("\u8ba2\u8d2d\u6210\u529f");
            sleep(1500);
         } else if(PageView.getPendingAction() == 2) {
            PageView.setPendingAction(0);
            String message = ImageUtil.getConfig("2017");
            MenuPanel.showToast(message);
            sleep(1500);
         }

         if(this.paragraphs != null && this.paragraphs.size() > 1) {
            // Line positions written by the TextItems during layout are copied before the shared
            // static is cleared for the next layout.
            this.pageOffsets = copyVector(ImageUtil.lineRanges);
            ImageUtil.lineRanges = null;
            this.screen.setScrollOffset(this.findScrollOffset());
            int rangeTop = ((UiItem)this.screen.getItems().elementAt(this.screen.keyIndexes[0])).top;
            int rangeBottom = ((UiItem)this.screen.getItems().elementAt(this.screen.keyIndexes[1])).top;
            // Focus depends on where the saved scroll lands. Example: text from 40 to 1000, screen
            // 320, content 1100: the middle band ends at 683 and the lower band at 733 (683 + 50).
            // A scroll of 500 focuses past the text, 700 focuses near the last line, and 740
            // focuses past the text and scrolls to it.
            if(this.screen.scrollY < 0) {
               if(-this.screen.scrollY >= rangeTop && -this.screen.scrollY <= rangeBottom - Theme.screenHeight + 3) {
                  this.screen.moveTo(this.screen.keyIndexes[1] + 1, false);
               } else if(-this.screen.scrollY + 3 > rangeBottom - Theme.screenHeight && -this.screen.scrollY < rangeBottom - Theme.screenHeight + 3 + (this.screen.contentHeight - rangeBottom + 1 >> 1)) {
                  this.screen.moveTo(this.screen.keyIndexes[1] - 2, false);
               } else if(-this.screen.scrollY >= rangeBottom - Theme.screenHeight + 3 + (this.screen.contentHeight - rangeBottom + 1 >> 1)) {
                  this.screen.moveTo(this.screen.keyIndexes[1] + 1, true);
               }
            }

            // settings was loaded by onUpdate step 0, which always runs before this branch because
            // the same paragraph check guards both.
            Theme.colorScheme = Integer.parseInt(this.settings.readingMode);
            pushScreen(this.screen);
            if(!PageView.isLoaded() && "1".equals(this.mixedFlag)) {
               this.showDialog(0, "\u60a8\u7684\u624b\u673a\u53ef\u80fd\u65e0\u6cd5\u6b63\u5e38\u663e\u793a\u672c\u4e66\u4e2d\u7684\u63d2\u56fe,\u4f46\u4e0d\u5f71\u54cd\u6587\u5b57\u9605\u8bfb.", "\u786e\u5b9a", null, 1);
               PageView.setLoaded(true);
            }

            // Same condition as the reload request in fetchChapter; it opens a type 20 item and
            // sets the cursor memory to 1.
            if(PageView.getCursorMemory() > 0 && id == 0 && this.params.length >= 8 && "0".equals(this.params[3]) && "2".equals(this.params[6]) && this.params[7] == null) {
               ItemFactory.create(20, this.actionCode, new String[]{this.params[8], this.params[1], this.params[2], null, this.params[0], "0", this.params[this.params.length - 1]}).onEnter(-1);
               PageView.setCursorMemory(1);
            }

            // kind 1 only refreshes params and sends a system bookmark; no local bookmark is
            // written.
            this.saveBookmark(1, "1");
            // prefetch the following page or chapter
            if(this.chapterInfo != null) {
               // The return means a next page is prefetched in preference to the next chapter,
               // never both.
               if(this.pageIndex < this.chapterInfo.totalPages - 1) {
                  ItemFactory.create(this.mode, this.actionCode, this.buildNavArgs(1)).onEnter(50);
                  return;
               }

               if(this.pageIndex == this.chapterInfo.totalPages - 1 && this.chapterInfo.nextChapterId != null) {
                  ItemFactory.create(this.mode, this.actionCode, this.buildNavArgs(3)).onEnter(50);
               }
            }

            return;
         }

         // Reached when the reply produced one paragraph or none.
         MenuPanel.showToast("\u7f51\u7edc\u5fd9,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
      } else if(id == 1) {
         // id 1: confirmation for a user bookmark; bit 16 of changedLists marks the bookmark list
         // as changed.
         ScreenStack.getInstance().peekTop().popupMenu.needsRedraw = false;
         PageView.changedLists |= 16;
         if(this.bookmarkName == null) {
            // Without a matching chapter in the bookmark reply, the book title is shown instead.
            this.bookmarkName = this.chapterInfo.title;
         }

         String message = "\u60a8\u5df2\u6210\u529f\u5c06" + "\"" + this.bookmarkName + "\"" + "\u8bbe\u4e3a\u4e66\u7b7e\uff0c\u8bf7\u8fdb\u5165\u4e66\u67b6-\u4e66\u7b7e\u67e5\u770b";
         MenuPanel.showToast(message);
         ContentPage.resetState();
      } else if(id == 10) {
         // id 10: fresh range bookkeeping, then a full-screen pager that calls back into
         // fetchRange for its text.
         this.pendingRanges = new Vector();
         this.rangeCache = new Hashtable();
         this.pager = new ReaderView("/viva/hotkey.png", Theme.screenWidth, Theme.screenHeight, MReadMIDlet.getInstance(), this);
         this.pager.setMode(3);
         this.applySettings();
         this.overlay = new ReaderMenu(this.pager, this.chapterInfo, this.screen);
         this.screen.addItem(this.overlay);
         // For the paged reader, the saved position is a page index, as getParams stores it; 0 or
         // null starts on the first page.
         if(this.chapterInfo.position != null && !"0".equals(this.chapterInfo.position)) {
            this.pager.setPage(Integer.parseInt(this.chapterInfo.position));
            return;
         }

         this.pager.show();
      } else if(id == 55) {
         super.onReturn(id);
      }

   }

   /**
    * For result 2016 the reply is handed to a new type 20 item under requestId plus one; prefetch
    * replies are excluded.
    */
   protected final void onResponse(int code, int requestId, byte[] data) {
      if(code == 2016 && requestId != 50) {
         // A missing page order defaults to the first page so the handed-over params are complete.
         if(this.params[3] == null) {
            this.params[3] = "0";
         }

         if(this.params.length > 9) {
            pendingSource = this.params[9];
         }

         ItemFactory.create(20, this.actionCode, this.params).onDataReceived(data, requestId + 1);
      }

   }

   /**
    * Always refreshes params with the current position and sends a system bookmark through
    * onEnter(2). kind 0 also records the book in the local "getSystemBookmark" list, newest first.
    */
   private void saveBookmark(int kind, String readMode) {
      this.params = this.getParams(2);
      this.onEnter(2);
      if(kind == 0) {
         Bookmark bookmark = new Bookmark();
         bookmark.contentName = this.params[this.params.length - 1];
         bookmark.contentId = this.params[1];
         bookmark.contentType = readMode;
         bookmark.chapterName = this.chapterInfo.chapterName;
         bookmark.chapterId = this.chapterInfo.chapterId;
         bookmark.position = Integer.parseInt(this.params[4]);
         String key = "getSystemBookmark";
         byte[] stored = null;

         try {
            if((stored = RecordStoreManager.getInstance().get(key, false)) != null) {
               Vector bookmarks = RecordStoreManager.decodeBookmarks(stored);
               int size = bookmarks.size();
               int index = 0;

               // an existing entry for the same book moves to the front
               while(index < size) {
                  Bookmark existing = (Bookmark)bookmarks.elementAt(index);
                  // A stored entry for the same content id keeps its name and bookmark id and is
                  // moved to the front with the new chapter and position.
                  if(!bookmark.contentId.equals(existing.contentId)) {
                     ++index;
                     continue;
                  }

                  bookmark.contentName = existing.contentName;
                  bookmark.bookmarkId = existing.bookmarkId;
                  bookmarks.removeElementAt(index);
                  bookmarks.insertElementAt(bookmark, 0);
                  break;
               }

               // Reaching the end without a match means a new book, inserted at the front.
               if(index >= size) {
                  bookmarks.insertElementAt(bookmark, 0);
               }

               RecordStoreManager.getInstance().putCompacted(key, RecordStoreManager.encodeBookmarks(bookmarks), false);
               // The list is written once, then trimmed by a single entry when it holds 30 or more
               // and written again; 30 entries become 29.
               if(bookmarks.size() >= 30) {
                  bookmarks.removeElementAt(bookmarks.size() - 1);
                  RecordStoreManager.getInstance().put(key, RecordStoreManager.encodeBookmarks(bookmarks), false);
               }

               return;
            }

            Vector bookmarks = new Vector();
            bookmarks.addElement(bookmark);
            RecordStoreManager.getInstance().put(key, RecordStoreManager.encodeBookmarks(bookmarks), false);
         } catch (Exception e) {
            RecordStoreManager.getInstance().delete(key, false);
            if(stored != null) {
               RecordStoreManager.getInstance().put(key, stored, false);
            }
         }
      }

   }

   /**
    * Handles the key 7 prompt menu. Prompt options map to the popup items from index 3: with the
    * gift item, indices 0 to 3 select items 3 to 6; without it, option is index plus one, so
    * indices 0 to 2 still select items 3 to 5. The two later options leave the reader.
    */
   public final void onCancel(int index) {
      int option = index;
      int shift = 0;
      if(!this.hasGift) {
         ++option;
         shift = 1;
      }

      switch(option) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.menu.items[0][option + 3 - shift].handleKey(5, this.actionCode);
         break;
      // Both leave for the catalog; option 5 also switches the interaction prompts off in the
      // profile.
      case 4:
      case 5:
         ScreenStack.getInstance().peekTop().overlayVisible = false;
         this.returnToCatalog();
         MenuPanel.release();
         if(option == 5) {
            this.settings = RecordStoreManager.getInstance().getUserProfile();
            this.settings.interactionTips = "0";
            RecordStoreManager.getInstance().setUserProfile(this.settings);
         }
      }

   }

   /**
    * Button 0 takes the typed one-based page: input "5" selects index 4. Non-numeric input throws
    * NumberFormatException.
    */
   public final void onConfirm(int button) {
      String input;
      if(button == 0 && (input = MenuPanel.getInputPage()).trim().length() > 0) {
         int page = Integer.parseInt(input) - 1;
         // Outstanding requests for this action are cancelled before the jump.
         RequestQueue.cancelByKey(this.actionCode);
         ChapterPage current = (ChapterPage)ScreenStack.getInstance().peekTop().keyHandler;
         if(ScreenStack.getInstance().peekTop().type == 39) {
            // The text screen requests the chosen page only if it differs from the current one.
            if(page != current.pageIndex) {
               this.params[3] = String.valueOf(page);
               this.params[4] = String.valueOf(current.chapterInfo.getPageStart(page));
               ItemFactory.create(39, this.actionCode, this.params).onEnter(0);
            }
         } else if(ScreenStack.getInstance().peekTop().type == 37 && current.pager.getCurrentPage() != page) {
            current.pager.setPageIndex(page);
            // The paged reader jumps in place and marks the overlay as loading.
            current.overlay.loading = true;
         }
      }

   }

   /**
    * Re-lays out the text screen after a font change and keeps the reading position. The caller
    * must first set params[4] through getParams, as key 35 does.
    */
   private void reloadView(PageView view) {
      int selected = view.selectedIndex;
      view.selectedIndex = -1;
      view.getItems().removeAllElements();
      // step 5 skips the menu, so the popup items stay as they are.
      this.onUpdate(5);
      view.loadResources();
      this.pageOffsets = copyVector(ImageUtil.lineRanges);
      ImageUtil.lineRanges = null;
      this.chapterInfo.position = this.params[4];
      view.updateContentHeight();
      view.setScrollOffset(this.findScrollOffset());
      int rangeTop = ((UiItem)view.getItems().elementAt(view.keyIndexes[0])).top;
      int rangeBottom = ((UiItem)view.getItems().elementAt(view.keyIndexes[1])).top;
      if(-view.scrollY >= rangeTop && -view.scrollY <= rangeBottom - Theme.screenHeight + 3) {
         view.moveTo(view.keyIndexes[1] + 1, false);
      } else if(-view.scrollY >= rangeBottom - Theme.screenHeight + 3 + (view.contentHeight - rangeBottom + 1 >> 1) || view.scrollY == 0) {
         // At the top, or well past the text, the earlier selection is restored.
         view.moveTo(selected, true);
      } else if(-view.scrollY + 3 > rangeBottom - Theme.screenHeight && -view.scrollY < rangeBottom - Theme.screenHeight + 3 + (view.contentHeight - rangeBottom + 1 >> 1)) {
         view.moveTo(view.keyIndexes[1] - 2, false);
      }

      view.needsRedraw = true;
   }

   /**
    * Leaves the text reader for the catalog: bits 129 of changedLists are set, the position is
    * saved locally, and requests for this action are cancelled.
    */
   private void returnToCatalog() {
      PageView.changedLists |= 129;
      this.saveBookmark(0, "1");
      RequestQueue.cancelByKey(this.actionCode);
      ContentPage.popScreen(this.buildNavArgs(4));
   }

   /**
    * On the paged screen every key goes to onNavigationKey; otherwise keys turn pages, leave the
    * reader or toggle the font. The method returns -101 where it acts on a key and the original
    * key otherwise, except -102 for key 21.
    */
   public final int handleKey(int key, int pageType) {
      int result = key;
      if(ScreenStack.getInstance().peekTop().type == 37) {
         result = this.onNavigationKey(key, pageType);
      } else {
         switch(key) {
         case -102:
            // Key -102 saves the position locally unless the page type is 26.
            if(pageType != 26) {
               this.saveBookmark(0, "1");
               break;
            }

            return result;
         case 3:
         case 12:
         case 15:
            // The || binds last, so key 15 always turns back, while keys 3 and 12 do so only at
            // the top with the selection above the text, and not for action 55.
            if(this.actionCode != 55 && ScreenStack.getInstance().peekTop().scrollY == 0 && ScreenStack.getInstance().peekTop().selectedIndex < this.screen.keyIndexes[0] || key == 15) {
               if(this.pageIndex > 0) {
                  ItemFactory.create(this.mode, pageType, this.buildNavArgs(0)).onEnter(0);
               } else if(this.pageIndex == 0 && this.chapterInfo.prevChapterId != null) {
                  ItemFactory.create(this.mode, pageType, this.buildNavArgs(2)).onEnter(0);
               }

               result = -101;
            }

            return result;
         case 4:
         case 14:
         case 17:
            // scrollY equal to screenHeight minus contentHeight means fully scrolled; keys 4 and
            // 14 advance only there with the selection below the text, and key 17 always does.
            if(this.actionCode != 55 && ScreenStack.getInstance().peekTop().scrollY == Theme.screenHeight - ScreenStack.getInstance().peekTop().contentHeight && ScreenStack.getInstance().peekTop().selectedIndex > this.screen.keyIndexes[1] || key == 17) {
               // The page count here comes from the registered page starts rather than totalPages.
               if(this.pageIndex < this.chapterInfo.getPageStartCount() - 1) {
                  ItemFactory.create(this.mode, pageType, this.buildNavArgs(1)).onEnter(0);
               } else if(this.pageIndex == this.chapterInfo.getPageStartCount() - 1) {
                  if(this.chapterInfo.nextChapterId != null) {
                     ItemFactory.create(this.mode, pageType, this.buildNavArgs(3)).onEnter(0);
                  } else {
                     // Past the last page of the last chapter the end-of-book notice loads under
                     // action 55.
                     ItemFactory.create(this.mode, 55, this.buildNavArgs(5)).onEnter(55);
                  }
               }

               result = -101;
            }

            return result;
         // Key 7 shows the prompt menu when interaction tips are on, and otherwise goes straight
         // to the catalog.
         case 7:
            this.settings = RecordStoreManager.getInstance().getUserProfile();
            if("1".equals(this.settings.interactionTips)) {
               String[] prompts = new String[]{"\u4e70\u4e66\u9001\u597d\u53cb?", "\u63a8\u8350\u7ed9\u670b\u53cb?", "\u8fd9\u4e66\u592a\u8d5e\u4e86!", "\u90fd\u6709\u5565\u4e66\u8bc4?"};
               // Menu width is the screen minus 10 pixels and ten characters, capped at 60: width
               // 240 with 12-pixel characters gives 110, capped to 60.
               int width = Theme.screenWidth - 10 - Theme.charWidth * 10;
               if(width > 60) {
                  width = 60;
               }

               if(this.hasGift) {
                  this.showMenu(prompts, new String[]{"\u8d60\u4e66", "\u63a8\u8350", "\u9001\u82b1", "\u8bc4\u8bba"}, 3, width);
               } else {
                  this.showMenu(new String[]{prompts[1], prompts[2], prompts[3]}, new String[]{"\u63a8\u8350", "\u9001\u82b1", "\u8bc4\u8bba"}, 2, width);
               }
            } else {
               this.returnToCatalog();
            }

            return -101;
         case 21:
            return -102;
         // Key 35 toggles the font size, saves it, and re-lays out the text screen at the same
         // position; it is ignored while a dialog is shown.
         case 35:
            if(!MenuPanel.isDialogShown()) {
               MainCanvas.getInstance().dialogOpen = true;
               this.settings = RecordStoreManager.getInstance().getUserProfile();
               if("1".equals(this.settings.fontSize)) {
                  this.settings.fontSize = "0";
                  this.font = Theme.normalFont;
               } else {
                  this.settings.fontSize = "1";
                  this.font = Theme.largeFont;
               }

               RecordStoreManager.getInstance().setUserProfile(this.settings);
               if(ScreenStack.getInstance().peekTop().type == 39) {
                  this.params = this.getParams(2);
                  this.reloadView(ScreenStack.getInstance().peekTop());
               }

               MainCanvas.getInstance().dialogOpen = false;
            }
            break;
         default:
            return result;
         }

         result = -101;
      }

      return result;
   }

   /**
    * Normalizes alternate key codes (10 to 1, 16 to 2, 12 to 3, 14 to 4) and forwards the key to
    * the pager when neither the menu nor auto-play is active. It returns -101 where the key is
    * used up and the key itself where the caller should act on it.
    */
   private int onNavigationKey(int key, int code) {
      int result = -101;
      if(key == -102) {
         if(code != 26) {
            this.saveBookmark(0, "2");
         }

         return -101;
      } else if(this.overlay.menuExpanded && MenuPanel.isDialogShown() && MenuPanel.isLoading()) {
         return -101;
      } else {
         switch(key) {
         case 1:
         case 10:
            key = 1;
            // With the menu open or auto-play on, keys 1 and 2 are not sent to the pager but
            // returned to the caller.
            if(!this.overlay.menuExpanded && !this.overlay.autoPlaying) {
               break;
            }

            result = 1;
            key = -101;
            break;
         case 2:
         case 16:
            key = 2;
            if(!this.overlay.menuExpanded && !this.overlay.autoPlaying) {
               break;
            }

            result = 2;
            key = -101;
            break;
         case 3:
         case 12:
            key = 3;
            break;
         case 4:
         case 14:
            key = 4;
            // On the last page, key 4 is turned into key 2 for the pager.
            if(this.pager != null && this.pager.getCurrentPage() == this.pager.getPageCount() - 1 && !this.overlay.menuExpanded) {
               key = 2;
            }
            break;
         case 5:
            key = 5;
            if(!this.overlay.autoPlaying && !this.overlay.menuExpanded) {
               break;
            }

            result = 5;
            key = -101;
            break;
         case 6:
            // Key 6 advances one page only when the pager is idle, not at its end and not loading.
            if(this.pager != null && !this.overlay.menuExpanded && !this.overlay.autoPlaying && !this.pager.isAtEnd() && !this.overlay.loading) {
               this.pager.next();
               result = key;
            }
            break;
         case 7:
            if(this.pager != null && !this.overlay.menuExpanded && !this.overlay.autoPlaying) {
               this.endReading(0);
               break;
            }

            // During auto-play, key 7 stops it instead of leaving.
            if(this.overlay.autoPlaying) {
               this.overlay.setAutoPlay(false);
               key = -101;
            }
            break;
         case 8:
         case 13:
            result = key;
            break;
         case 9:
            key = 9;
            break;
         case 11:
            key = 11;
            break;
         case 15:
            key = 15;
            break;
         case 17:
            key = 17;
            break;
         case 35:
            // Key 35 jumps back to the first page.
            if(this.pager != null && this.pager.getCurrentPage() != 0 && !this.overlay.menuExpanded && !this.overlay.autoPlaying) {
               this.pager.setPageIndex(0);
            }
            break;
         default:
            break;
         }

         // Exceptions from the pager are printed and dropped, so a failed key does not end the
         // reader.
         try {
            if(this.pager != null && !this.overlay.menuExpanded && !this.overlay.autoPlaying) {
               this.pager.handleKey(key);
            } else if(this.pager != null && key == 3 && this.overlay.menuExpanded) {
               this.overlay.setExpanded(false);
               this.pager.handleKey(8);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return result;
      }
   }

   /**
    * In the profile, "0" means on for both sound and vibration.
    */
   private void applySettings() {
      this.settings = RecordStoreManager.getInstance().getUserProfile();
      this.pager.setSoundOn(false);
      if("0".equals(this.settings.sound)) {
         this.pager.setSoundOn(true);
      }

      this.pager.setVibrationOn(false);
      if("0".equals(this.settings.vibration)) {
         this.pager.setVibrationOn(true);
      }

   }

   /**
    * Called by the pager for a byte range. It returns cached bytes once, or null after making sure
    * a request is on the way. Example: start 1000 and length 500 give the key "1000-1500" and the
    * header "bytes=1000-1500".
    */
   public final synchronized byte[] fetchRange(int start, int length) {
      // The pager is closed and dropped when the loading panel was cancelled before a range load
      // started. While the pager is null, no HTTP request is queued.
      if(this.pager != null && !MenuPanel.isLoading() && !this.loadingRange) {
         this.pager.stop();
         this.pager.close();
         this.pager = null;
      }

      String key = String.valueOf(start) + "-" + (start + length);
      byte[] cached;
      // An answered range is removed as it is returned, so a second call for it starts a new
      // request.
      if((cached = (byte[])this.rangeCache.get(key)) != null) {
         this.rangeCache.remove(key);
         return cached;
      } else {
         try {
            int size = this.pendingRanges.size();

            for(int index = 0; index < size; ++index) {
               if(((String)this.pendingRanges.elementAt(index)).equals(key)) {
                  // this range has already been requested
                  return null;
               }
            }
         } catch (Exception e) {
            // the range is requested anyway
         }

         this.pendingRanges.addElement(key);
         this.contentUrl = this.parsedContent;
         this.rangeState = 1;
         this.rangeStart = start;
         this.rangeLength = length;
         if(this.pager != null) {
            String[] headers = new String[]{"Range", "bytes=" + start + "-" + (start + length)};
            // Priority 4 while the paged screen is on top, 2 otherwise.
            int priority = 4;
            if(ScreenStack.getInstance().peekTop() != null && ScreenStack.getInstance().peekTop().type != 37) {
               priority = 2;
            }

            HttpRequest request = new HttpRequest(this.contentUrl, headers, this);
            // Code 100 routes the reply to the range branch of handleRequest.
            request.code = 100;
            request.priority = priority;
            RequestQueue.enqueue(request);
         }

         // The first time the pager reports it has finished, the screen becomes the paged reader,
         // is pushed, and sends a system bookmark.
         if(this.pager != null && !this.loadingRange && this.pager.isFinished()) {
            this.loadingRange = true;
            this.screen.type = 37;
            this.screen.moveTo(0, true);
            pushScreen(this.screen);
            this.saveBookmark(1, "2");
         }

         return null;
      }
   }

   /**
    * Clears the range from the pending list and caches its bytes for the next fetchRange call with
    * the same start and length.
    */
   private synchronized void storeRange(int start, int length, byte[] data) {
      String key = String.valueOf(start) + "-" + String.valueOf(start + length);
      int size = this.pendingRanges.size();

      for(int index = 0; index < size; ++index) {
         String pending = (String)this.pendingRanges.elementAt(index);
         if(pending.equals(key)) {
            this.pendingRanges.removeElement(pending);
         }
      }

      this.rangeCache.put(key, data);
   }

   /**
    * Opens the overlay menu when the screen is shown, if it is not already open.
    */
   public final void onShow() {
      if(this.overlay != null) {
         if(!this.overlay.menuExpanded) {
            this.overlay.setExpanded(true);
         }

      }
   }

   /**
    * choice 0 saves the position, cancels requests, returns to the catalog with the current
    * chapter and stops the pager; choice 1 returns to the first page.
    */
   private void endReading(int choice) {
      if(choice == 0) {
         PageView.changedLists |= 129;
         this.saveBookmark(0, "2");
         RequestQueue.cancelByKey(this.actionCode);
         popScreen(new String[]{"1", this.params[1], null, this.chapterInfo.title, "2", this.chapterInfo.chapterId, this.chapterInfo.remark, this.params[4], this.chapterInfo.chapterName});
         if(this.pager != null) {
            this.pager.stop();
            this.pager.close();
         }
      } else if(choice == 1) {
         this.pager.setPageIndex(0);
      }

   }

   public final void hideLoading() {
      ContentPage.resetState();
      this.overlay.loading = false;
   }

   public final void showLoading() {
      ContentPage.resetState();
      this.overlay.loading = true;
   }

   /**
    * For range replies (code 100), stage 1 with a body stores it under the last requested range;
    * stages 2, 3 and 13 clear every pending range so they can be requested again. Other codes go
    * to the superclass.
    */
   public final void handleRequest(ResponseData response) {
      if(response.code == 100) {
         if(this.pager != null) {
            switch(response.stage) {
            case 1:
               if(response.body != null) {
                  this.storeRange(this.rangeStart, this.rangeLength, response.body);
               }
               break;
            case 2:
            case 3:
            case 13:
               if(this.pendingRanges != null) {
                  this.pendingRanges.removeAllElements();
               }
            }
         }
      } else {
         super.handleRequest(response);
      }

   }

   static {
      pendingSource = null;
   }
}
