/*
 * Builds a book or comic catalog page from an XML response, turning elements into list rows,
 * header rows, buttons and a search field on this.screen. onEnter picks the request for a command:
 * catalog info, a paged block listing, or a channel list load. Parsed elements then reach onXmlTag
 * with their text and onXmlValue by name, and onUpdate and onReturn finish the page and switch
 * tabs. Parsing is stateful: blockType, name, actionItem, contentItem and contentCount are set by
 * earlier elements and read by later ones. The static firstLoad and adItem carry the ad row and
 * the tips state across instances.
 */
package unnamed;

import java.util.Vector;

public final class ContentBlockScreen extends ContentPage {
        /**
         * Read in onReturn for commands 1 and 7: when it is set and the footer selection is beyond
         * index 1, the selection moves one tab right and the flag is cleared. Entering command 7
         * also clears it.
         */
        protected static boolean advancePending = false;
        public String extraInfo;
        /**
         * Put into labels[0] of the update-reservation button built for block type 21.
         */
        public String bookId;
        /**
         * Set by the constructor and again after each tab-command onReturn, and cleared when a
         * messageCount element is read. While it is true, onEnter may arm the ad tip and onReturn
         * holds back the shortcut tips popup.
         */
        private static boolean firstLoad;
        /**
         * The text-ad row built from txtAdContent. Because it is static it outlives this screen,
         * so a later load with showAdTip set can add the same item again at the top of the page.
         */
        private static UiItem adItem;
        
        /**
         * 0 before any ad data, 1 once TxtAdList has been seen (txtAdContent and txtBookId are
         * only taken then), and 2 after TxtAds in onXmlValue. At 2 with hasContent, the welcome
         * and tips layouts reserve one more row.
         */
        private int adState;
        /**
         * Scratch slot for the item being filled. What it holds depends on the branch: the resume
         * row, the ad row, a catalog link, an author entry or a block's "更多>>" item. Later
         * elements and the Block end in onXmlValue write its labels, so it must be the item
         * created for the current block.
         */
        private NavigationItem actionItem;
        private String blockId;
        private String blockName;
        /**
         * Once true, the command-11 header elements (message count, resume data, ads, catalog and
         * ticket rows) are no longer matched, and the mode-18 trailing TextItem removal stops.
         */
        private boolean blockListFound;
        /**
         * Last value read from a blockType element. It stays in force until the next one and
         * routes every later element through the switch in onXmlTag; onXmlValue also uses it at
         * each Block end.
         */
        private int blockType;
        private NavigationItem contentItem;
        /**
         * Fourth argument of queueRequestCaching, chosen in onEnter.
         */
        private int progressState;
        /**
         * Index of the block header row, recorded by addTitleLabel and read by trimTitle; it is
         * reset to 0 at each Block end.
         */
        private int sectionIndex;
        /**
         * Text of isMore. "1" makes the Block end add a "more" row. It is not cleared between
         * blocks, so a block without isMore keeps the previous value.
         */
        private String moreFlag;
        private UiItem currentItem;
        private TitleItem titleLabel;
        private TitleItem catalogLabel;
        private TextItem welcome;
        private ButtonWidget primaryButton;
        private ButtonWidget moreButton;
        /**
         * Untruncated block name, used in button and more-item labels and in the command-6 title,
         * while blockName holds the shortened display form.
         */
        private String fullBlockName;
        private String name;
        /**
         * Scratch holder for the current element text; several methods overwrite it in turn.
         */
        private String lastValue;
        private String catalogId;
        private String catalogValue;
        /**
         * Number of content rows added since the block's ContentInfoList, or rank rows numbered so
         * far. Header and catalog labels are inserted at size minus this count so that they land
         * before those rows.
         */
        private int contentCount;
        private int tabIndex;
        /**
         * Set when a catalogid value has prepared catalogLabel. The next catalogName value inserts
         * the label and clears the flag once that value has text.
         */
        private boolean pendingCatalog;
        /**
         * Reused per block type. In block 17 it gathers the list's NavigationItems so a later
         * catalogId can be written into all of them; in block 11 it holds the catalog id string
         * for the more item.
         */
        private Vector catalogItems;
        /**
         * Catalog ids gathered from catalogId values in blocks 8 and 16. The Block end uses the
         * last non-null one and then drops the vector.
         */
        private Vector catalogIds;
        private boolean hasContent;
        private boolean showAdTip;
        /**
         * Layout of the header's catalog and ticket rows: 0 none, 1 catalog row alone, 2 ticket
         * row alone, 3 ticket on the catalog row, 4 ticket on its own row because the catalog row
         * was too narrow. The welcome height in onXmlValue depends on it.
         */
        private int catalogLayout;
        /**
         * Screen selection saved by onUpdate on actionCode 18 and restored by onReturn.
         */
        private int savedSelection;
        
        
        /**
         * Sets the soft-key labels, marks a first load, and keeps params[7] as extraInfo only
         * when it is present and non-empty. extraInfo is later copied into slot 7 of the "more"
         * and order items.
         */
        public ContentBlockScreen (int mode, int actionCode, String[] params) { 
                super(mode, actionCode, params); 
                this.screen.setLabels(new String[]{"菜单", "切换", null});
                firstLoad = true;
                if (params != null && params.length > 7 && 
                        params[7] != null && !"".equals(params[7])) {
                        this.extraInfo = params[7];
                }
        }
        
        /**
         * Handles one XML element by local name. The element's value is read with getText()
         * after next(). Tags nested under command 11 are handled only until a BlockList tag is seen.
         * After that, block-level tags are sorted by the last blockType read.
         */
        protected final void onXmlTag (String local, XmlReader reader, int command) {
                // Moves the reader onto the element's content so that every getText() below
                // returns this element's text; all branches rely on this single advance.
                reader.next();
                // Header elements of the command-11 page are only looked at before BlockList. A
                // later element with the same name goes to the block switch below instead.
                if (command == 11 && !this.blockListFound) {
                	if ("messageCount".equals(local)) {
                        firstLoad = false;
                        // messageCount produces an icon plus a "N条" count row. Clearing firstLoad
                        // here lets onReturn show the tips popup and stops the ad tip for the rest
                        // of this load.
                        LoadingView item = new LoadingView(2, new String[]{"/mess_icons1.png", null, null}, 17, Theme.fontHeight + 4);
                        item.centered = false;
                        String text = reader.getText() + "条";
                        this.contentItem = new NavigationItem(text, 3, 4, null, 0);
                             this.contentItem.centered = false;
                             this.contentItem.width = this.contentItem.textWidth;
                             this.screen.addItem(item);
                             // The icon sits left of the count text at the right edge. With
                             // screenWidth 240 and a count 30 pixels wide, left = 240 - 27 - 30 -
                             // 4 = 179. Its top follows the count row.
                             item.left = Theme.screenWidth - 27 - this.contentItem.width - 4;
                             item.top = this.contentItem.top;
                             this.screen.addItemOffset(this.contentItem, 3, 0);
                        }else if ("contentID".equals(local)) {
                        this.lastValue = reader.getText();
                        if (this.lastValue != null) {
                            this.hasContent = true;
                            // A non-null contentID builds a two-part row at the top: a bordered
                            // 17-pixel image cell at index 0 and a title item at index 1. After
                            // each insert, shiftItems is given the inserted height plus the
                            // 3-pixel gap as a negative offset.
                            this.contentItem = new NavigationItem("", 1, 26, null, 0);
                            this.contentItem.imageSpec = new String[] {"/index_img1.png", null, null};
                            this.contentItem.width = 17;
                            this.contentItem.bordered = true;
                            this.contentItem.focusable = false;
                            this.screen.insertItem(this.contentItem, 0);
                            this.screen.shiftItems(this.screen.getItems().size() - 2, -this.contentItem.height - 3);
                            this.actionItem = new NavigationItem("", 39, 0, new String[6], 0);
                            this.actionItem.centered = false;
                            this.actionItem.singleLine = true;
                            this.actionItem.left = this.contentItem.left + this.contentItem.width + 6;
                            // The title width leaves room at the right for the widest count text
                            // "9999条" plus margins. For example, screen 240, image left 2, image
                            // width 17 and a count width of 60 give 240 - 4 - 9 - 2 - 17 - 20 - 60
                            // = 128.
                            this.actionItem.width = Theme.screenWidth - 4 - 9 - this.contentItem.left - this.contentItem.width - 20 - Theme.normalFont.stringWidth("9999条");
                            // Label slots of this row: [1] content id, [2] chapter id, [4]
                            // position, [5] content name. The elements that follow fill them.
                            this.actionItem.labels[1] = this.lastValue;
                            this.screen.insertItem(this.actionItem, 1);
                            this.screen.shiftItems(this.screen.getItems().size() - 2, -this.actionItem.height - 3);
                        } else {
                            // A null contentID text empties the screen instead of building the
                            // row.
                            this.screen.clearItems();
                        }
                    } else if ("contentName".equals(local) && this.actionItem != null) {
                    this.lastValue = reader.getText();
                    this.actionItem.setText(this.lastValue);
                    this.actionItem.labels[5] = this.lastValue;
                } else if ("chapterID".equals(local) && this.actionItem != null) {
                    this.actionItem.labels[2] = reader.getText();
                } else if ("chapterName".equals(local) && this.actionItem != null) {
                    this.lastValue = reader.getText();
                    if (this.lastValue != null) {
                        // The chapter name is appended after two spaces, so "书名" and "第三章" become
                        // "书名  第三章".
                        this.actionItem.setText(new StringBuffer(this.actionItem.getText()).append("  ").append(this.lastValue).toString());
                    }
                } else if ("position".equals(local) && this.actionItem != null) {
                    if (reader.getText() != null) {
                        this.actionItem.labels[4] = reader.getText();
                    }
                } else if ("contentType".equals(local) && this.actionItem != null) {
                    this.lastValue = reader.getText();
                    // contentType picks the row's command: "2" gives 10, "3" gives 11, "5" gives
                    // -1. Any other value leaves the index given at construction.
                    if ("2".equals(this.lastValue)) {
                        this.actionItem.commandIndex = 10;
                    } else if ("3".equals(this.lastValue)) {
                        this.actionItem.commandIndex = 11;
                    } else if ("5".equals(this.lastValue)) {
                        this.actionItem.commandIndex = -1;
                    }
                }
                // isUpdate decorates whatever actionItem currently holds with a book_status image
                // spec {"0", "3"} and a 16-pixel icon width.
                if ("isUpdate".equals(local) && "1".equals(reader.getText())) {
                    this.actionItem.imageSpec = new String[] {"/book_status.png", "0", "3"};
                    this.actionItem.iconWidth = 16;
                    //ad
                } else if ("TxtAdList".equals(local)) {
                    // Opens the ad section; txtAdContent below is accepted only while adState is
                    // 1.
                    this.adState = 1;
                } else if ("txtAdContent".equals(local) && reader.getText() != null && this.adState == 1) {
                    // The ad row starts unfocusable with commandType -1, so a text ad without a
                    // book id stays inert. It is also kept in the static adItem.
                    this.actionItem = new NavigationItem(0);
                    adItem = this.actionItem;
                    this.actionItem.commandType = -1;
                    this.actionItem.setText(reader.getText());
                    this.actionItem.singleLine = true;
                    this.actionItem.focusable = false;
                } else if ("txtBookId".equals(local) && reader.getText() != null && this.adState == 1 && adItem != null && adItem == this.actionItem) {
                    this.actionItem.focusable = true;
                    this.actionItem.labels = new String[6];
                    this.actionItem.commandType = 15;
                    this.actionItem.labels[1] = reader.getText();
                    this.actionItem.labels[0] = "1";
                    this.actionItem.commandIndex = 1;
                } else if ("catalogID".equals(local) && reader.getText() != null) {
                    // catalogID starts layout 1: an icon followed by a single-line catalog link
                    // whose labels are {"1", id, "10", null, null}. A catalogName value then fills
                    // [0] and the text.
                    this.catalogLayout = 1;
                    LoadingView icon = new LoadingView(2, new String[]{"/index_img2.png", null, null}, 17, Theme.fontHeight + 4);
                    this.screen.addItem(icon);
                    icon.centered = true;
                    this.actionItem = new NavigationItem("", 13, 23, new String[]{"1", reader.getText(), "10", null, null}, 0);
                    this.actionItem.centered = false;
                    this.actionItem.singleLine = true;
                    this.screen.addItem(this.actionItem);
                    this.actionItem.left = icon.left + icon.width + 3;
                    this.actionItem.top = icon.top;
                    // The link stretches from just right of the icon to the right margin (4 + 3
                    // pixels).
                    this.actionItem.width = Theme.screenWidth - this.actionItem.left - 4 - 3;
                } else if ("catalogName".equals(local) && this.catalogLayout == 1) {
                    this.lastValue = reader.getText();
                    this.actionItem.labels[0] = this.lastValue;
                    this.actionItem.setText(this.lastValue);
                } else if ("ticketInfo".equals(local) && reader.getText() != null) {
                    // amount arrives in cents; insert the decimal point
                    StringBuffer ticketText = new StringBuffer(reader.getText().trim());
                    int len = ticketText.length();
                    // The amount is in cents. "1234" becomes "12.34", "56" becomes "0.56" and "7"
                    // becomes "0.07"; then "元" is appended.
                    ticketText = len > 2 ? ticketText.insert(len - 2, ".") : len > 1 ? ticketText.insert(0, "0.") : ticketText.insert(0, "0.0");
                    ticketText = ticketText.append("元");
                    LoadingView icon = new LoadingView(2, new String[]{"/index_img3.png", null, null}, 17, Theme.fontHeight + 4);
                    this.contentItem = new NavigationItem(ticketText.toString());
                    this.contentItem.centered = false;
                    icon.centered = true;
                    this.screen.addItem(icon);
                    this.screen.addItem(this.contentItem);
                    if (this.catalogLayout == 1) {
                        // With a catalog row present, the ticket goes on that row if the width
                        // left still fits five characters; otherwise layout 4 keeps the ticket
                        // centered on its own row. Example: screen 240, link left 40, icon 17 and
                        // ticket 50 leave 240 - 4 - 9 - 40 - 17 - 50 - 3 = 117 for the shortened
                        // link.
                        int catalogWidth = Theme.screenWidth - 4 - 9 - this.actionItem.left - icon.width - this.contentItem.width - 3;
                        if (catalogWidth < Theme.normalFont.stringWidth("哈哈哈哈哈")) {
                            this.catalogLayout = 4;
                            icon.centered = true;
                        } else {
                            this.catalogLayout = 3;
                            icon.centered = false;
                            this.actionItem.width = catalogWidth;
                            icon.top = this.actionItem.top;
                            icon.left = this.actionItem.left + this.actionItem.width + 3;
                        }
                    } else {
                        this.catalogLayout = 2;
                    }
                    // In every layout the ticket text follows its icon on the icon's row.
                    this.contentItem.left = icon.left + icon.width + 3;
                    this.contentItem.top = icon.top;
                } else if ("BlockList".equals(local)) {
                    // Marks the end of the header part; from here on only block elements are
                    // matched.
                    this.blockListFound = true;
                }
            }
            // On screen mode 18, a trailing TextItem is removed until the block list begins.
            if (this.actionCode == 18) {
                int itemNum;
                // Removes at most one trailing TextItem per element, and only before BlockList.
                if (!this.blockListFound && (itemNum = this.screen.getItems().size()) != 0 && 
                        (this.screen.getItems().elementAt(itemNum - 1) instanceof TextItem)) {
                    this.screen.getItems().removeElementAt(itemNum - 1);
                }
            }
            // The ad tip adds the adItem saved from an earlier load, together with its icon.
            // showAdTip is cleared so this happens once per onEnter, and only while firstLoad is
            // still true.
            if (firstLoad && this.showAdTip && adItem != null) {
                LoadingView icon = new LoadingView(2, new String[]{"/icon02.png", null, null}, 17, Theme.fontHeight + 6);
                this.screen.addItem(icon);
                this.screen.addItem(adItem);
                adItem.top = 0;
                adItem.selected = false;
                this.showAdTip = false;
            }
            if ("totalRecordCount".equals(local)) {
                // The record count must be numeric; otherwise Integer.parseInt throws
                // NumberFormatException.
                this.totalCount = Integer.parseInt(reader.getText());
            } else if ("blockID".equals(local)) {
                this.blockId = reader.getText();
            } else if ("blockName".equals(local)) {
                // blockName is cut for display: a seven-character name keeps its first six
                // characters plus "...", while fullBlockName keeps the whole text.
                this.blockName = reader.getText();
                this.fullBlockName = this.blockName;
                if (this.blockName != null && this.blockName.length() > 6) {
                    this.blockName = new StringBuffer().append(this.blockName.substring(0, 6)).append("...").toString();
                }
            } else if ("blockType".equals(local)) {
                this.lastValue = reader.getText();
                if (this.lastValue != null) {
                    // A null blockType text leaves the previous type in force.
                    this.blockType = Integer.parseInt(this.lastValue);
                }
            } else if ("name".equals(local)) {
                this.name = reader.getText();
            } else if ("isMore".equals(local)) {
                this.moreFlag = reader.getText();
            } else {
                // Each listed case returns, so one element is handled by a single block-type
                // branch. Unlisted types get no action here; type 6 is built at the Block end in
                // onXmlValue.
                switch (this.blockType) {
                    case 1 :
                    case 2 :
                    case 3 :
                    case 20 :
                        // Block type 1 named "封面推荐" is shown as "编辑推荐", both in the header and in
                        // later labels.
                        if (this.blockType == 1 && "封面推荐".equals(this.fullBlockName)) {
                            this.fullBlockName = "编辑推荐";
                            this.blockName = this.fullBlockName;
                        }
                        // A ContentInfoList starts the block's rows: the header is added and the
                        // row count restarts at 0.
                        if ("ContentInfoList".equals(local)) {
                            // Command 6 is the paged "more" listing; there the header row is not
                            // added.
                            if (command != 6) {
                                this.addTitleLabel();
                            }
                            this.contentCount = 0;
                        } else if ("catalogid".equals(this.name) && "value".equals(local) && command != 6) {
                            // Without a block name, an empty title row is inserted before the rows
                            // so the catalog label still has a header line.
                            if (this.blockName == null) {
                                this.titleLabel = new TitleItem("", true);
                                this.screen.insertItem(this.titleLabel, this.screen.getItems().size() - this.contentCount);
                            }
                            // Inside this branch command is never 6, so pendingCatalog becomes
                            // true here; type 3 sets it true as well.
                            this.pendingCatalog = command != 6;
                            if (this.blockType == 3) {
                                this.pendingCatalog = true;
                            }
                            this.catalogValue = reader.getText();
                            // The catalog label is prepared now with labels {catalog value, "",
                            // "1"} but inserted only when catalogName arrives; trimTitle first
                            // shortens the header to make room.
                            this.catalogLabel = new TitleItem("", this.mode, 7, new String[]{this.catalogValue, "", "1"});
                            this.trimTitle();
                        } else if ("catalogName".equals(this.name) && "value".equals(local) && this.pendingCatalog) {
                            // Inserted just before the block's rows. shiftItems then gets the
                            // label's height plus the gap, negated, from that position.
                            this.screen.insertItem(this.catalogLabel, this.screen.getItems().size() - this.contentCount);
                            this.screen.shiftItems(this.screen.getItems().size() - this.contentCount - 1, -this.catalogLabel.height - 3);
                            this.lastValue = reader.getText();
                            if (this.lastValue != null) {
                                String catalogSuffix = this.lastValue;
                                // Only the first two characters are shown: "都市言情" gives the label
                                // text "都市" and lastValue "[都市]". Names of two characters or fewer
                                // are used unchanged.
                                if (catalogSuffix.length() > 2) {
                                    catalogSuffix = catalogSuffix.substring(0, 2);
                                    this.lastValue = new StringBuffer("[").append(catalogSuffix).append("]").toString();
                                }
                                this.catalogLabel.setText(catalogSuffix);
                                this.catalogLabel.commandType = 0;
                                // On header tab 2, labels[2] becomes "2", the same marker
                                // parseCatalogEntry sets for that tab.
                                if (this.screen.headerBar != null && this.screen.headerBar.selectedIndex == 2) {
                                    this.catalogLabel.labels[2] = "2";
                                }
                                this.catalogLabel.labels[1] = catalogSuffix;
                                // A null name leaves pendingCatalog set, so the next catalogName
                                // value inserts the label again.
                                this.pendingCatalog = false;
                            }
                        } else {
                            // Block 3 rows pair a bracketed catalog tag with the content row.
                            // parseCatalogEntry runs first, so on a ContentInfo element its
                            // actionItem exists before parseContentInfo creates the row; both are
                            // added together when catalogName arrives.
                            if (this.blockType == 3) {
                                this.parseCatalogEntry(local, reader, command);
                            }
                            this.parseContentInfo(local, reader);
                        }
                        return;
                    case 4 :
                    case 5 :
                        if ("ContentInfoList".equals(local) && command != 6) {
                            this.addTitleLabel();
                            return;
                        }
                        this.parseContentInfo(local, reader);
                        return;
                    case 7 :
                        this.parseRankEntry(local, reader);
                        return;
                    case 8 :
                        this.parseCatalogBlock(local, reader);
                        return;
                    case 9 :
                        // Type 9 adds its header even on command 6, unlike the other list types.
                        if ("ContentInfoList".equals(local)) {
                            this.addTitleLabel();
                            return;
                        }
                        this.parseCatalogEntry(local, reader, command);
                        return;
                    case 10 :
                        if ("ContentInfoList".equals(local) && command != 6) {
                            this.addTitleLabel();
                            return;
                        }
                        this.parseAuthorEntry(local, reader);
                        return;
                    case 11 :
                        this.parseFreeEntry(local, reader);
                        return;
                    case 12 :
                        // Type 12 is a notice block: a title, text paragraphs, and optional order
                        // and "more" buttons. A later catalogId value fills in their catalog id.
                        if ("ParameterList".equals(local) && this.blockName != null) {
                            this.screen.addItem(new TitleItem(this.blockName, true));
                            return;
                        }
                        if ("value".equals(local)) {
                            if ("content".equals(this.name)) {
                                this.screen.addItem(new TextItem(reader.getText(), 0));
                                return;
                            }
                            if ("showOrder".equals(this.name) && "true".equals(reader.getText())) {
                                this.primaryButton = new ButtonWidget("确认订购", 17, command, new String[8]);
                                // Centers the button in the content width: (screenWidth - 4) / 2
                                // minus half the button width. With 240 and an 80-pixel button,
                                // left = 118 - 40 = 78.
                                this.primaryButton.left = (Theme.screenWidth - 4 >> 1) - (this.primaryButton.width >> 1);
                                if (this.params != null && this.params[0] != null) {
                                    this.primaryButton.labels[0] = this.params[0];
                                }
                                if (this.params != null && this.params.length >= 3 && this.params[2] != null) {
                                    this.primaryButton.labels[2] = this.params[2];
                                }
                                // Commands below 20 switch the button to command 26 and set label
                                // [0] to the full block name, replacing any params[0] copied
                                // above.
                                if (command < 20) {
                                    this.primaryButton.commandIndex = 26;
                                    this.primaryButton.labels[0] = this.fullBlockName;
                                }
                                this.primaryButton.labels[7] = this.extraInfo;
                                this.screen.addItem(this.primaryButton);
                            } else if ("showMore".equals(this.name) && "true".equals(reader.getText())) {
                                // More-button labels: [0] "1", [2] "10", [3] block id, [1] the
                                // catalog id from a later value, [4] the full block name.
                                this.moreButton = new ButtonWidget("查看更多", 17, 3, new String[] {"1", null, "10", this.blockId, null});
                                this.moreButton.left = (Theme.screenWidth - 4 >> 1) - (this.moreButton.width >> 1);
                                if (this.fullBlockName != null) {
                                    this.moreButton.labels[4] = this.fullBlockName;
                                }
                                this.screen.addItem(this.moreButton);
                            } else  if ("catalogId".equals(this.name) || "catalogID".equals(this.name)) {
                                if (this.moreButton != null && this.moreButton.labels != null) {
                                    this.moreButton.labels[1] = reader.getText();
                                }
                                // The text check limits the catalog id to the order button, since
                                // primaryButton may also hold the update or search button.
                                if (this.primaryButton != null && this.primaryButton.labels != null && "确认订购".equals(this.primaryButton.text)) {
                                    this.primaryButton.labels[1] = reader.getText();
                                }
                            }
                        }
                        return;
                    case 14 :
                        if ("ContentInfoList".equals(local)) {
                            if (command != 6) {
                                this.addTitleLabel();
                            }
                            // Type 14 prepares its more item now. An author id value then fills
                            // [0], [1] and [2], and the Block end adds it when isMore is "1".
                            this.actionItem = new NavigationItem("更多>>", 32, 1, new String[8], 0);
                            return;
                        }
                        this.parseContentInfo(local, reader);
                        if (("authorId".equals(this.name) || "authorID".equals(this.name)) && "value".equals(local) && command != 6 && reader.getText() != null) {
                            this.actionItem.labels[1] = reader.getText();
                            this.actionItem.labels[0] = "1";
                            this.actionItem.labels[2] = "10";
                        }
                        return;
                    case 15 :
                        if ("ContentInfoList".equals(local) && command != 6) {
                            this.addTitleLabel();
                            return;
                        }
                        this.parseAuthorEntry(local, reader);
                        this.parseContentInfo(local, reader);
                        return;
                    case 16 :
                        this.parseCatalogBlock(local, reader);
                        this.parseContentInfo(local, reader);
                        return;
                    case 17 :
                        if ("ContentInfoList".equals(local)) {
                            // Type 17 starts a fresh list of its rows so that parseTopEntry can
                            // write the catalogId value into each one.
                            this.catalogItems = new Vector();
                            if (command != 6) {
                                this.addTitleLabel();
                            }
                            this.actionItem = new NavigationItem("更多>>", 11, 6, new String[8], 0);
                            return;
                        }
                        this.parseTopEntry(local, reader);
                        return;
                    case 18 :
                        if ("ContentInfoList".equals(local) && command != 6) {
                            this.addTitleLabel();
                            this.contentCount = 0;
                            return;
                        } else  if ("ContentInfo".equals(local)) {
                            // Type 18 rows are catalog links with the name in labels[0] and the id
                            // in labels[1]. Each row is counted so the content text can be
                            // inserted before all of them.
                            this.contentItem = new NavigationItem("", 13, 26, new String[3], 0);
                            this.screen.addItem(this.contentItem);
                            this.contentCount++;
                        } else  if ("value".equals(local)) {
                            if ("catalogName".equals(this.name)) {
                                this.contentItem.setText(reader.getText());
                                this.contentItem.labels[0] = this.contentItem.getText();
                            } else if ("catalogID".equals(this.name)) {
                                this.contentItem.labels[1] = reader.getText();
                            } else if ("content".equals(this.name)) {
                                // Content text goes before the rows already added for this list.
                                this.screen.insertItem(new TextItem(reader.getText()), this.screen.getItems().size() - this.contentCount);
                            } else  if ("value".equals(local) && "catalogType".equals(this.name)) {
                                int t;
                                // catalogType 3, 4 or 6 maps to command 23, 24 or 26, the
                                // catalog-info commands of onEnter. The row's name is kept in
                                // labels[0], which onUpdate uses as the title. Other values keep
                                // the index given at construction.
                                if ((t = Integer.parseInt(reader.getText())) == 3 || t == 4 || t == 6) {
                                    this.contentItem.commandIndex = t + 20;
                                    this.contentItem.labels[0] = this.contentItem.getText();
                                }
                            }
                        }
                        return;
                    case 21 :
                        if ("ParameterList".equals(local) && this.blockName != null) {
                            this.screen.addItem(new TitleItem(this.blockName, true));
                            return;
                        }
                        if ("value".equals(local)) {
                            if ("content".equals(this.name)) {
                                String content = reader.getText();
                                // A text that opens with the greeting is split: its first nine
                                // characters become a heading row and the rest a paragraph
                                // indented by two character widths. The text needs at least nine
                                // characters for this split.
                                if (content != null && content.startsWith("尊敬的用户")) {
                                    this.screen.addItem(new NavigationItem(content.substring(0, 9)));
                                    TextItem item = new TextItem(content.substring(9, content.length()), Theme.normalFont.stringWidth("尊") << 1);
                                    item.centered = true;
                                    this.screen.addItem(item);
                                    return;
                                }
                                this.screen.addItem(new TextItem(content, 0));
                                return;
                            }
                            if ("showUpdate".equals(this.name) && "true".equals(reader.getText())) {
                                // Type 21 adds an update-reservation button carrying bookId in
                                // labels[0], followed by an empty UiItem.
                                this.primaryButton = new ButtonWidget("预订更新", 15, 4, new String[6]);
                                this.primaryButton.left = (Theme.screenWidth - 4 >> 1) - (this.primaryButton.width >> 1);
                                this.primaryButton.labels[0] = this.bookId;
                                this.screen.addItem(this.primaryButton);
                                this.currentItem = new UiItem();
                                this.screen.addItem(this.currentItem);
                                return;
                            }
                        }
                        return;
                }
            }
        }
        
        /**
         * Starts loading the screen for a command. progressState is passed to queueRequestCaching as its
         * fourth argument: 5 by default, 4 when a dialog is open (actionCode 37), 2 for tab pages
         * on progress or mode 18.
         */
        public final void onEnter(int command) {
            // 5 unless one of the cases below changes it.
            this.progressState = 5;
            if (this.actionCode == 37) {
                MainCanvas.getInstance().dialogOpen = true;
                this.progressState = 4;
            }
            switch (command) {
                case 23 :
                case 24 :
                case 25 :
                case 26 :
                    // Catalog commands use params[1] as the catalog id, giving urlBase +
                    // "?catalogId=1001" for id "1001".
                    this.catalogId = this.params[1];
                    boolean cacheResponse = true;
                    // Command 26 loads catalog info without storing the response in the cache,
                    // which the other catalog commands do.
                    if (command == 26) {
                        cacheResponse = false;
                    }
                    this.queueRequestCaching("getCatalogInfo", new StringBuffer(urlBase).append("?catalogId=").append(this.catalogId).toString(), command, 2, cacheResponse);
                    return;
                case 4 :
                    // Commands 1, 2 and 4 hand over to a LoginScreen channel load, passing 11, 14
                    // and 12 respectively as the follow-up code.
                    new LoginScreen(this.mode, this.actionCode, this.params).loadChannelList(this, 12, true);
                    return;
                case 6 :
                    // actionCode 55 keeps PageView.changedLists; every other caller resets it to
                    // 0.
                    if (this.actionCode != 55) {
                   		PageView.changedLists = 0;
                    }
                    if (this.params == null) {
                        return;
                    }
                    this.catalogId = this.params[1];
                    // With params {"1", catalogId, blockId, "20", ...} the URL is urlBase +
                    // "?blockId=<blockId>&start=1&count=20". These are the positions buildMoreItem
                    // fills.
                    this.queueRequestCaching("getBlockContent", 
                            new StringBuffer(urlBase).append("?blockId=")
                            .append(this.params[2]).append("&start=")
                            .append(this.params[0]).append("&count=")
                            .append(this.params[3]).toString(), command, 2, true);
                    return;
                case 7 :
                    advancePending = false;
                    // Command 7 pins a catalog as a tab. If the screen already has a footer bar,
                    // onReturn(7) does the pinning at once; otherwise the channel list is loaded
                    // first with code 15.
                    this.footerBar = this.screen.getFooterBar();
                    if (this.footerBar == null) {
                        new LoginScreen(this.mode, this.actionCode, this.params).loadChannelList(this, 15, true);
                    } else {
                        this.onReturn(command);
                    }
                    return;
                case 1 :
                    new LoginScreen(this.mode, this.actionCode, this.params).loadChannelList(this, 11, true);
                    return;
                case 2 :
                    new LoginScreen(this.mode, this.actionCode, this.params).loadChannelList(this, 14, true);
                    return;
                case 11 :
                case 12 :
                case 13 :
                case 14 :
                    // Tab commands select header tab 1 for 11 and tab 3 for 12, or tab 2 for 14,
                    // and record the channel in Theme.searchArgs[2] ("1", null or "2"). Command 13
                    // keeps the current header tab.
                    this.screen.headerBar = TabBar.getInstance();
                    if (command == 11) {
                        this.screen.headerBar.setSelected(1);
                        Theme.searchArgs[2] = "1";
                    }
                    if (command == 14) {
                        this.screen.headerBar.setSelected(2);
                        Theme.searchArgs[2] = "2";
                    } else  if (command == 12) {
                        this.screen.headerBar.setSelected(3);
                        Theme.searchArgs[2] = null;
                    }
                    // The menu is built first, so its refresh item targets this command.
                    this.buildMenu(command);
                    if (this.footerBar == null) {
                        // Without its own footer bar, the screen copies the top screen's bar,
                        // keeping its selection and first visible tab. If the top screen has none,
                        // the channel list is loaded instead.
                        if (ScreenStack.getInstance().peekTop().getFooterBar() != null) {
                            this.footerBar = new TabBar(ScreenStack.getInstance().peekTop().getFooterBar().getItems(), ScreenStack.getInstance().peekTop().getFooterBar().selectedIndex, 0);
                            this.footerBar.firstVisible = ScreenStack.getInstance().peekTop().getFooterBar().firstVisible;
                        } else {
                            new LoginScreen(this.mode, this.actionCode, this.params).loadChannelList(this, command, true);
                        }
                    }
                    // Focus starts on the header bar for actionCode 18 and on the footer bar
                    // otherwise.
                    if (this.actionCode == 18) {
                        this.screen.headerBar.selected = true;
                        this.footerBar.selected = false;
                    } else {
                        this.footerBar.selected = true;
                    }
                    if (!this.bypassCache) {
                        this.prepareView(this.screen.headerBar.selectedIndex);
                    }
                    if (this.actionCode == 18) {
                        // Writes the stored profile back unchanged.
                        RecordStoreManager.getInstance().setUserProfile(RecordStoreManager.getInstance().getUserProfile());
                    }
                    this.catalogId = this.params[0];
                    // The ad tip is armed only on a first load of header tab 1 with catalog "1".
                    if (firstLoad && this.screen.headerBar != null && this.screen.headerBar.selectedIndex == 1 && "1".equals(this.catalogId)) {
                        this.showAdTip = true;
                    }
                    StringBuffer url = new StringBuffer(urlBase).append("?catalogId=").append(this.catalogId);
                    if (this.bypassCache || this.actionCode == 18) {
                        // Progress state 2 is used when bypassing the cache or on actionCode 18.
                        this.progressState = 2;
                    }
                    // Installs a shallow copy of the current item list on the screen before the
                    // request is queued.
                    Vector itemsCopy = new Vector();
                    Vector screenItems = this.screen.getItems();
                    for (int idx = 0, count = screenItems.size(); idx < count; idx++) {
                        itemsCopy.addElement(screenItems.elementAt(idx));
                    }
                    this.screen.setItems(itemsCopy);
                    this.queueRequestCaching("getCatalogInfo", url.toString(), command, this.progressState, true);
                    if (this.actionCode == 18) {
                        // On actionCode 18 a BookmarkMenuPage is also entered with command 102,
                        // using the same params.
                        new BookmarkMenuPage(1, 1, this.params).onEnter(102);
                    }
                    return;
            }
        }
        
        // Shortens the header text until it fits into half of the screen width.
        private void trimTitle() {
            if (this.blockName != null) {
                // sectionIndex is set by addTitleLabel to the header's position; the item there
                // must be a TitleItem.
                TitleItem label = (TitleItem) this.screen.getItems().elementAt(this.sectionIndex);
                // Trimming measures the header row's current text, not blockName.
                String headerText = label.text;
                int halfScreen = Theme.screenWidth - 8 >> 1;
                int nameLen = this.blockName.length();
                // Each pass keeps the first (nameLen - cut) characters of the current text plus
                // "...". It stops once half the text width plus the width of "分类" and 16 pixels
                // fits in half the screen, or when cut reaches nameLen. On a 240-pixel screen the
                // limit is (240 - 8) / 2 = 116.
                for (int cut = 0; cut < nameLen && ((Theme.normalFont.stringWidth(headerText) >> 1) + Theme.normalFont.stringWidth("分类") + 10 + 6 > halfScreen); cut++) {
                    headerText = new StringBuffer().append(headerText.substring(0, nameLen - cut)).append("...").toString();
                }
                label.setText(headerText);
            }
        }
        
        /**
         * Adds the block header row. A name whose half width plus the width of "分类" exceeds half
         * the screen is cut to five characters plus "...". sectionIndex is set to the last item
         * even when no header was added.
         */
        private void addTitleLabel() {
            if (this.blockName != null) {
                int catalogMaxWidth = Theme.screenWidth - 8 >> 1;
                if ((Theme.normalFont.stringWidth(this.blockName) >> 1) + Theme.normalFont.stringWidth("分类") > catalogMaxWidth) {
                    this.blockName = new StringBuffer().append(this.blockName.substring(0, 5)).append("...").toString();
                }
                this.titleLabel = new TitleItem(this.blockName, true, false);
                this.screen.addItem(this.titleLabel);
            }
            this.sectionIndex = this.screen.getItems().size() - 1;
        }
        
        /**
         * Adds a block's "更多>>" row. Its labels match the params read for command 6 in onEnter and
         * onUpdate: [0] start "1", [1] catalog id, [2] block id, [3] page size, [4] title prefix,
         * [5] channel code, [7] extraInfo. maxCount is "10" or "20" as chosen at the Block end.
         */
        private void buildMoreItem(String maxCount) {
            if (this.blockType != 17) {
                this.actionItem = new NavigationItem("更多>>", 11, 6, 
                        new String[]{"1", this.catalogId, this.blockId, 
                        maxCount, null, "", "", this.extraInfo}, 0);
            } else {
                // Block 17 fills the item built at its ContentInfoList, keeping the catalog id
                // that parseTopEntry wrote into [1].
                this.actionItem.labels[0] = "1";
                this.actionItem.labels[2] = this.blockId;
                this.actionItem.labels[3] = maxCount;
                this.actionItem.labels[5] = "";
                this.actionItem.labels[6] = "";
                this.actionItem.labels[7] = this.extraInfo;
            }
            // Header tab 1 gives prefix "图书-" and channel "1", and tab 2 gives "漫画-" and "2".
            // Otherwise the channel is "4", which onUpdate treats as having no channel footer.
            if (this.screen.headerBar != null && this.screen.headerBar.selectedIndex == 1) {
                this.actionItem.labels[4] = "图书-";
                this.actionItem.labels[5] = "1";
            } else if (this.screen.headerBar != null && this.screen.headerBar.selectedIndex == 2) {
                this.actionItem.labels[4] = "漫画-";
                this.actionItem.labels[5] = "2";
            } else {
                this.actionItem.labels[5] = "4";
            }
            this.screen.addItem(this.actionItem);
        }
        
        /**
         * Shared content-row parser. On ContentInfo it starts a single-line row with labels
         * {catalogId, content id}. The row is counted for types 1 to 3 and added at once, except
         * for types 3, 15 and 16, where it is added later beside a bracketed tag.
         */
        private void parseContentInfo (String local, XmlReader reader) {
            if ("ContentInfo".equals(local)) {
                this.contentItem = new NavigationItem("", 15, 1, new String[] {this.catalogId, null}, 0);
                this.contentItem.singleLine = true;
                this.contentItem.centered = false;
                if (this.blockType == 1 || this.blockType == 2 || this.blockType == 3) {
                    this.contentCount++;
                }
                if (this.blockType != 15 && this.blockType != 16 && this.blockType != 3) {
                    this.screen.addItem(this.contentItem);
                }
            } else if ("contentID".equals(local)) {
                this.contentItem.labels[1] = reader.getText();
            } else if ("value".equals(local)) {
                // Names come from either "name" or "contentName" parameters; a null value leaves
                // the text unchanged.
                if (("name".equals(this.name) || "contentName".equals(this.name)) && null != reader.getText()) {
                    this.contentItem.setText(reader.getText());
                } else if ("image".equals(this.name)) {
                    // The status icon starts as "1". A value of "1" switches it to "0" and "3" to
                    // "2", while an empty or null value removes the icon; other values keep "1".
                    this.contentItem.imageSpec = new String[] {"/book_status.png", "1", "3"};
                    this.contentItem.iconWidth = 16;
                    if ("1".equals(reader.getText())) {
                        this.contentItem.imageSpec[1] = "0";
                    } else if ("3".equals(reader.getText())) {
                        this.contentItem.imageSpec[1] = "2";
                    } else if ("".equals(reader.getText()) || reader.getText() == null) {
                        this.contentItem.imageSpec = null;
                    }
                } else if ("recommend".equals(this.name)) {
                    this.lastValue = reader.getText();
                    // "免费" adds the status icon. Any other non-null tag is appended in
                    // parentheses, so "书名" with "热门" becomes "书名(热门)".
                    if ("免费".equals(this.lastValue)) {
                        this.contentItem.imageSpec = new String[] {"/book_status.png", "1", "3"};
                        this.contentItem.iconWidth = 16;
                    } else if (this.lastValue != null)  {
                        this.contentItem.setText(new StringBuffer(this.contentItem.getText()).append("(").append(this.lastValue).append(")").toString());
                    }
                } else if ("description".equals(this.name) && this.blockType == 5) {
                    // Only block type 5 shows descriptions, shortened by ImageUtil.ellipsize to
                    // the screen width minus 6.
                    this.welcome = new TextItem(ImageUtil.ellipsize(reader.getText(), Theme.screenWidth - 6, Theme.normalFont));
                    this.screen.addItem(this.welcome);
                }
            }
        }
    
        /**
         * Parses a catalog tag row. ContentInfo starts an item with labels {catalog id, short
         * name, "1"}. [2] becomes "2" on header tab 2, or on command 6 when params[4] starts with
         * "漫画" (the "漫画-" prefix set by buildMoreItem).
         */
        private void parseCatalogEntry(String local, XmlReader reader, int command) {
            if ("ContentInfo".equals(local)) {
                this.actionItem = new NavigationItem("", 0, 7, new String[]{null, null, "1"}, 1);
                if (this.screen.headerBar != null && this.screen.headerBar.selectedIndex == 2 || 
                    command == 6 && this.params.length > 4 && this.params[4] != null && this.params[4].length() > 2 && this.params[4].startsWith("漫画")) {
                    this.actionItem.labels[2] = "2";
                }
            }  else if ("value".equals(local)) {
                if ("catalogName".equals(this.name)) {
                    this.lastValue = reader.getText();
                    // Outside header tab 1, names are cut to two characters.
                    if (this.screen.headerBar != null && this.screen.headerBar.selectedIndex != 1 && 
                            this.lastValue.length() > 2) {
                        this.lastValue = this.lastValue.substring(0, 2);
                    }
                    if (this.blockType == 9) {
                        this.actionItem.centered = false;
                        // Block 9 lays catalogs out as a grid: with footer tab 1, two columns of
                        // up to four characters; otherwise three columns of up to two. With screen
                        // 240 and left 2, two columns give (240 - 13 - 2) / 2 = 112 and three give
                        // (240 - 16 - 2) / 3 = 74.
                        if (this.footerBar != null && this.footerBar.selectedIndex == 1) {
                            if (this.lastValue.length() > 4) {
                                this.lastValue = this.lastValue.substring(0, 4);
                            }
                            this.actionItem.setText(this.lastValue);
                            this.actionItem.width = Theme.screenWidth - 4 - 9 - this.actionItem.left >> 1;
                        } else {
                            if (this.lastValue != null && this.lastValue.length() > 2) {
                                this.lastValue = this.lastValue.substring(0, 2);
                            }
                            this.actionItem.setText(this.lastValue);
                            this.actionItem.width = (Theme.screenWidth - 4 - 12 - this.actionItem.left) / 3;
                        }
                        this.screen.addItem(this.actionItem);
                    } else {
                        this.contentCount++;
                        // Other types (reached from block 3) show a bracketed two-character tag,
                        // so the name needs at least two characters here. The content row built
                        // for the same ContentInfo fills the rest of the line.
                        String catalogText = "[" + this.lastValue.substring(0, 2) + "]";
                        this.actionItem.setText(catalogText);
                        this.actionItem.width = Theme.normalFont.stringWidth(catalogText);
                        this.contentItem.width = Theme.screenWidth - 4 - this.actionItem.left - this.actionItem.width - 6;
                        this.screen.addItem(this.actionItem);
                        this.screen.addItem(this.contentItem);
                    }
                    // labels[1] keeps at most two characters.
                    this.actionItem.labels[1] = this.lastValue;
                    if (this.lastValue != null && this.lastValue.length() > 2) {
                        this.actionItem.labels[1] = this.lastValue.substring(0, 2);
                    }
                } else if ("catalogID".equals(this.name)) {
                    this.actionItem.labels[0] = reader.getText();
                    if (reader.getText() == null) {
                        // A null catalog id is stored as a single space.
                        this.actionItem.labels[0] = " ";
                    }
                }
            }
        }
        
        /**
         * Parses a ranking block (type 7). The list start adds the header and prepares the "更多>>"
         * item. Each name value adds a numbered row, and rankType, rankTime and rankRange fill
         * labels [3], [4] and [2] of the more item; the Block end fills the other labels and adds
         * it.
         */
        private void parseRankEntry(String local, XmlReader reader) {
            if ("ContentInfoList".equals(local)) {
                this.addTitleLabel();
                this.actionItem = new NavigationItem("更多>>", 2, 1, new String[8], 0);
                return;
            }
            if ("ContentInfo".equals(local)) {
                this.contentItem = new NavigationItem("", 15, 1, new String[] {this.catalogId, null}, 0);
                this.contentItem.singleLine = true;
                return;
            }
            if ("contentID".equals(local)) {
                this.contentItem.labels[1] = reader.getText();
                return;
            }
            if ("value".equals(local)) {
                if ("name".equals(this.name)) {
                    if (null == reader.getText()) {
                        this.contentItem.setText("");
                    } else {
                        this.contentItem.setText(reader.getText());
                    }
                    this.contentCount++;
                    this.contentItem.texts = new String[3];
                    // Rows are numbered by contentCount, which restarts at 0 at each Block end, so
                    // the third row gets "3. " in texts[0].
                    this.contentItem.texts[0] = new StringBuffer(String.valueOf(this.contentCount)).append(". ").toString();
                    this.screen.addItem(this.contentItem);
                    return;
                }
                if ("rankValue".equals(this.name)) {
                    this.lastValue = reader.getText();
                    int maxWidth = Theme.screenWidth / 3;
                    int valueLen = this.lastValue.length();
                    // The rank value is shortened to a third of the screen width. Each pass keeps
                    // the first (valueLen - cut) characters of the current text plus "...".
                    for (int cut = 0; cut < valueLen && Theme.normalFont.stringWidth(this.lastValue) > maxWidth; cut++) {
                        this.lastValue = new StringBuffer().append(this.lastValue.substring(0, valueLen - cut)).append("...").toString();
                    }
                    this.contentItem.texts[1] = this.lastValue;
                    return;
                }
                if ("rankType".equals(this.name)) {
                    this.actionItem.labels[3] = reader.getText();
                    return;
                }
                if ("rankTime".equals(this.name)) {
                    this.actionItem.labels[4] = reader.getText();
                    return;
                }
                if ("rankRange".equals(this.name)) {
                    this.lastValue = reader.getText();
                    // Ranges "0" to "3" are not stored. Any other value goes into labels[2], and
                    // the Block end then keeps it instead of catalogId.
                    if (!this.lastValue.equals("0") && !this.lastValue.equals("1") && !this.lastValue.equals("2") && !this.lastValue.equals("3")) {
                        this.actionItem.labels[2] = this.lastValue;
                    }
                }
            }
        }
        
        /**
         * Parses block type 11. The list start adds the header, a catalog id value is kept in
         * catalogItems, catalogType builds the more item, and everything else goes to
         * parseContentInfo.
         */
        private void parseFreeEntry(String local, XmlReader reader) {
            if ("ContentInfoList".equals(local) && this.blockName != null) {
                this.titleLabel = new TitleItem(this.blockName, true);
                this.screen.addItem(this.titleLabel);
            } else if ("value".equals(local) && ("catalogId".equals(this.name)
                                                || "catalogID".equals(this.name))) {
                // A new vector is made for each value, so only the latest catalog id reaches the
                // more item. catalogType expects this value earlier in the block, since
                // catalogItems is created here.
                this.catalogItems = new Vector();
                this.catalogItems.addElement(reader.getText());
            } else if ("value".equals(local) && "catalogType".equals(this.name)) {
                int actionIndex = 25;
                int t;
                // catalogType 3 or more gives command t + 20 (3 becomes 23); lower values give 25.
                // Labels: [0] full block name, [1] catalog id, [2] block id.
                if ((t = Integer.parseInt(reader.getText())) >= 3) {
                    actionIndex = t + 20;
                }
                this.actionItem = new NavigationItem("更多>>", 13, actionIndex, new String[] {this.fullBlockName, 
                                        null, this.blockId, null, null, null, null, null}, 0);
                for (int idx = 0; idx < this.catalogItems.size(); idx++) {
                    if (this.catalogItems.elementAt(idx) != null) {
                        this.actionItem.labels[1] = (String) this.catalogItems.elementAt(idx);
                    }
                }
            } else {
                this.parseContentInfo(local, reader);
            }
        }
        
        /**
         * Author parser for types 10 and 15. ContentInfo starts an item with labels {"1", author
         * id, "10"}; the id arrives from an authorId or authorID value.
         */
        private void parseAuthorEntry(String local, XmlReader reader) {
            if ("ContentInfo".equals(local)) {
                this.actionItem = new NavigationItem("", 32, 1, new String[]{"1", null, "10"}, 0);
            } else if ("value".equals(local)) {
                if ("authorName".equals(this.name)) {
                    this.lastValue = reader.getText();
                    int nameLen = this.lastValue.length();
                    // Type 10 adds a multi-line author cell half the remaining width wide. Type 15
                    // adds a bracketed name before the content row. Other types only keep the name
                    // in lastValue.
                    if (this.blockType != 10) {
                        if (this.blockType == 15) {
                            // Names longer than three characters keep two plus "...", so "甲乙丙丁"
                            // shows as "[甲乙...]"; a three-character name stays whole.
                            if (nameLen > 3) {
                                this.lastValue = new StringBuffer().append(this.lastValue.substring(0, 2)).append("...").toString();
                            }
                            String authorText = "[" + this.lastValue + "]";
                            this.actionItem.width = Theme.normalFont.stringWidth(authorText);
                            this.actionItem.setText(authorText);
                            this.contentItem.width = Theme.screenWidth - 4 - this.actionItem.left - this.actionItem.width - 6;
                            this.screen.addItem(this.actionItem);
                            this.screen.addItem(this.contentItem);
                        }
                    } else {
                        this.actionItem.centered = false;
                        this.actionItem.width = Theme.screenWidth - 4 - this.actionItem.left - 6 >> 1;
                        this.actionItem.setText(this.lastValue);
                        this.actionItem.singleLine = false;
                        this.screen.addItem(this.actionItem);
                    }
                } else if ("authorId".equals(this.name) || "authorID".equals(this.name)) {
                    this.actionItem.labels[1] = reader.getText();
                }
            }
        }
        
        /**
         * Parses type 17 rows. labels[0] holds the catalog id until a contentID replaces it, and
         * labels[1] the catalog id. Each row is also collected in catalogItems.
         */
        private void parseTopEntry(String local, XmlReader reader) {
            if ("ContentInfo".equals(local)) {
                this.contentItem = new NavigationItem("", 23, 2, new String[]{null, this.catalogId}, 0);
                this.contentItem.singleLine = true;
                this.catalogItems.addElement(this.contentItem);
                if (this.catalogId != null) {
                    this.contentItem.labels[0] = this.catalogId;
                }
                this.screen.addItem(this.contentItem);
            } else if ("contentID".equals(local)) {
                this.contentItem.labels[0] = reader.getText();
            } else if ("value".equals(local)) {
                if ("name".equals(this.name)) {
                    this.contentItem.setText(reader.getText());
                } else if ("catalogId".equals(this.name)) {
                    this.lastValue = reader.getText();
                    // A catalogId value goes to the more item and, when non-null, into [1] of
                    // every row collected for this list, including rows added before it.
                    this.actionItem.labels[1] = this.lastValue;
                    if (this.lastValue != null) {
                        for (int idx = this.catalogItems.size() - 1; idx >= 0; idx--) {
                            ((NavigationItem) this.catalogItems.elementAt(idx)).labels[1] = this.lastValue;
                        }
                    }
                }
            }
        }
        
        /**
         * Parses catalog link blocks (types 8 and 16). ContentInfo starts an item with labels [0]
         * "1", [2] "10", [7] extraInfo. Type 8 adds it at once; type 16 adds it with the content
         * row when the name arrives.
         */
        private void parseCatalogBlock(String local, XmlReader reader) {
            if ("ContentInfoList".equals(local) && this.blockName != null) {
                this.titleLabel = new TitleItem(this.blockName, true);
                this.screen.addItem(this.titleLabel);
            } else if ("ContentInfo".equals(local)) {
                this.actionItem = new NavigationItem("", 17, 3, new String[8], 0);
                this.actionItem.singleLine = true;
                this.actionItem.labels[0] = "1";
                this.actionItem.labels[2] = "10";
                this.actionItem.labels[7] = this.extraInfo;
                if (this.blockType != 16) {
                    this.screen.addItem(this.actionItem);
                }
            } else if ("value".equals(local)) {
                if ("catalogName".equals(this.name)) {
                    this.lastValue = reader.getText();
                    int nameLen = this.lastValue.length();
                    if (this.blockType == 16) {
                        // Type 16 shows up to eight characters in brackets, and the content row
                        // takes the rest of the line.
                        if (nameLen > 8) {
                            this.lastValue = this.lastValue.substring(0, 8);
                        }
                        String catalogText = "[" + this.lastValue + "]";
                        this.actionItem.setText(catalogText);
                        this.actionItem.width = Theme.normalFont.stringWidth(catalogText);
                        this.contentItem.width = Theme.screenWidth - 4 - this.actionItem.left - this.actionItem.width - 6;
                        this.screen.addItem(this.actionItem);
                        this.screen.addItem(this.contentItem);
                    } else {
                        this.actionItem.setText(this.lastValue);
                    }
                    // labels[4] gets the name, already shortened for type 16.
                    this.actionItem.labels[4] = this.lastValue;
                } else if ("catalogType".equals(this.name)) {
                    int t;
                    // catalogType 3 or more turns the item into catalog command t + 20 with the
                    // name in labels[0]; smaller values leave it as built.
                    if ((t = Integer.parseInt(reader.getText())) >= 3) {
                        this.actionItem.commandType = 13;
                        this.actionItem.commandIndex = t + 20;
                        this.actionItem.labels[0] = this.lastValue;
                    }
                } else if ("catalogID".equals(this.name)) {
                    this.actionItem.labels[1] = reader.getText();
                } else if ("catalogId".equals(this.name)) {
                    // Only the most recent catalogId value is kept; the Block end uses it for the
                    // "more" row.
                    this.catalogIds = new Vector();
                    this.catalogIds.addElement(reader.getText());
                }
            }
        }
        
        /**
         * Handles named container elements. TxtAds closes the ad section (adState 2), TxtAdList
         * places the ad row, WelcomeInfo adds the welcome text sized to the space left, and Block
         * finishes a block with its more row or search row.
         */
        protected final void onXmlValue (String qName, int command) {
        		if("TxtAds".equals(qName)){
        			this.adState = 2;
        		}
            // Runs only while the ad row is still the current actionItem. With content present it
            // goes to index 1, directly after its icon at the top, and shiftItems gets its height
            // plus the gap; otherwise it is appended at contentHeight + 3. Width on a 240 screen:
            // 240 - 26 - 3 - 4 = 207.
            if ("TxtAdList".equals(qName) && adItem != null && adItem == this.actionItem) {
                LoadingView icon = new LoadingView(2, new String[]{"/icon02.png", null, null}, 17, Theme.fontHeight + 6);
                this.screen.insertItem(icon, 0);
                adItem = this.actionItem;
                adItem.centered = false;
                adItem.left = 26;
                adItem.width = Theme.screenWidth - adItem.left - 3 - 4;
                if (this.hasContent) {
                    this.screen.insertItem(adItem, 1);
                    this.screen.shiftItems(1, -adItem.height - 3);
                } else {
                    this.screen.addItem(adItem);
                    adItem.top = this.screen.contentHeight + 3;
                }
            }
            if ("WelcomeInfo".equals(qName)) {
                // Height already used by header rows. It is one row of fontHeight + 9, doubled
                // when both the ad and resume rows exist, plus one row for layouts 1 to 3 or two
                // rows for layout 4, plus twice the TabBar height. With fontHeight 16, both rows,
                // layout 3 and a 20-pixel bar: 50 + 25 + 40 = 115.
                int usedHeight = 9 + Theme.fontHeight;
                if (this.adState == 2 && this.hasContent) {
                    usedHeight <<= 1;
                }
                if (this.catalogLayout == 1 || this.catalogLayout == 2 || this.catalogLayout == 3) {
                    usedHeight = usedHeight + Theme.fontHeight + 9;
                } else  if (this.catalogLayout == 4) {
                    usedHeight = usedHeight + ((9 + Theme.fontHeight) << 1);
                }
                usedHeight = (TabBar.getInstance().height << 1) + usedHeight;
                int nLines = 10;
                // A first build with 10 as the last argument measures the text; if that leaves
                // negative room, the welcome is rebuilt with 2 instead.
                this.welcome = new TextItem("示例掌上书城\n免流量畅读海量图书\n左右键翻屏", true, Theme.fontHeight, 10);
                int spare = Theme.screenHeight - usedHeight - Theme.itemHeight - this.welcome.height - 3;
                if (spare < 0) {
                    nLines = 2;
                }
                this.welcome = null;
                this.welcome = new TextItem("示例掌上书城\n免流量畅读海量图书\n左右键翻屏", true, Theme.fontHeight, nLines);
                spare = Theme.screenHeight - usedHeight - Theme.itemHeight - this.welcome.height - 3;
                // Half the spare height becomes the top offset, which roughly centers the text.
                // Screen 320, used 115, item 24 and text 60 give 320 - 115 - 24 - 60 - 3 = 118, so
                // the offset is 59.
                if ((spare >>= 1) > 0) {
                    this.screen.addItemOffset(this.welcome, 0, spare);
                } else {
                    this.screen.addItem(this.welcome);
                }
            }
            if ("Block".equals(qName) && this.blockType != -1) {
                // Resets the per-block counters so the next block's header and rows are placed
                // from scratch.
                this.contentCount = 0;
                this.sectionIndex = 0;
                if ("1".equals(this.moreFlag)) {
                    // The more row uses a page size of "10" for types 4 and 5 and "20" for the
                    // other list types. Types 7, 8, 16, 11 and 14 add items prepared while
                    // parsing.
                    switch (this.blockType) {
                        case 4 :
                        case 5 :
                            this.buildMoreItem("10");
                            break;
                        case 1 :
                        case 2 :
                        case 3 :
                        case 10 :
                        case 15 :
                        case 17 :
                        case 18 :
                            this.buildMoreItem("20");
                            break;
                        case 7 :
                            // The rank more item gets start "1" in [0] and the channel in [1] ("2"
                            // on header tab 2, else "1"). [2] gets catalogId unless rankRange
                            // already set it.
                            this.actionItem.labels[0] = "1";
                            if (this.catalogId != null && this.actionItem.labels[2] == null) {
                                this.actionItem.labels[2] = this.catalogId;
                            }
                            this.actionItem.labels[1] = "1";
                            if (this.screen.headerBar != null && this.screen.headerBar.selectedIndex == 2) {
                                this.actionItem.labels[1] = "2";
                            }
                            this.screen.addItem(this.actionItem);
                            break;
                        case 8 :
                        case 16 :
                            // Types 8 and 16 get a fresh more row whose labels[0] is the last
                            // non-null catalogId value.
                            this.currentItem = new NavigationItem("更多>>", 0, 4, new String[8], 0);
                            this.currentItem.labels[7] = this.extraInfo;
                            if (this.catalogIds != null) {
                                for (int idx = 0, count = this.catalogIds.size(); idx < count; idx++) {
                                    if (this.catalogIds.elementAt(idx) != null) {
                                        this.currentItem.labels[0] = (String) this.catalogIds.elementAt(idx);
                                    }
                                }
                            }
                            this.catalogIds = null;
                            this.screen.addItem(this.currentItem);
                            break;
                        case 11 :
                        case 14 :
                            this.screen.addItem(this.actionItem);
                            break;
                    }
                }
                // Type 6 builds a search field and button. The channel comes from the command or
                // Theme.searchArgs[2]: "1" gives "搜图书" with key "searchKey1", "2" gives "搜漫画" with
                // "searchKey2", and otherwise "搜索" with "searchKey". A page without a header whose
                // params[7] is "末页推荐" searches books.
                if (this.blockType == 6) {
                    String buttonText = "搜索";
                    String buttonSearchKey = "searchKey";
                    String[] searchArgs = new String[5];
                    String prefillWord;
                    if (command == 11 || "1".equals(Theme.searchArgs[2])) {
                        buttonText = "搜图书";
                        buttonSearchKey += "1";
                    }else if (command == 14 || "2".equals(Theme.searchArgs[2])) {
                        buttonText = "搜漫画";
                        buttonSearchKey += "2";
                    }
                    if (this.screen.headerBar == null && this.params != null && this.params.length > 7 && "末页推荐".equals(this.params[7])) {
                        buttonText = "搜图书";
                        buttonSearchKey = "searchKey1";
                    }
                    // The keyword stored under that key prefills the field; without one, the
                    // placeholder text is used.
                    if ((prefillWord = RecordStoreManager.decodeString(RecordStoreManager.getInstance().get(buttonSearchKey, true))) == null) {
                        prefillWord = "请输入关键字";
                    }
                    // searchArgs is shared by the field and the button: [0] "1", [1] key, [2] and
                    // [4] the keyword, [3] "20".
                    searchArgs[2] = prefillWord;
                    searchArgs[1] = buttonSearchKey;
                    searchArgs[0] = "1";
                    searchArgs[3] = "20";
                    searchArgs[4] = prefillWord;
                    FriendInputItem searchInput = new FriendInputItem("输入关键字", searchArgs, 4, Theme.charWidth * 5 + 4, -1, 20, 0);
                    searchInput.defaultText = "请输入关键字";
                    this.primaryButton = new ButtonWidget(buttonText, 19, 22, searchArgs);
                    // The field fills the space left of the button with a 6-pixel gap, and the
                    // heights are then matched to the taller of the two.
                    searchInput.width = Theme.screenWidth - 4 - 6 - this.primaryButton.width - searchInput.left;
                    this.primaryButton.centered = false;
                    this.primaryButton.linkedItem = searchInput;
                    if (Theme.fontHeight < this.primaryButton.height) {
                        searchInput.height = this.primaryButton.height;
                    } else  if (Theme.fontHeight > this.primaryButton.height) {
                        this.primaryButton.height = Theme.fontHeight;
                    }
                    this.screen.addItem(searchInput);
                    this.screen.addItem(this.primaryButton);
                } 
            }
        }
        
        protected final void onResponse (int resultCode, int requestCode, byte[] data) {
            // For requests 11 and 14 (a pinned books or comics column), the current catalog is
            // removed from the saved custom tabs and from the footer bar, and the screen returns
            // to tab 1 after a pause.
            if (requestCode == 11 || requestCode == 14) {
                // pins are kept per channel (onReturn 7), and Theme.searchArgs[2] holds the channel
                String customKey = "getCustomTab" + Theme.searchArgs[2];
                // Custom tabs are stored per channel under "getCustomTab" plus
                // Theme.searchArgs[2].
                byte[] customSaved = RecordStoreManager.getInstance().get(customKey, true);
                Vector customTabs = RecordStoreManager.decodeItems(customSaved);
                int tabCount = customTabs.size();
                for (int i = 0; i < tabCount; i++) {
                    // Only the first matching tab is removed, after which the method returns.
                    if (this.catalogId.equals(((VolumeInfo)customTabs.elementAt(i)).id)) {
                        customTabs.removeElementAt(i);
                        customSaved = RecordStoreManager.encodeItems(customTabs);
                        RecordStoreManager.getInstance().putCompacted(customKey, customSaved, true);
                        if (this.footerBar == null) {
                            this.footerBar = this.screen.getFooterBar();
                        }
                        this.tabItems = this.footerBar.getItems();
                        this.tabItems.removeElementAt(this.footerBar.selectedIndex);
                        // The selection moves one tab left but not below 0: removing tab 3 selects
                        // 2, and removing tab 0 selects 0.
                        this.tabIndex = Math.max(this.footerBar.selectedIndex - 1, 0);
                        this.footerBar = new TabBar(this.tabItems, this.tabIndex, 0);
                        sleep(1500);
                        // onReturn(1) opens the footer item now selected, using its labels and
                        // commandIndex.
                        this.onReturn(1);
                        return;
                    }
                }
            }
        }
        
        /**
         * Id 55 is the popID of the shortcut tips popup. Confirming it turns off loginTips, so
         * onReturn stops showing the tips.
         */
        public final void onConfirm (int id) {
            if (id == 55) {
                ClientConfig userProfile = RecordStoreManager.getInstance().getUserProfile();
                userProfile.loginTips = false;
                RecordStoreManager.getInstance().setUserProfile(userProfile);
            }
        }
        
        public final void onReturn (int command) {
            // Cancels queued requests keyed by this screen's actionCode before handling the
            // return.
            RequestQueue.cancelByKey(this.actionCode);
            switch (command) {
                case 11 :  
                case 12 :  
                case 13 :  
                case 14 :  
                    if (this.actionCode == 18) {
                        // Restores the selection that onUpdate saved for actionCode 18.
                        this.screen.moveTo(this.savedSelection, true);
                    }
                    pushScreen(this.screen);
                    ClientConfig userProfile = RecordStoreManager.getInstance().getUserProfile();
                    // The tips popup appears only for command 11 on footer tab 0, after a load
                    // that cleared firstLoad, while the profile still has loginTips set.
                    if (userProfile.loginTips && command == 11 && this.screen.getFooterBar().selectedIndex == 0 && !firstLoad) {
                        int listBarHeight = 9 + Theme.fontHeight;
                        if (this.adState == 2 && this.hasContent && adItem != null) {
                            listBarHeight = listBarHeight + 9 + Theme.fontHeight;
                        }
                        // The popup's y starts just above the list bars: screen height minus item
                        // height, the top screen's content height and the bar rows, plus 3.
                        int toast_y = Theme.screenHeight - Theme.itemHeight - ScreenStack.getInstance().peekTop().contentHeight
                                - listBarHeight + 3;
                        // move the tip down until there is room for it
                        while (toast_y - Theme.fontHeight - 8 - 3 < Theme.fontHeight + 3) {
                            // Moves down one row (fontHeight + 9) at a time until the popup top,
                            // fontHeight + 11 above toast_y, clears the first row. With fontHeight
                            // 16 the loop runs while toast_y < 46, so 20 becomes 45 and then 70.
                            toast_y += Theme.fontHeight + 9;
                        }
                        String[] tips = new String[] {"*键:刷新页面内容",
                                "0键:返回栏目标题",
                                "左右键:上下快速翻屏",
                                "#键:切换阅读页文字大小",
                                "切换键:切换频道(图书漫画等)",
                                "1/3键:切换栏目(首页分类等)"};
                        int popID = 55;
                        MenuPanel.showContents("快捷操作提示", tips,
                                toast_y, this, "不再提示",
                                "进入", popID);
                    }
                    // Resets firstLoad so the next load starts as a first load again.
                    firstLoad = true;
                    return;
                case 23 :
                case 24 :
                case 25 :
                case 26 :
                case 6 :
                    // Catalog and paged-list returns show the screen again.
                    pushScreen(this.screen);
                    break;
                case 1 :
                case 7 :
                    if (command == 7) {
                        // Command 7 pins params as a custom tab: [0] catalog id, [1] name, [2]
                        // channel. The tab is placed at footer index 2 and saved under
                        // "getCustomTab" plus the channel.
                        this.tabItems = this.footerBar.getItems();
                        this.contentItem = new NavigationItem(this.params[1], this.mode,
                                11, new String[] {this.params[0]}, 0);
                        VolumeInfo customTab = new VolumeInfo();
                        customTab.id = this.params[0];
                        customTab.name = this.params[1];
                        this.tabIndex = 2;
                        if ("2".equals(this.params[2])) {
                            // Channel "2" tabs open with command 14; others use 11.
                            this.contentItem.commandIndex = 14;
                        }
                        byte[] customSaved = RecordStoreManager.getInstance().get("getCustomTab" + this.params[2],
                                                 true);
                        Vector customTabs = RecordStoreManager.decodeItems(customSaved);
                        // With no saved tab, the new one is inserted at index 2, shifting the
                        // later tabs. Otherwise slot 2 and the first saved entry are replaced,
                        // unless slot 2 already holds the same catalog id, so one custom tab per
                        // channel is kept.
                        if (customTabs.size() < 1) {
                            this.tabItems.insertElementAt(this.contentItem, 2);
                            customTabs.addElement(customTab);
                        } else {
                            String newCatalogId = this.params[0];
                            String savedCatalogId = ((NavigationItem)
                                            this.tabItems.elementAt(2)).labels[0];
                            if (newCatalogId.equals(savedCatalogId)) {
                                this.tabIndex = 2;
                            } else {
                                this.tabItems.setElementAt(this.contentItem, 2);
                                customTabs.setElementAt(customTab, 0);
                            }
                        }
                        byte[] newSaved = RecordStoreManager.encodeItems(customTabs);
                        RecordStoreManager.getInstance().putCompacted(
                                "getCustomTab" + this.params[2], newSaved, true);
                        // Rebuilds the footer bar with tab 2 selected.
                        this.footerBar = new TabBar(this.tabItems, this.tabIndex, 0);
                    }
                    if (advancePending && this.footerBar.selectedIndex > 1) {
                        this.footerBar.selectedIndex++;
                        advancePending = false;
                    } 
                    // The selected footer item's labels become params, and its commandIndex
                    // chooses what onEnter loads.
                    this.currentItem = (UiItem) this.footerBar.getItems().elementAt(this.footerBar.selectedIndex);
                    this.params = this.currentItem.labels;
                    this.onEnter(this.currentItem.commandIndex);
                    return;
            }
        }
        
        /**
         * Shows a centered notice when the page has no content items, for commands above 5. Any
         * non-null item stops it.
         */
        private void showEmptyNotice(int command) {
            if (command <= 5) {
            	return;
            }
            Vector vec = this.screen.getItems();
            // Scans from the end; any non-null item means the page has content, and nothing is
            // changed.
            for (int i = vec.size() - 1; i >= 0; i--) {
                if (vec.elementAt(i) != null) {
                    return;
                }
            }
            int height = Theme.lineHeight;
            TextItem notice = new TextItem("", true, Theme.fontHeight + 4, 0);
            String text;
            if (this.screen.getFooterBar() != null) {
                // With a footer bar, the notice is centered between the header and footer bars and
                // reads "频道建设中,敬请期待"; without one it uses the line height and "内容更新中,请稍后重试".
                height = this.screen.headerBar.height + this.screen.getFooterBar().height;
                text = "频道建设中,敬请期待";
            } else {
                text = "内容更新中,请稍后重试";
            }
            notice.width = Theme.normalFont.stringWidth(text);
            notice.left = Theme.screenWidth - notice.width >> 1;
            notice.setText(text);
            this.screen.getItems().removeAllElements();
            this.screen.addItem(notice);
            // Centered vertically: screen 320, notice 20, item 24 and bars 60 give (320 - 20 - 24
            // - 60) / 2 = 108.
            notice.top = Theme.screenHeight - notice.height - Theme.itemHeight - height >> 1;
        }
        
        /**
         * Builds the popup menu once per screen. After that it only replaces the first entry, the
         * refresh item for the current command and params.
         */
        private void buildMenu(int command) {
            this.actionItem = new NavigationItem("刷新", this.mode, command, this.params, 0);
            if (command == 6) {
                // For command 6 the refresh item's start label is set to "1", so paging restarts
                // from the beginning.
                this.actionItem.labels[0] = "1";
            }
            if (this.menu == null) {
                items.addElement(this.actionItem);
                // The search entry's command follows the header tab: 31 for tab 1 or a headerless
                // "末页推荐" page, 41 for tab 2, and 21 otherwise.
                if (this.screen.headerBar != null && this.screen.headerBar.selectedIndex == 1) {
                    items.addElement(new NavigationItem("搜索", 19, 31));
                } else if (this.screen.headerBar != null && this.screen.headerBar.selectedIndex == 2) {
                    items.addElement(new NavigationItem("搜索", 19, 41));
                } else if (this.screen.headerBar == null && this.params != null && this.params.length > 7 && "末页推荐".equals(this.params[7])) {
                    items.addElement(new NavigationItem("搜索", 19, 31));
                } else {
                    items.addElement(new NavigationItem("搜索", 19, 21));
                }
                // Home is added only with a header bar, and feedback and share only for tab
                // commands.
                if (this.screen.headerBar != null) {
                    items.addElement(NavigationItem.MENU_HOME);
                }
                if (command == 11 || command == 12 || command == 13 || command == 14) {
                    items.addElement(NavigationItem.MENU_FEEDBACK);
                    items.addElement(NavigationItem.MENU_SHARE);
                }
                items.addElement(NavigationItem.MENU_SETTINGS);
                items.addElement(NavigationItem.MENU_HELP);
                items.addElement(NavigationItem.MENU_EXIT);
                this.menu = new ListPanel(items, 1);
                this.screen.popupMenu = this.menu;
            } else {
                items.setElementAt(this.actionItem, 0);
            }
            this.menu.needsRedraw = false;
        }
        
        protected final void onUpdate (int command) {
            switch (command) {
                case 11 :
                case 12 :
                case 13 :
                case 14 :
                    if (this.actionCode == 18) {
                        // Remembers the selection so onReturn can restore it.
                        this.savedSelection = this.screen.selectedIndex;
                    }
                    // Keeps one bar focused: the footer is selected when neither bar is, except on
                    // actionCode 18.
                    if (!this.footerBar.selected && this.actionCode != 18 && !this.screen.headerBar.selected) {
                        this.footerBar.selected = true;
                    }
                    this.screen.setFooterBar(this.footerBar);
                    this.screen.setLabels(new String[]{"菜单", "切换", null});
                    // Pages for catalog "1" list the other saved home pages as switch links.
                    if ("1".equals(this.catalogId)) {
                        this.showCatalogSwitchers(command);
                    }
                    break;
                case 23 :
                case 24 :
                case 25 :
                case 26 :
                    this.screen.title = "";
                    // Catalog pages take their title from params[0], the name placed there by the
                    // link that opened them.
                    if (this.params[0] != null) {
                        this.screen.title = this.params[0];
                    }
                    this.screen.setLabels(new String[] {"菜单", "返回", null});
                    break;
                case 6 :
                    String title = null;
                    if (this.fullBlockName == null) {
                        this.fullBlockName = "";
                    }
                    // With params[4] set and a footer on the top screen, the title is prefix +
                    // selected tab text + "-" + block name, for example "图书-" + "首页" + "-" + "排行".
                    // It is saved in params[6] and reused when no footer is present. Without
                    // params[4], the block name alone is used.
                    if (this.params[4] != null) {
                        if (ScreenStack.getInstance().peekTop().getFooterBar() != null) {
                            title = new StringBuffer()
                            	.append(this.params[4])
                                .append(((NavigationItem) ScreenStack.getInstance().peekTop().
                                    getFooterBar().getItems().elementAt(
                                        ScreenStack.getInstance().peekTop().getFooterBar().selectedIndex))
                                            .getText())
                                                .append("-")
                                                    .append(this.fullBlockName).toString();
                                                    this.params[6] = title;
                        } else {
                            title = this.params[6];
                        }
                    } else {
                        title = this.fullBlockName;
                    }
                    this.screen.title = title;
                    this.screen.setLabels(new String[]{"菜单", 
                                                  "返回", null});
                    // params[3] is the page size and must be numeric.
                    this.pageSize = Integer.parseInt(this.params[3]);
                    this.buildPagination(command);
                    int engineType = 12;
                    // Channel code "1" or "2" from buildMoreItem loads the matching channel footer
                    // (11 or 14); "4" or any other value leaves the page without one.
                    if ("1".equals(this.params[5])) {
                        engineType = 11;
                    } else if ("2".equals(this.params[5])) {
                        engineType = 14;
                    }
                    if (engineType != 12) {
                        new LoginScreen(0, this.actionCode, this.params).loadChannelList(this, engineType, false);
                        this.screen.addBar(this.footerBar);
                    }
                    break;
            }
            // Both run for every command, after the branch.
            this.buildMenu(command);
            this.showEmptyNotice(command);
        }
        
        /**
         * Reads the saved home pages. If there are any, it adds a separator, a line naming the
         * current home from params[1], and a "[ 切换... ]" link for each saved page whose id differs
         * from params[2]. Each link carries {catalogId, name, id}, the same positions this method
         * reads from params.
         */
        private void showCatalogSwitchers(int pageType) {
            byte[] savedData = RecordStoreManager.getInstance().get("savePageDataInfo", false);
            Vector savedPages = RecordStoreManager.decodeItems(savedData);
            int count = savedPages.size();
            if (count > 0) {
                this.screen.addSeparator();
                this.screen.addItem(new NavigationItem(
                    new StringBuffer("当前首页为").append(this.params[1]).toString()));
                String currentId = this.params[2];
                VolumeInfo savedPage = null;
                for (int i = 0; i < count; i++) {
                    savedPage = (VolumeInfo) savedPages.elementAt(i);
                    if (!currentId.equals(savedPage.id)) {
                        this.actionItem = new NavigationItem(
                            new StringBuffer("[ 切换").append(savedPage.name).append(" ]").toString(), 
                                this.mode, pageType, new String[] {this.catalogId, 
                                savedPage.name, savedPage.id}, 2);
                        this.screen.addItem(this.actionItem);
                    }
                }
            }
        }
        
        protected final void showProgressState (int state, int progress) {
            // Progress display is suppressed while the top screen has type 18.
            if (ScreenStack.getInstance().peekTop().type != 18) {
                super.showProgressState(state, progress);
            }
        }
    }
