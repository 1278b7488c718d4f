package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the paged comic viewer: the real one renders a comic container format that no
 * served package reads, so this one only pages through the file and draws a placeholder.
 * It reads the file through host.fetchRange, which gives null while a range is on its way and is
 * asked again from the next update(), one range at a time: bytes 0-71 (the 24-byte header and
 * the 48-byte info block that BitmapDecoder reads), then the page count's 8-byte index entries
 * at 72, then the data of the page to show. A page whose data is a PNG or JPEG is drawn, and the
 * page number and count always are. Keys 1/3 go back a page, 2/4 forward; going on from the
 * last page calls host.onShow (the end panel). setAutoPlaySeconds(n) flips a page every n
 * seconds.
 */
public final class ReaderView {
	public static int width;
	public static int height;
	private ChapterPage host;
	private BitmapDecoder decoder;
	private byte[] header;
	private byte[] index;
	private Image image;
	private int page;
	private int shown = -1;
	private int pageCount = -1;
	private int reqStart = -1;
	private int reqLength;
	private boolean started;
	private boolean closed;
	private long delay;
	private long due;

	public ReaderView(String hotkeyImage, int width, int height, MIDlet midlet, ChapterPage host) {
		ReaderView.width = width;
		ReaderView.height = height;
		this.host = host;
	}

	public void setMode(int mode) {
	}

	/** Starts the viewer at the given page. */
	public void setPage(int page) {
		this.page = page;
		show();
	}

	public void show() {
		started = true;
		go(page);
	}

	/**
	 * True once show or setPage has started the viewer: its screen can then be put up, and
	 * update() carries on the loading there.
	 */
	public boolean isFinished() {
		return started;
	}

	public int getCurrentPage() {
		return page;
	}

	/** Negative until the index has been read. */
	public int getPageCount() {
		return pageCount;
	}

	public boolean isAtEnd() {
		return page >= pageCount - 1;
	}

	public void setPageIndex(int index) {
		if (index >= pageCount) {
			index = pageCount - 1;
		}
		go(index < 0 ? 0 : index);
	}

	/** Does nothing while a page is loading. */
	public void next() {
		if (shown != page) {
			return;
		}
		if (isAtEnd()) {
			host.onShow();
		} else {
			go(page + 1);
		}
	}

	public void handleKey(int key) {
		if (shown != page) {
			return;
		}
		if (key == 1 || key == 3) {
			if (page > 0) {
				go(page - 1);
			}
		} else if (key == 2 || key == 4) {
			next();
		}
	}

	/** The stand-in has no sound or vibration to switch. */
	public void setSoundOn(boolean on) {
	}

	public void setVibrationOn(boolean on) {
	}

	/** Auto-play: a page every seconds seconds. */
	public void setAutoPlaySeconds(int seconds) {
		delay = seconds * 1000L;
		due = System.currentTimeMillis() + delay;
	}

	public void reset() {
		delay = 0;
	}

	public void stop() {
		delay = 0;
	}

	public void close() {
		releaseLayout();
		releaseBuffers();
	}

	public void releaseLayout() {
		image = null;
	}

	public void releaseBuffers() {
		closed = true;
		decoder = null;
		header = index = null;
	}

	/** Called every frame before paint: goes on loading, flips on auto-play, keeps frames coming. */
	public void update() {
		if (closed) {
			return;
		}
		poll();
		if (delay > 0 && shown == page && System.currentTimeMillis() >= due) {
			due = System.currentTimeMillis() + delay;
			if (isAtEnd()) {
				delay = 0;
			}
			next();
		}
		host.screen.needsRedraw = true;
	}

	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		if (image != null) {
			g.drawImage(image, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (pageCount > 0) {
			g.setColor(0);
			g.drawString((page + 1) + "/" + pageCount, width >> 1, 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void go(int target) {
		page = target;
		poll();
		if (!closed) {
			if (shown == page) {
				host.hideLoading();
			} else {
				host.showLoading();
			}
		}
	}

	private void poll() {
		byte[] data;
		if (decoder == null) {
			if ((data = fetch(0, 72)) == null) {
				return;
			}
			header = new byte[24];
			byte[] info = new byte[48];
			System.arraycopy(data, 0, header, 0, 24);
			System.arraycopy(data, 24, info, 0, 48);
			decoder = new BitmapDecoder();
			decoder.load(header, null, info, new byte[0]);
		}
		if (index == null) {
			if ((index = fetch(72, decoder.getPageCount() << 3)) == null) {
				return;
			}
			decoder.load(header, index, null, new byte[0]);
			pageCount = decoder.getPageCount();
			if (page >= pageCount) {
				page = pageCount - 1;
			}
		}
		if (shown != page) {
			int[] entry = decoder.getIndexEntry(page);
			image = null;
			if (entry[1] > 0) {
				if ((data = fetch(entry[0], entry[1])) == null) {
					return;
				}
				decoder.decode(data, 0, 0, 2);
				try {
					image = Image.createImage(data, 0, entry[1]);
				} catch (Exception e) {
				}
			}
			shown = page;
			host.hideLoading();
		}
	}

	/**
	 * The host files a response under the range asked for last, so a range still on its way is
	 * taken (and dropped) before another one is asked for.
	 */
	private byte[] fetch(int start, int length) {
		if (reqStart >= 0 && (reqStart != start || reqLength != length)
				&& host.fetchRange(reqStart, reqLength) == null) {
			return null;
		}
		byte[] data = host.fetchRange(start, length);
		reqStart = data == null ? start : -1;
		reqLength = length;
		return data;
	}
}
