/*
 * Shows one comment with its up and down counts and submits a vote on it. The constructor copies
 * the comment id from params[5] into the static commentId and into params[6]. onEnter(1) saves the
 * item list of the previous screen (type 29 or 15) in static vectors, then builds and pushes this
 * screen. onEnter(2 or 3) queues one vote request, and the static voteAllowed flag blocks repeats.
 * onXmlTag stores the returned counts in params[3] and params[4]. onReturn writes those counts
 * back into the visible screen and the saved lists. All of this state is static, so every instance
 * shares it.
 */
package unnamed;

import java.util.Vector;

/**
 * 评论顶或踩
 */
final public class CommentVoteScreen extends ContentPage {
	private static String commentId;
	private static boolean voteAllowed = true;
	private static Vector topFloorItems;
	private static Vector bottomFloorItems;
	private int originalWidth;

	public CommentVoteScreen(int type, int code, String[] params) {
		super(type, code, params);
		commentId = params[5];
		params[6] = commentId;
		// Pixel width of the up count before voting; updateTopFloor compares it with the new
		// width.
		originalWidth = Theme.normalFont.stringWidth(params[3]);
		this.screen.title = "评论";
		this.screen.setLabels(new String[]{null,"返回",null});
	}

	public final void onEnter(int action) {
		if (this.params != null) {
			switch (action) {
				case 1:
					// Cancels queued requests filed under key -1 before the screen is built.
					RequestQueue.cancelByKey(-1);
					// peekTop still returns the previous screen here, because this screen is
					// pushed only at the end of the case.
					if(ScreenStack.getInstance().peekTop().type == 29){
						topFloorItems = ScreenStack.getInstance().peekTop().getItems();
					}else if(ScreenStack.getInstance().peekTop().type == 15){
						bottomFloorItems = ScreenStack.getInstance().peekTop().getItems();
					}
					
					this.screen.addItem(new NavigationItem(new StringBuffer(this.params[7]).append("楼").toString()));

					NavigationItem userItem = new NavigationItem(this.params[0]);
					userItem.centered = false;
					this.screen.addItem(userItem);

					this.screen.addItem(new TextItem(this.params[2]));

					this.screen.addItem(new NavigationItem(this.params[1]));
					// Six items are added in all, so the up entry sits at index 4 and the down
					// entry at index 5; onReturn relies on these positions. Up triggers action 2
					// and down triggers action 3.
					this.screen.addItem(new NavigationItem(new StringBuffer().append("顶(").append(this.params[3]).append(")").toString(), this.mode, 2, this.params, 2));
					this.screen.addItem(new NavigationItem(new StringBuffer().append("驳(").append(this.params[4]).append(")").toString(), this.mode, 3, this.params, 2));
					this.screen.layout();
					pushScreen(this.screen);
					break;
				case 2:
				case 3:
					// Once a request is sent, further presses do nothing until onReturn, or a
					// response in mode 31, sets the flag true again.
					if (CommentVoteScreen.voteAllowed) {
						// The vote value is action - 1, so up (2) sends vote=1 and down (3) sends
						// vote=2.
						this.queueRequest("submitCommentVote", new StringBuffer(urlBase).append("?commentId=").append(commentId).append("&vote=").append(String.valueOf(action - 1)).toString(), action, 4);
						CommentVoteScreen.voteAllowed = false;
					}
					break;
				default:
					break;
			}
		}
	}

	protected final void onXmlTag(String tag, XmlReader reader, int action) {
		// Moves the reader onto the tag's text before getText is called.
		reader.next();
		if ("flowerValue".equals(tag)) {
			this.params[3] = reader.getText();
		} else if ("eggValue".equals(tag)) {
			this.params[4] = reader.getText();
		}
	}

	public final void onReturn(int action) {
		resetState();
		CommentVoteScreen.voteAllowed = true;
		String message = null;
		if (action == 2 || action == 3) {
			if (action == 2) {
				message = "顶帖成功,谢谢参与!";
			} else {
				message = "驳帖成功,谢谢参与!";
			}
			
			// The counts are rewritten only when the top screen has type 31, has exactly six
			// items, and is still showing this comment (params[6] equals commentId).
			if(ScreenStack.getInstance().peekTop().getItems().size() == 6 && ScreenStack.getInstance().peekTop().type == 31 && this.params[6] != null && commentId.equals(this.params[6])){
				NavigationItem countItem = (NavigationItem)ScreenStack.getInstance().peekTop().getItems().elementAt(4);
				countItem.setText(new StringBuffer().append("顶(").append(this.params[3]).append(")").toString());
				countItem = (NavigationItem)ScreenStack.getInstance().peekTop().getItems().elementAt(5);
				countItem.setText(new StringBuffer().append("驳(").append(this.params[4]).append(")").toString());
			}
			
			updateTopFloor();
			updateBottomFloor();
		}
		MenuPanel.showToast(message);
		ContentPage.sleep(1500);
	}

	protected final void onResponse(int code, int action, byte[] data) {
		if (this.mode == 31) {
			CommentVoteScreen.voteAllowed = true;
		}

	}
	
	/**
	 * Finds the item whose labels[5] equals the comment id and copies the new counts into its
	 * labels. It assumes the up and down items come directly after that item, at i+1 and i+2.
	 */
	private void updateTopFloor(){
		if(topFloorItems == null){
			return;
		}
		
		int topFloorSize = topFloorItems.size();
		UiItem voteItem = null;
		
		for(int i = 0; i < topFloorSize; ++i){
			voteItem = (UiItem)topFloorItems.elementAt(i);
			if(voteItem.labels == null || voteItem.labels.length <= 5){
				continue;	// 跳过没有评论参数的项
			}else if(this.params[5].equals(voteItem.labels[5])){//找到相应评论项
				voteItem.labels[3] = this.params[3];
				voteItem.labels[4] = this.params[4];
				
				NavigationItem countItem = (NavigationItem)topFloorItems.elementAt(i+1);
				countItem.setText(new StringBuffer().append("顶(").append(this.params[3]).append(")").toString());
				countItem = (NavigationItem)topFloorItems.elementAt(i+2);
				countItem.setText(new StringBuffer().append("驳(").append(this.params[4]).append(")").toString());
				
				// For example, if the up count goes from "9" to "10", the down item moves right by
				// the width of one added digit.
				int itemWidth = Theme.normalFont.stringWidth(this.params[3]);
				if(originalWidth != itemWidth){
					 // The down item's x offset, held in left, moves by the width change of the up
					 // count.
					 countItem.left += (itemWidth - originalWidth);
				}
				break;
			}
		}
	}
	
	/**
	 * Only the stored labels of the matching item are updated here; no displayed text is changed.
	 */
	private void updateBottomFloor(){
		if(bottomFloorItems == null){
			return;
		}
		
		int bottomFloorSize = bottomFloorItems.size();
		UiItem voteItem = null;
		
		for(int i = 0; i < bottomFloorSize; ++i){
			voteItem = (UiItem)bottomFloorItems.elementAt(i);
			if(voteItem.labels == null || voteItem.labels.length <= 5){
				continue;	// 跳过没有评论参数的项
			}else if(this.params[5].equals(voteItem.labels[5])){//找到相应评论项
				voteItem.labels[3] = this.params[3];
				voteItem.labels[4] = this.params[4];
				break;
			}
		}
	}
}
