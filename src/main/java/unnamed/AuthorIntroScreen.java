/*
 * Builds an author page from a streamed XML reply. onEnter in mode 1 queues a getAuthorInfo
 * request from params (start, author id, count). onXmlTag then fills the shared fields tag by tag:
 * the author table, the total count and a Vector of Bookmark entries, with bookmark pointing at
 * the entry being filled. onUpdate turns that state into screen items. Mode 32 shows name,
 * introduction, the works list and a "more" link. Mode 33 shows only the works list with
 * pagination.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 作者介绍
 */
public final class AuthorIntroScreen extends ContentPage {

	/**
	 * Created by the authorID tag and keyed by tag name; the introduction is stored under
	 * "propertyValue".
	 */
	private Hashtable authorInfo;
	/**
	 * Cursor on the last Bookmark created, so the contentID and contentName tags that follow land
	 * on it.
	 */
	private Bookmark bookmark;
	private Vector contents;

	public AuthorIntroScreen(int mode, int actionCode, String[] params) {
		super(mode, actionCode, params);
		if (mode == 32) {
			screen.title = "作者介绍";
		} else if (mode == 33) {
			// The "more" link in mode 32 puts the author name in params[3], so that name becomes
			// the title here.
			screen.title = params[3];
		}
		screen.rightLabel = "返回";
		pageSize = 20;
	}

    protected final void onUpdate(int mode) {
    	NavigationItem item = null;
    	UiItem moreItem = null;
    	UiItem worksLabel = null;
    	switch (this.mode) {
    		case 32:
                // Name and introduction are each added only when their tag arrived.
                if (authorInfo != null) {
                    if (authorInfo.get("authorName") != null) {
                    	TextItem nameItem = new TextItem(new StringBuffer("[姓名]").append(authorInfo.get("authorName")).toString());
                        screen.addItem(nameItem);
                    }

                    if (authorInfo.get("propertyValue") != null) {
                    	TextItem introItem = new TextItem(new StringBuffer("[简介]").append(authorInfo.get("propertyValue")).toString());
                    	this.screen.addItem(introItem);
                    }
                }
                // An empty list returns before the works heading, so the "more" link is skipped as
                // well.
                if (this.contents == null || this.contents.size() == 0) {
                    return;
                }
                worksLabel = new NavigationItem("[作品]");
                this.screen.addItem(worksLabel);
	                for (int i = 0, j = this.contents.size(); i < j; ++i) {
	                    item = new NavigationItem(
	                        (this.bookmark = ((Bookmark)this.contents.elementAt(i))).contentName, 15, mode, new String[] {"-18", this.bookmark.contentId}, 0);
	                    item.focusable = true;
	                    item.singleLine = true;
	                    this.screen.addItem(item);
	                }

                // The "more" link appears only when the reply reports more than 10 works in total.
                // For example, a total of 25 shows it and a total of 8 does not.
                if (this.totalCount > 10) {
	                // Params follow the order onEnter reads: start "1", author id, count "20",
	                // author name for the title.
	                moreItem = new NavigationItem("更多>>", 33, mode, new String[] {"1", (String)authorInfo.get("authorID"), "20", (String)authorInfo.get("authorName")}, 0);
	                moreItem.focusable = true;
	                this.screen.addItemOffset(moreItem, 0, moreItem.height);
                }
    		break;

    	case 33:
            if (contents == null || contents.size() == 0) {
                return;
            }
            for (int i = 0, j = contents.size(); i < j; ++i) {
                item = new NavigationItem(
                    (bookmark = (Bookmark) contents.elementAt(i)).contentName, 15, mode, new String[] { "-18", bookmark.contentId }, 0);
                item.focusable = true;
                item.singleLine = true;
                this.screen.addItem(item);
            }

            buildPagination(mode);
    		break;
    	}
    }

    protected final void onXmlTag(String qName, XmlReader reader, int mode) {
	    	// Moves from the start tag to its text, so every getText below reads the tag's
	    	// content.
	    	reader.next();
	        if ("authorID".equals(qName)) {
	            // authorID must come before authorName, because only this branch creates the
	            // table.
	            authorInfo = new Hashtable();
	            authorInfo.put(qName, reader.getText());
	        	return;
	        } else if ("authorName".equals(qName)) {
	            authorInfo.put(qName, reader.getText());
	        	return;
	        } else if ("propertyName".equals(qName)
	        && "简介".equals(reader.getText())) {
	        	// skip ahead to the value belonging to this property
	        	do {
	        		reader.next();
	        	} while (!"propertyValue".equals(reader.getName()));
	        reader.next();
	        String intro = reader.getText();
	        if (intro != null) {
	        this.authorInfo.put("propertyValue", intro);
	    	}
	        return;
	       } else if ("totalRecordCount".equals(qName)) {
	       // A non-numeric count makes parseInt throw NumberFormatException.
	       this.totalCount = Integer.parseInt(reader.getText());
	       return;
	      } else if ("ContentInfoList".equals(qName)) {
	          // ContentInfoList must precede every ContentInfo, since addElement needs this
	          // Vector.
	          this.contents = new Vector();
	          return;
	       } else if ("ContentInfo".equals(qName)) {
	    	bookmark = new Bookmark();
	        this.contents.addElement(bookmark);
	        return;
	        } else if ("contentID".equals(qName)) {
	        	bookmark.contentId = reader.getText();
	        	return;
	        } else if ("contentName".equals(qName)) {
	        	bookmark.contentName = reader.getText();
	        	return;
	        }
    }

    public final void onEnter(int mode) {
        // Other modes send nothing and rely on data already held.
        if (mode == 1 && params != null) {
            //查询作者介绍
            StringBuffer sb;
            (sb = new StringBuffer(ContentPage.urlBase)).append("?authorId=")
            .append(params[1]).append("&start=")
            .append(params[0]).append("&count=")
            .append(params[2]);
            queueRequestCaching("getAuthorInfo", sb.toString(), mode, 2, true);
        }
    }

}
