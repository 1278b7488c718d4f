package unnamed;

/**
 * Builds the page for a mode as new X(mode, actionCode, params); a mode without a page gives null.
 * 37 is the screen type of ChapterPage's paged view: ScreenStack.pop rebuilds the uncovered
 * screen's page from its type without a null check, so it maps to ChapterPage as 39 does.
 */
public final class ItemFactory {

	/**
	 * Callers must handle null, which any mode not listed below gives. actionCode and params are
	 * passed to the page's constructor unchanged.
	 */
	public static ContentPage create(int mode, int actionCode, String[] params) {
		switch (mode) {
		case 0:
		case 11:
		case 13:
			return new ContentBlockScreen(mode, actionCode, params);
		case 1:
		case 36:
			return new BookmarkMenuPage(mode, actionCode, params);
		case 2:
		case 14:
			return new RankListPage(mode, actionCode, params);
		case 3:
		case 22:
			return new MessagePage(mode, actionCode, params);
		case 10:
			return new SettingsScreen(mode, actionCode, params);
		case 15:
			return new BookDetailPage(mode, actionCode, params);
		case 17:
		case 23:
			return new CatalogPage(mode, actionCode, params);
		case 18:
			return new LoginScreen(mode, actionCode, params);
		case 19:
			return new SearchScreen(mode, actionCode, params);
		case 20:
			return new SubscribeScreen(mode, actionCode, params);
		case 21:
			return new MessageDetailPage(mode, actionCode, params);
		case 24:
		case 25:
			return new HelpScreen(mode, actionCode, params);
		case 26:
			return new ChapterListPage(mode, actionCode, params);
		case 28:
			return new FeedbackPage(mode, actionCode, params);
		case 29:
			return new CommentPage(mode, actionCode, params);
		case 31:
			return new CommentVoteScreen(mode, actionCode, params);
		case 32:
		case 33:
			return new AuthorIntroScreen(mode, actionCode, params);
		// 37 must keep mapping to a page. ScreenStack.pop rebuilds this type without a null check.
		case 37:
		case 39:
			return new ChapterPage(mode, actionCode, params);
		// Gaps such as 4, 12, 16, 27, 30 and 34 to 35 all give null.
		default:
			return null;
		}
	}
}
