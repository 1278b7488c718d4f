/*
 * Static helpers for a MIDP client: wrapping and truncating text against a Font, scaling, tiling
 * and cutting images through ARGB pixel arrays, searching byte arrays, URL and HTML escaping,
 * clock and month-range strings, Base64 and an MD5 digest, and reading key:value settings from a
 * bundled resource. getConfig loads the settings table once and feeds buildSignature,
 * getUserAgent, getServerUrl and loadCachedString; the last two first look for a value held by
 * RecordStoreManager. buildSignature chains md5 and base64Encode. md5 resets and reuses static
 * state arrays on every call, so calls must not overlap, and the array it returns is overwritten
 * by the next call. wrapText can record each line's y position and first character index into
 * lineRanges, lineY and charCount, which carry over from one call to the next.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageUtil
{
	public static String cookie;
	
	private static String dateOverride;//覆盖当前日期，前4位为年，第6、7位为月
	public static Vector lineRanges;  //每行记录两个数，[0]该行y坐标，[1]该行起始字符位置
	public static int lineY;//下一批记录行的起始y坐标

	
	public static int charCount;  //上一条记录行的字符数，用于累加下一行的起始字符位置
	
	/**
	 * wrapText backs up the break point while the character at it is in this set, so the preceding
	 * characters move down to the next line with it.
	 */
	private static final char noLineStartChars[] = new char[]//行首禁止
	{
		',', '，', '.', '。', '!', '！', '?', '？', '、', '…', '”', '\"', '》', ':', '：', ')', '）', '\'', '’', '‘', ';', '；'
	};
	/**
	 * wrapText also backs up while the character just before the break is in this set, so it ends
	 * up on the next line.
	 */
	private static final char noLineEndChars[] = new char[]//行尾禁止
	{
		'“', '《', '\"', '（', '('
	};

	/**
	 * Absolute classpath path, read once by getConfig.
	 */
	private static String configResource = "/system.txt";
	/**
	 * Null until the first getConfig call with a nonempty key; afterwards maps each key to its
	 * value as read, before trimming.
	 */
	private static Hashtable configTable;

	public ImageUtil()
	{

	}
	
	/**
	 * Returns the bytes from the first occurrence of startText through the end of the first
	 * endText after it, end marker included, or null if either is missing or src is null or empty.
	 * Example: src "a<b>x</b>", start "<b>", end "</b>": the start is found at 1, the end search
	 * resumes at 4 and finds it at 5, copyLen is 5-1+4 = 8, giving "<b>x</b>".
	 */
	public static byte[] sliceBetween(byte src[], String startText, String endText)
	{
		byte dest[] = null;
		if(src != null && src.length > 0)
		{
			int startIndex = -1;
			int endIndex = -1;
			char start[] = startText.toCharArray();
			char end[] = endText.toCharArray();
			int startLen = start.length;
			int srcLen = src.length;
			int currentIndex;
			for(currentIndex = 0; currentIndex < srcLen; currentIndex++)
			{
				if(!matchesAt(src, currentIndex, start))
				{
					continue;
				}
				startIndex = currentIndex;
				currentIndex += startLen;
				break;
			}

			// If no start was found currentIndex already equals srcLen and this loop does nothing;
			// otherwise the search resumes after the start marker, so the markers cannot overlap.
			for(; currentIndex + end.length <= srcLen; currentIndex++)
			{
				if(!matchesAt(src, currentIndex, end))
				{
					continue;
				}
				endIndex = currentIndex;
				break;
			}

			if(startIndex != -1 && endIndex != -1 && endIndex > startIndex)
			{
				int copyLen = (endIndex - startIndex) + end.length;
				dest = new byte[copyLen];
				System.arraycopy(src, startIndex, dest, 0, copyLen);
			}
		}
		return dest;
	}

	/**
	 * Formats the local 24-hour time as HH:mm, e.g. 9:05 gives "09:05".
	 */
	public static String currentTime()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(padTwoDigits(cal.get(Calendar.HOUR_OF_DAY)));
		stringbuffer.append(":");
		stringbuffer.append(padTwoDigits(cal.get(Calendar.MINUTE)));
		
		return stringbuffer.toString();
	}
	
	public static void setDate(String date)
	{
		dateOverride = date;
		
	}

	/**
	 * Note the order is height then width. Every pixel is black with alpha 0x3f, and
	 * createRGBImage is told to honour that alpha, so the image is a translucent dark layer.
	 */
	public static Image createBlankImage(int height, int width)
	{
		int argb[] = new int[height * width];
		int color = 0x3f000000;
		for(int i = 0; i < argb.length; i++)
		{
			argb[i] = color;
		}

		Image image = Image.createRGBImage(argb, width, height, true);
		return image;
	}

	/**
	 * Only values below 10 get a leading zero: 7 gives "07", 12 stays "12".
	 */
	private static String padTwoDigits(int value)
	{
		if(value < 10)
		{
			return (new StringBuffer("0")).append(value).toString();
		} else
		{
			return String.valueOf(value);
		}
	}

	/**
	 * Spaces become %20, characters below 0x80 pass through unchanged, and every other character
	 * is written as its UTF-8 bytes in uppercase %XX form.
	 */
	public static String urlEncode(String text)
	{
		StringBuffer encoded = new StringBuffer();
		int length = text.length();
		for(int i = 0; i < length; i++)
		{
			char ch;
			if((ch = text.charAt(i)) == ' ')
			{
				encoded.append("%20");
			} else
			if(ch < '\200')
			{
				encoded.append(ch);
			} else
			{
				// If the UTF-8 conversion throws, the empty array stays and the character is
				// dropped from the output.
				byte bytes[] = new byte[0];
				try
				{
					bytes = String.valueOf(ch).getBytes("UTF-8");
				}
				catch(Exception exception) { }
				for(int j = 0; j < bytes.length; j++)
				{
					encoded.append('%');
					// Masking with 0xf0 before the shift keeps the nibble in 0..15 despite sign
					// extension of the byte; e.g. é is UTF-8 C3 A9 and becomes "%C3%A9".
					encoded.append("0123456789ABCDEF".charAt((bytes[j] & 0xf0) >> 4));
					encoded.append("0123456789ABCDEF".charAt(bytes[j] & 0xf));
				}

			}
		}

		return encoded.toString();
	}

	//签名：base64(md5(版本号 + 用户密码 + clientkey))
	public static String buildSignature()
	{
		// The concatenated text is hashed through md5, which converts it with the platform default
		// charset.
		String version = getConfig("version");
		String key = RecordStoreManager.getInstance().getUserProfile().appKey;//取用户服务密码
		StringBuffer stringbuffer;
		(stringbuffer = new StringBuffer(version)).append(key);
		stringbuffer.append(getConfig("clientkey"));
		byte digest[] = md5(stringbuffer
				.toString());
		// The digest is 16 bytes, so base64Encode returns 24 bytes ending in two padding bytes.
		String sign = new String(base64Encode(digest));
		return sign;
	}

	/**
	 * A value stored under "ServerUrl" in RecordStoreManager overrides the one in the settings
	 * file.
	 */
	public static String getServerUrl()
	{
		byte serverUrl[];
		if((serverUrl = RecordStoreManager.getInstance().get("ServerUrl", true)) == null)
		{
			return getConfig("ServerUrl");
		}
		return RecordStoreManager.decodeString(serverUrl);
	}

	/**
	 * Builds "version/width*height/base", e.g. version 1.0 on a 240x320 screen gives
	 * "1.0/240*320/base".
	 */
	public static String getUserAgent()
	{
		StringBuffer buffer;
		(buffer = new StringBuffer(getConfig("version"))).append("/");
		buffer.append(Theme.screenWidth);
		buffer.append("*");
		buffer.append(Theme.screenHeight);
		buffer.append("/base");
		return buffer.toString();
	}

	/**
	 * True if text occurs anywhere in data; false for null data.
	 */
	public static boolean containsText(byte data[], String text)
	{
		boolean contained = false;
		if(data != null)
		{
			int maxIndex = data.length;
			char textChars[] = text.toCharArray();
			for(int i = 0; i < maxIndex; i++)
			{
				if(!matchesAt(data, i, textChars))
				{
					continue;
				}
				contained = true;
				break;
			}

		}
		return contained;
	}

	/**
	 * Compares each byte with a char after both are widened to int, so bytes above 0x7F, being
	 * negative, match no character. An empty key returns false, as does a key running past the end
	 * of src.
	 */
	private static boolean matchesAt(byte src[], int srcStart, char key[])
	{
		boolean matched = false;
		for(int i = 0; i < key.length; i++)
		{
			if(srcStart + i >= src.length || src[srcStart + i] != key[i])
			{
				matched = false;
				break;
			}
			matched = true;
		}

		return matched;
	}

	/**
	 * Replaces every occurrence of target in text, scanning left to right; text left of each match
	 * is copied and the rest is searched again. Null text gives null. Example: replaceAll("<",
	 * "&lt;", "a<b") gives "a&lt;b".
	 */
	private static String replaceAll(String target, String replacement, String text)
	{
		if(text == null)
		{
			return null;
		}
		StringBuffer stringbuffer = new StringBuffer();
		int index = text.indexOf(target);
		for(int j = 0; (index = text.indexOf(target)) != -1; j = 0)
		{
			stringbuffer.append((new StringBuffer()).append(text.substring(j, index)).append(replacement).toString());
			text = text.substring(index + target.length());
		}

		stringbuffer.append(text);
		return stringbuffer.toString();
	}

	public static String escapeHtml(String s)
	{
		// The ampersand must be escaped first; otherwise the ampersands in the entities added by
		// the later steps would be escaped again.
		s = replaceAll("&", "&amp;", s);
		s = replaceAll("<", "&lt;", s);
		s = replaceAll(">", "&gt;", s);
		s = replaceAll("©", "&copy;", s);
		s = replaceAll("®", "&reg;", s);
		return s;
	}
	
	/*
	 * 返回当前日期monthsBack个月前那个月的首日和末日，格式yyyyMMdd
	 * */
	public static String[] getMonthRange(int monthsBack)
	{
		// A nonempty override is parsed with year in characters 0–3 and month in 5–6; otherwise
		// the current calendar month is used, shifted from Calendar's 0-based MONTH to 1..12.
		String date = ImageUtil.dateOverride;
		int year = 0, month = 0;
		if (date != null && !date.equals(""))
		{
			year = Integer.parseInt(date.substring(0, 4));
			month = Integer.parseInt(date.substring(5, 7));// 月
		} else
		{
			Calendar calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1;
		}

		// 为前monthsBack个月
		if (month > monthsBack)
		{
			month = month - monthsBack;
		} else if (month <=monthsBack)
		{
			// Example: month 3 with monthsBack 3 gives 3-3+12 = 12 in the previous year;
			// monthsBack 0 leaves the month unchanged.
			month = month - monthsBack + 12;// 如果不足当前月对应，则向前推一年，所以加12月
			year = year - 1;
		}
		StringBuffer stringbuffer = new StringBuffer();
		String range[] = new String[2];
		stringbuffer.append(year);
		stringbuffer.append(padTwoDigits(month));
		stringbuffer.append("01");
		range[0] = stringbuffer.toString();
		// Removes the "01" just written so the same year-month prefix can take the last day.
		stringbuffer.delete(stringbuffer.length() - 2, stringbuffer.length());

		int lastDay = 31;
		if (month == 4 || month == 6 || month == 9 || month == 11)
			lastDay = 30;
		else if (month == 2)
		{
			// Gregorian leap rule: divisible by 400, or by 4 but not by 100.
			if (year % 400 == 0 || year % 4 == 0 && year % 100 != 0)
				lastDay = 29;
			else
				lastDay = 28;
		}
		// lastDay is always 28 to 31, so the result keeps the yyyyMMdd form.
		stringbuffer.append(lastDay);
		range[1] = stringbuffer.toString();
		return range;
	}
	
	/**
	 * @param image
	 * @param outW
	 *            拉伸后的宽
	 * @param outH
	 *            拉伸后的高
	 * @return 以区间模式进行拉伸，上下各2像素、左右各3像素的边缘不拉伸
	 */

	public static Image scaleImage(Image image, int x, int y, int w, int h,
			int outW, int outH)
	{
		// The whole source is read into inimage; each output pixel copies exactly one source
		// pixel, with border rows and columns mapped one-to-one from the nearest edge and the band
		// between them sampled in proportion.
		Image outImg = null;
		if (image == null)
			return outImg;

		int hh = image.getHeight();
		int ww = image.getWidth();
		int[] outimage = new int[outW * outH];
		int[] inimage = new int[ww * hh];
		image.getRGB(inimage, 0, ww, 0, 0, ww, hh);
		// From here outW, outH, ww and hh hold the last index, not the size; the +1 terms below
		// turn them back into sizes.
		outW--;
		outH--;
		ww--;
		hh--;
		int srcMidH = hh - 2 - 2;
		int outMidH = outH - 2 - 2;
		int srcMidW = ww - 3 - 3;
		int outMidW = outW - 3 - 3;

		int i, j;
		for (i = 0, j = 0; j <= outH; i += outW + 1, j++)
		{
			int y3;
			if (j < 2)
			{
				y3 = j;/* 上 */
			} else if (outH - j < 2)
			{
				// Bottom rows are counted from the last row: with source height 10 (hh 9) and
				// output height 20 (outH 19), j 18 takes source row 9-19+18 = 8 and j 19 takes row
				// 9.
				y3 = hh - outH + j;/* 下 */
			} else
			{
				if (outMidH == 0)
				{
					// When the output's middle band is a single row, it takes the middle of the
					// source's middle band, which also avoids dividing by zero.
					y3 = (srcMidH + 1) >> 1;
				} else
				{
					// Rounds to the nearest row: with srcMidH 5 and outMidH 15, j 10 gives 40/15 =
					// 2 remainder 10; 20 ≥ 15 rounds up to 3, and the +2 border offset makes
					// source row 5.
					y3 = (j - 2) * srcMidH / outMidH;
					if (((j - 2) * srcMidH % outMidH << 1) >= outMidH)
					{
						y3++;/* 最近采样，按小数部分四舍五入 */
					}
				}
				y3 += 2;
			}
			// Turns the source row into an offset into inimage, whose stride is the source width
			// ww+1.
			y3 *= ww + 1;
			for (int i3 = 0; i3 <= outW; i3++)
			{
				int x3;
				if (i3 < 3)
				{
					x3 = i3;/* 左 */
				} else if (outW - i3 < 3)
				{
					x3 = ww - outW + i3;/* 右 */
				} else
				{
					if (outMidW == 0)
					{
						x3 = (srcMidW + 1) >> 1;
					} else
					{
						x3 = (i3 - 3) * srcMidW / outMidW;
						if (((i3 - 3) * srcMidW % outMidW << 1) >= outMidW)
						{
							x3++;
						}
					}
					x3 += 3;
				}
				outimage[i + i3] = inimage[x3 + y3];
			}

		}

		outImg = Image.createRGBImage(outimage, outW + 1, outH + 1, true);

		return outImg;
	}
	
	
	/**
	 * @param spriteImage
	 *            多帧合一的原图
	 * @param frameIndex
	 *            要取的桢号
	 * @param frameCount
	 *            总共有多少桢
	 * @return 返回指定桢图片
	 */
	public static Image getFrame(Image spriteImage, int frameIndex,
			int frameCount)
	{
		// Treats the image as frameCount frames of equal width side by side. Width 100 with 4
		// frames gives width 25, and frame 2 starts at x 50; with width 102, integer division
		// leaves the 2 rightmost columns in no frame.
		Image imageFrame = null;

		if (null != spriteImage)
		{
			int frameWidth = spriteImage.getWidth();
			frameWidth /= frameCount;
			imageFrame = Image.createImage(spriteImage, frameWidth
					* frameIndex, 0, frameWidth, spriteImage.getHeight(),
					Sprite.TRANS_NONE);
		}

		return imageFrame;
	}


	
	/**
	 * @param image
	 * @param outW
	 *            拉伸后的宽
	 * @param outH
	 *            拉伸后的高
	 * @return 以最近采样模式进行拉伸
	 */
	public static Image resizeImage(Image image, int outW, int outH)
	{
		// Nearest-neighbour resize that maps the first and last output pixel to the first and last
		// source pixel on each axis. a and b are zero offsets, and c and d are the last source
		// column and row.
		Image outImg = null;

		if (image == null)
			return outImg;

		int w = image.getWidth();
		int h = image.getHeight();
		int[] outimage = new int[outW * outH];
		int[] inimage = new int[w * h];
		image.getRGB(inimage, 0, w, 0, 0, w, h);
		int a = 0, b = 0, c = w - 1, d = h - 1;
		int x1 = 0, y1 = 0, x2 = 0, y2 = 0, y3 = 0;// 目标像素在原图中的采样坐标

		int i = 0, j = 0;
		int sf = 0;// 最近采样的小数点位调整
		for (i = 0, j = 0; j <= outH - 1; i += outW, j++)
		{
			if (outH - 1 == 0)
			{
				y1 = (d + 1) >> 1;
			} else
			{
				// Rounds j*d/(outH-1) to the nearest source row using the remainder; a single
				// output row takes the source's middle row instead.
				y1 = j * d / (outH - 1);
				y2 = j * d % (outH - 1);
				sf = ((y2 << 1) >= (outH - 1)) ? 1 : 0;
				y1 += sf;
			}
			y3 = (b + y1) * w;
			for (int i2 = i, i3 = 0; i3 <= outW - 1; i2++, i3++)
			{
				if (outW - 1 == 0)
				{
					x1 = (c + 1) >> 1;
				} else
				{
					// Example: source width 4 (c 3) and output width 7: i3 3 gives 9/6 = 1
					// remainder 3; 6 ≥ 6 rounds up to column 2, while i3 0 and 6 hit columns 0 and
					// 3.
					x1 = i3 * c / (outW - 1);
					x2 = i3 * c % (outW - 1);
					sf = ((x2 << 1) >= (outW - 1)) ? 1 : 0;
					x1 += sf;
				}
				outimage[i2] = inimage[x1 + a + y3];
			}
		}
		outImg = Image.createRGBImage(outimage, outW, outH, true);

		return outImg;
	}

	
	
	
	/***************************************************************************
	 * @param image
	 * @param outW
	 * @param outH
	 * @return 循环平铺
	 */
	public static Image tileImage(Image image, int outW, int outH)
	{
		// Repeats the source from its top-left corner until outW by outH is filled, wrapping by
		// modulo on both axes.
		Image outImg = null;

		if (image == null)
			return outImg;

		int h = image.getHeight();
		int w = image.getWidth();
		int[] outimage = new int[outW * outH];
		int[] inimage = new int[w * h];
		image.getRGB(inimage, 0, w, 0, 0, w, h);

		int i, j;
		for (i = 0, j = 0; i < outH; i++, j += outW)
		{
			int rowStart = i % h * w;
			for (int k = 0; k < outW; k++)
			{
				// With source width 10 and outW 25, output columns take source columns 0–9, 0–9,
				// then 0–4.
				outimage[j + k] = inimage[k % w + rowStart];
			}
		}

		outImg = Image.createRGBImage(outimage, outW, outH, true);

		return outImg;
	}

	/**
	 * Looks up key in RecordStoreManager first; if nothing is stored there, reads it from the
	 * settings file and stores that value for later calls. Bytes are converted with the default
	 * charset in both directions. If neither source has the key, "00000000" is returned and
	 * nothing is stored.
	 */
	public static String loadCachedString(String key)
	{
		String value;
		byte data[];
		if((data = RecordStoreManager.getInstance().get(key, true)) == null)
		{
			if((value = getConfig(key)) != null)
			{
				RecordStoreManager.getInstance().put(key, value.getBytes(), true);
			}
		} else
		{
			value = new String(data);
		}
		if(value == null)
		{
			value = "00000000";
		}
		return value;
	}

	/**
	 * Wraps with no first-line indent and without recording line positions.
	 */
	public static String[] wrapText(String text, Font font, int maxLength)
	{
		return wrapText(text, font, maxLength, 0);
	}

	public static String[] wrapText(String text, Font font, int maxLength, int marginWidth)
	{
		return wrapText(text, font, maxLength, marginWidth, false);
	}

	/**
	 * Splits text into lines no wider than maxLength, the first line narrower by marginWidth. CR
	 * and LF force a break and are dropped, and empty lines are not kept. With record set, the
	 * lines are also passed to recordLines. Null or empty text returns null.
	 */
	public static   String[] wrapText(String wrapString, Font font, int maxLength, int marginWidth, boolean record)
	{
		if(wrapString == null || wrapString.compareTo("") == 0)
		{
			return null;
		}
		Vector vector = new Vector();
		char chars[] = wrapString.toCharArray();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0; //行宽
		int curCt = 0;//当前位置
		int srcLength = chars.length;
		
		// Counts are measured with one reference glyph; a line is not measured until it holds at
		// least that many characters.
		int baseStringCt = maxLength / font.charWidth('瓣');//整行可容纳的汉字数
		int maxStringCt = (maxLength - marginWidth) / font.charWidth('瓣');//首行(扣除缩进)可容纳的汉字数
		int stringCt = maxStringCt;//单位字符
		
		int startpos = 0; //当前行在chars中的起始索引，用于测量行宽

		while(curCt < srcLength)
		{
			int w = 0; //每行的width 
			if(vector.size() == 0)
			{
				w = maxLength - marginWidth;
			} else
			{
				w = maxLength;
			}
			if(chars[curCt] == '\r' || chars[curCt] == '\n')
			{
				if(line.length() != 0)
				{
					vector.addElement(line.toString());
				}
				lineWidth = 0;
				line.delete(0, line.length());
				stringCt = baseStringCt;
				curCt++;
				startpos = curCt;//换行后从新行起点重新测量
				
				continue;
			}
			//字符数足够多时才测量宽度
			if(stringCt <= curCt - startpos + 1)
			{
				// Measures the candidate line including the current character; below the threshold
				// lineWidth keeps its last value, which is 0 after each break.
				lineWidth = font.charsWidth(chars, startpos, curCt - startpos + 1);
			}
				
			if(lineWidth > w)
			{
				int overflowIndex = curCt;
				String lastLine = line.toString(); // 上一个满足的行
				// Backs up one character at a time while the break would leave punctuation
				// starting a line, an opening mark ending a line, split a number between two
				// digits or around a decimal point, or start a line just after a decimal point.
				// Example: line "价格是3" overflowing at '5' backs up to '3', emits "价格是", and the
				// next line starts "35".
				while((containsChar(chars[curCt], noLineStartChars) 
						|| containsChar(chars[curCt - 1], noLineEndChars) 
						|| isDigit(chars[curCt]) && (isDigit(chars[curCt - 1]) || isDecimalPoint(chars, curCt - 1)))//标点，小数点等当前字符 前禁止
						|| isDecimalPoint(chars, curCt))//小数点当前字符 (后禁止)
				{
					curCt--;
					if(line.length() > 0)
					{
						line.deleteCharAt(line.length() - 1);
					}
					// If backing up empties the line, no legal break exists, so the full earlier
					// line is emitted and the overflowing character starts the next line.
					if(line.length() == 0)
					{
						vector.addElement(lastLine);
						curCt = overflowIndex;
						break;
					}
				}
				
				if (line.length() != 0)
				{					
					vector.addElement(line.toString());
				}
				lineWidth = 0;
				line.delete(0, line.length());
				stringCt = baseStringCt;
				// The character at curCt has not been appended yet, so the next pass handles it as
				// the start of the new line.
				startpos = curCt;//新行从当前字符开始测量
				
			}else
			{
				line.append(chars[curCt]);
				curCt++;
			}
		}

		if(line.length() != 0)
		{
			vector.addElement(line.toString());
			
		}
		String as[] = new String[vector.size()];

		vector.copyInto(as);
		if(record)
		{
			recordLines(as, font);
		}
		return as;
	}
	
	private static boolean isDigit(char ch)
	{
		if(ch >= '0' && ch <= '9')
		{
			return true;
		}
		return false;
	}
	
	/**
	 * True only for a '.' with a digit on each side: in "3.14" index 1 qualifies, while a '.' at
	 * either end of the array never does.
	 */
	private static boolean isDecimalPoint(char[] ca, int i)//通过以下条件判断是否为小数的点
	{
		if (i-1<0 || i+1>=ca.length)//小数的点左右各有一个数字
		{
			return false;
		}
		if (ca[i]=='.' && isDigit(ca[i-1])
				&& isDigit(ca[i+1]))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Text that fits is returned unchanged. Otherwise the width of "..." is reserved and a scan
	 * looks for the cut point, starting from an estimate based on Theme.charWidth, so characters
	 * before that index are not measured. A CR or LF found first cuts the text there, with no
	 * dots.
	 */
	public static   String ellipsize(String s, int maxLength, Font font) //省略号
	{
		String result = s;
		if(s != null)
		{
			int width = font.stringWidth(s);
			if(width > maxLength)
			{
				maxLength -= font.stringWidth("...");
				int j = Math.max(maxLength / Theme.charWidth - 1, 0);
				int length = s.length();
				for(; j < length; j++)
				{
					if(s.charAt(j) == '\n' || s.charAt(j) == '\r')
					{
						return s.substring(0, j);
					}
					// Stops when the prefix through j, plus the width of char j again, exceeds the
					// space left; the text before j is kept.
					if(font.substringWidth(s, 0, j + 1) > maxLength - font.substringWidth(s, j, 1))
					{
						break;
					}
				}

				// If the scan ran off the end, the original text is returned without dots.
				if(j < length)
				{
					result = (new StringBuffer()).append(s.substring(0, j)).append("...").toString();
				}
			}
		}
		return result;
	}

	private static boolean containsChar(char ch, char key[])
	{
		boolean contained = false;
		for(int i = 0; i < key.length; i++)
		{
			if(ch == key[i])
			{
				contained = true;
				break;
			}
		}

		return contained;
	}

	/**
	 * Null or blank keys return null. The first other call reads the resource as UTF-8, one line
	 * per LF. After trimming, empty lines, lines starting with '#' and lines without ':' are
	 * skipped; the key is the text before the first ':' and the value is everything after it, so
	 * values may contain ':'. Example: "version: 1.0" gives key "version" and, after the lookup
	 * trims it, value "1.0".
	 */
	public static   String getConfig(String key)//配置文件每行为 key:value
	{
		String value = null;
		if(key == null || key.trim().length() == 0)
		{
			return value;
		}
		if(configTable == null)
		{
			try
			{
				InputStream inputstream = "".getClass().getResourceAsStream(configResource);
				
				Hashtable hashtable = new Hashtable();
				InputStreamReader reader = new InputStreamReader(inputstream, "UTF-8");
				int ch = 0;
				StringBuffer stringbuffer = new StringBuffer();
				
				String line = null;
				int index;
				while(ch != -1)
				{
					stringbuffer.delete(0, stringbuffer.length());
					// Lines end only at LF; a trailing CR is removed by the trim below.
					while((ch = reader.read()) != -1 && ch != '\n')
					{
						stringbuffer.append((char) ch);
					}
					if((line = stringbuffer.toString().trim()).length() != 0 && !line.startsWith("#") && (index = line.indexOf(':')) != -1)
					{
						hashtable.put(line.substring(0, index), line.substring(index + 1));
					}
				}
				configTable = hashtable;
				inputstream.close();
			}
			catch(Exception e) { }
			
			String clientKey=configTable.get("clientkey").toString();
			configTable.put("clientkey", clientKey);
			
		}
		if(configTable != null)
		{
			value = (String)configTable.get(key);
			if(value != null)
			{
				value = value.trim();
			}
		}
		
		return value;
	}

	/**
	 * Reads a classpath resource as UTF-8 text in a single read of available() bytes. A null name,
	 * a missing resource or any read error gives null, and the stream is closed in every case.
	 */
	public static   String readResourceText(String name)
	{
		String data = null;
		if(null != name){
			InputStream is = "".getClass().getResourceAsStream(name);
			try
			{
				byte bs[] = new byte[is.available()];
				is.read(bs);
				data = new String(bs, "UTF-8");
			}
			catch(Exception exception)
			{
				return data;
			}
			finally
			{
				try
				{
					if(is != null)
					{
						is.close();
					}
				}
				catch(Exception exception) { }
			}

		}
		return data;
	}

	/**
	 * Indexed by a 6-bit value 0–63, giving the byte base64Encode writes for it.
	 */
	private static final byte base64Alphabet[] = {
		(byte)65, (byte)66, (byte)67, (byte)68, (byte)69, (byte)70, (byte)71, (byte)72, (byte)73, (byte)74, 
        (byte)75, (byte)76, (byte)77, (byte)78, (byte)79, (byte)80, (byte)81, (byte)82, (byte)83, (byte)84, 
        (byte)85, (byte)86, (byte)87, (byte)88, (byte)89, (byte)90, (byte)97, (byte)98, (byte)99, (byte)100, 
        (byte)101, (byte)102, (byte)103, (byte)104, (byte)105, (byte)106, (byte)107, (byte)108, (byte)109, (byte)110, 
        (byte)111, (byte)112, (byte)113, (byte)114, (byte)115, (byte)116, (byte)117, (byte)118, (byte)119, (byte)120, 
        (byte)121, (byte)122, (byte)48, (byte)49, (byte)50, (byte)51, (byte)52, (byte)53, (byte)54, (byte)55, 
        (byte)56, (byte)57, (byte)43, (byte)47
    };

	/**
	 * Reverse lookup by byte value below 128: the three ranges filled below map to 0–25, 26–51 and
	 * 52–61, two single codes map to 62 and 63, and every other entry is -1.
	 */
	private static final byte base64Decode[] = new byte[128];
	static
	{
		for(int i = 0; i < 128; i++)
		{
			base64Decode[i] = -1;
		}

		for(int j = 65; j <= 90; j++)
		{
			base64Decode[j] = (byte)(j - 65);
		}

		for(int k = 97; k <= 122; k++)
		{
			base64Decode[k] = (byte)((k - 97) + 26);
		}

		for(int l = 48; l <= 57; l++)
		{
			base64Decode[l] = (byte)((l - 48) + 52);
		}

		base64Decode[43] = 62;
		base64Decode[47] = 63;
	}


	/**
	 * Output length is 4 bytes per started group of 3 input bytes; 5 bytes, for example, give 8
	 * output bytes with one padding byte, and empty input gives an empty array.
	 */
	public static byte[] base64Encode(byte src[])
	{
		int remainder = src.length % 3;
		int nBytes3x = 0;
		byte dest[];
		if(remainder == 0)
		{
			dest = new byte[(src.length << 2) / 3];
		} else
		{
			dest = new byte[(src.length / 3 + 1) << 2];
		}
		nBytes3x = src.length - remainder;
		int src3x = 0;
		int dest4x = 0;
		int b2;
		int b3;
		for(; src3x < nBytes3x; dest4x += 4)
		{
			int b1 = src[src3x] & 0xff;
			b2 = src[src3x + 1] & 0xff;
			b3 = src[src3x + 2] & 0xff;
			dest[dest4x] = base64Alphabet[b1 >>> 2 & 0x3f];
			dest[dest4x + 1] = base64Alphabet[(b1 << 4 | b2 >>> 4) & 0x3f];
			dest[dest4x + 2] = base64Alphabet[(b2 << 2 | b3 >>> 6) & 0x3f];
			dest[dest4x + 3] = base64Alphabet[b3 & 0x3f];
			src3x += 3;
		}

		// The leftover 1 or 2 bytes fill the last group of 4, with 2 or 1 padding bytes of value
		// 61.
		switch(remainder)
		{
		case 1: // '\001'
		{
			int b1 = src[src.length - 1] & 0xff;
			b2 = b1 >>> 2 & 0x3f;
			b3 = b1 << 4 & 0x3f;
			dest[dest.length - 4] = base64Alphabet[b2];
			dest[dest.length - 3] = base64Alphabet[b3];
			dest[dest.length - 2] = 61;
			dest[dest.length - 1] = 61;
			break;
		}

		case 2: // '\002'
		{
			int b1 = src[src.length - 2] & 0xff;
			b2 = src[src.length - 1] & 0xff;
			b3 = b1 >>> 2 & 0x3f;
			int b4 = (b1 << 4 | b2 >>> 4) & 0x3f;
			int b5 = b2 << 2 & 0x3f;
			dest[dest.length - 4] = base64Alphabet[b3];
			dest[dest.length - 3] = base64Alphabet[b4];
			dest[dest.length - 2] = base64Alphabet[b5];
			dest[dest.length - 1] = 61;
			break;
		}
		}
		
		return dest;
	}

	/**
	 * Source of the padding bytes md5 appends; only the first nPadding bytes are read.
	 */
	private static byte padding[]= {
		
        -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0
    };

	/**
	 * Working state shared by every md5 call: state holds the four chaining words, count the
	 * message length in bits as low and high word, buffer the bytes of an unfinished 64-byte
	 * block, and digest the returned result.
	 */
	private static long state[] = new long[4];
	private static long count[]  = new long[2];
	private static byte buffer[]  = new byte[64];
	private static byte digest[] = new byte[16];

	/**
	 * Hashes the default-charset bytes of s. The bit length is saved into temp before padding,
	 * because padding updates count. Example: a 3-byte message gets 53 padding bytes and then 8
	 * length bytes, ending a 64-byte block.
	 */
	public static byte[] md5(String s)
	{
		byte temp[] = new byte[8];
		count[0] = 0L;
		count[1] = 0L;
		state[0] = 1732584193L;
		state[1] = 4023233417L;
		state[2] = 2562383102L;
		state[3] = 271733878L;
		byte bytes[];
		md5Update(bytes = s.getBytes(), bytes.length);
		longsToBytes(temp, count, 8);
		int byteCount = (int)(count[0] >>> 3) & 0x3f;
		// Pads to 56 mod 64; a message already at 60 mod 64 gets 120-60 = 60 bytes, reaching 120
		// and then 128 with the length.
		int nPadding = byteCount >= 56 ? 120 - byteCount : 56 - byteCount;
		md5Update(padding, nPadding);
		md5Update(temp, 8);
		longsToBytes(digest, state, 16);
		return digest;
	}

	/**
	 * Each round helper may leave bits above bit 31 in its long result, but every step's low 32
	 * bits depend only on the low 32 bits of its inputs, and longsToBytes keeps only those.
	 */
	private static long md5RoundF(long a, long b, long c, long d, long x, long s, long ac)
	{
		long tmp = b & c | ~b & d;
		tmp = a + (tmp + x + ac);
		// The int casts make this a 32-bit left rotation by s.
		tmp = (int)tmp << (int)s | (int)tmp >>> (int)(32L - s);
		tmp += b;
		return tmp;
	}

	private static long md5RoundG(long a, long b, long c, long d, long x, long s, long ac)
	{
		long tmp = b & d | c & ~d;
		tmp = a + (tmp + x + ac);
		tmp = (int)tmp << (int)s | (int)tmp >>> (int)(32L - s);
		tmp += b;
		return tmp;
	}

	private static long md5RoundH(long a, long b, long c, long d, long x, long s, long ac)
	{
		long tmp = b ^ c ^ d;
		tmp = a + (tmp + x + ac);
		tmp = (int)tmp << (int)s | (int)tmp >>> (int)(32L - s);
		tmp += b;
		return tmp;
	}

	private static long md5RoundI(long a, long b, long c, long d, long x, long s, long ac)
	{
		long tmp = c ^ (b | ~d);
		tmp = a + (tmp + x + ac);
		tmp = (int)tmp << (int)s | (int)tmp >>> (int)(32L - s);
		tmp += b;
		return tmp;
	}

	/**
	 * Adds input to the running hash: fills the partly filled buffer, hashes it, hashes each
	 * further whole 64-byte block straight from input, and keeps the tail in buffer. Example: 10
	 * bytes buffered plus 100 new ones gives one block of 10+54 and leaves 46 in buffer.
	 */
	private static void md5Update(byte input[], int inputLen)
	{
		byte block[] = new byte[64];
		int index = (int)(count[0] >>> 3) & 0x3f;
		if((count[0] += inputLen << 3) < inputLen << 3)
		{
			count[1]++;
		}
		count[1] += inputLen >>> 29;
		int partLen = 64 - index;
		int i;
		if(inputLen >= partLen)
		{
			copyBytes(buffer, input, index, 0, partLen);
			md5Transform(buffer);
			for(i = partLen; i + 63 < inputLen; i += 64)
			{
				copyBytes(block, input, 0, i, 64);
				md5Transform(block);
			}

			index = 0;
		} else
		{
			i = 0;
		}
		copyBytes(buffer, input, index, i, inputLen - i);
	}

	/**
	 * Copies length bytes from src at srcpos into dest at destpos.
	 */
	private static void copyBytes(byte dest[], byte src[], int destpos, int srcpos, int length)
	{
		for(int i = 0; i < length; i++)
		{
			dest[destpos + i] = src[srcpos + i];
		}

	}

	private static void md5Transform(byte block[])
	{
		long a = state[0];
		long b = state[1];
		long c = state[2];
		long d = state[3];
		long x[] = new long[16];
		int i = 0;
		int j = 0;
		do
		{
			if(j >= 64)
			{
				break;
			}
			// Builds each of the 16 words from 4 bytes, least significant first.
			x[i] = toUnsigned(block[j]) | toUnsigned(block[j + 1]) << 8 | toUnsigned(block[j + 2]) << 16 | toUnsigned(block[j + 3]) << 24;
			i++;
			j += 4;
		} while(true);
		a = md5RoundF(a, b, c, d, x[0], 7L, 3614090360L);
		d = md5RoundF(d, a, b, c, x[1], 12L, 3905402710L);
		c = md5RoundF(c, d, a, b, x[2], 17L, 606105819L);
		b = md5RoundF(b, c, d, a, x[3], 22L, 3250441966L);
		a = md5RoundF(a, b, c, d, x[4], 7L, 4118548399L);
		d = md5RoundF(d, a, b, c, x[5], 12L, 1200080426L);
		c = md5RoundF(c, d, a, b, x[6], 17L, 2821735955L);
		b = md5RoundF(b, c, d, a, x[7], 22L, 4249261313L);
		a = md5RoundF(a, b, c, d, x[8], 7L, 1770035416L);
		d = md5RoundF(d, a, b, c, x[9], 12L, 2336552879L);
		c = md5RoundF(c, d, a, b, x[10], 17L, 4294925233L);
		b = md5RoundF(b, c, d, a, x[11], 22L, 2304563134L);
		a = md5RoundF(a, b, c, d, x[12], 7L, 1804603682L);
		d = md5RoundF(d, a, b, c, x[13], 12L, 4254626195L);
		c = md5RoundF(c, d, a, b, x[14], 17L, 2792965006L);
		b = md5RoundF(b, c, d, a, x[15], 22L, 1236535329L);
		a = md5RoundG(a, b, c, d, x[1], 5L, 4129170786L);
		d = md5RoundG(d, a, b, c, x[6], 9L, 3225465664L);
		c = md5RoundG(c, d, a, b, x[11], 14L, 643717713L);
		b = md5RoundG(b, c, d, a, x[0], 20L, 3921069994L);
		a = md5RoundG(a, b, c, d, x[5], 5L, 3593408605L);
		d = md5RoundG(d, a, b, c, x[10], 9L, 38016083L);
		c = md5RoundG(c, d, a, b, x[15], 14L, 3634488961L);
		b = md5RoundG(b, c, d, a, x[4], 20L, 3889429448L);
		a = md5RoundG(a, b, c, d, x[9], 5L, 568446438L);
		d = md5RoundG(d, a, b, c, x[14], 9L, 3275163606L);
		c = md5RoundG(c, d, a, b, x[3], 14L, 4107603335L);
		b = md5RoundG(b, c, d, a, x[8], 20L, 1163531501L);
		a = md5RoundG(a, b, c, d, x[13], 5L, 2850285829L);
		d = md5RoundG(d, a, b, c, x[2], 9L, 4243563512L);
		c = md5RoundG(c, d, a, b, x[7], 14L, 1735328473L);
		b = md5RoundG(b, c, d, a, x[12], 20L, 2368359562L);
		a = md5RoundH(a, b, c, d, x[5], 4L, 4294588738L);
		d = md5RoundH(d, a, b, c, x[8], 11L, 2272392833L);
		c = md5RoundH(c, d, a, b, x[11], 16L, 1839030562L);
		b = md5RoundH(b, c, d, a, x[14], 23L, 4259657740L);
		a = md5RoundH(a, b, c, d, x[1], 4L, 2763975236L);
		d = md5RoundH(d, a, b, c, x[4], 11L, 1272893353L);
		c = md5RoundH(c, d, a, b, x[7], 16L, 4139469664L);
		b = md5RoundH(b, c, d, a, x[10], 23L, 3200236656L);
		a = md5RoundH(a, b, c, d, x[13], 4L, 681279174L);
		d = md5RoundH(d, a, b, c, x[0], 11L, 3936430074L);
		c = md5RoundH(c, d, a, b, x[3], 16L, 3572445317L);
		b = md5RoundH(b, c, d, a, x[6], 23L, 76029189L);
		a = md5RoundH(a, b, c, d, x[9], 4L, 3654602809L);
		d = md5RoundH(d, a, b, c, x[12], 11L, 3873151461L);
		c = md5RoundH(c, d, a, b, x[15], 16L, 530742520L);
		b = md5RoundH(b, c, d, a, x[2], 23L, 3299628645L);
		a = md5RoundI(a, b, c, d, x[0], 6L, 4096336452L);
		d = md5RoundI(d, a, b, c, x[7], 10L, 1126891415L);
		c = md5RoundI(c, d, a, b, x[14], 15L, 2878612391L);
		b = md5RoundI(b, c, d, a, x[5], 21L, 4237533241L);
		a = md5RoundI(a, b, c, d, x[12], 6L, 1700485571L);
		d = md5RoundI(d, a, b, c, x[3], 10L, 2399980690L);
		c = md5RoundI(c, d, a, b, x[10], 15L, 4293915773L);
		b = md5RoundI(b, c, d, a, x[1], 21L, 2240044497L);
		a = md5RoundI(a, b, c, d, x[8], 6L, 1873313359L);
		d = md5RoundI(d, a, b, c, x[15], 10L, 4264355552L);
		c = md5RoundI(c, d, a, b, x[6], 15L, 2734768916L);
		b = md5RoundI(b, c, d, a, x[13], 21L, 1309151649L);
		a = md5RoundI(a, b, c, d, x[4], 6L, 4149444226L);
		d = md5RoundI(d, a, b, c, x[11], 10L, 3174756917L);
		c = md5RoundI(c, d, a, b, x[2], 15L, 718787259L);
		b = md5RoundI(b, c, d, a, x[9], 21L, 3951481745L);
		// Adds this block's result into the chaining state used by the next block.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	/**
	 * Writes the low 32 bits of each value, least significant byte first, filling len bytes from
	 * len/4 values.
	 */
	private static void longsToBytes(byte output[], long values[], int len)
	{
		int j = 0;
		for(int i = 0; i < len; i += 4)
		{
			output[i] = (byte)(values[j] & 255L);
			output[i + 1] = (byte)(values[j] >>> 8 & 255L);
			output[i + 2] = (byte)(values[j] >>> 16 & 255L);
			output[i + 3] = (byte)(values[j] >>> 24 & 255L);
			j++;
		}

	}

	/**
	 * Returns the byte as a value in 0..255.
	 */
	private static long toUnsigned(byte b)
	{
		return b >= 0 ? b : b & 255L;
	}

	/**
	 * Adds an entry [y, first character index] to lineRanges for each line. It continues from the
	 * last stored entry and the previous line's charCount, so indices run on across calls. Lines
	 * are height+3 apart and each batch ends 4 pixels lower. Example: lineY 0, height 20, lines of
	 * 5, 7 and 4 characters: y 0, 23, 46 with starts 0, 5, 12; lineY becomes 73 and charCount 4.
	 */
	private static void recordLines(String lines[], Font font)
	{
	int y = 0;
	int lineStart = 0;
	if(lineRanges == null)
	{
		lineRanges = new Vector();
	} else
	{
		int last[] = (int[])lineRanges.elementAt(lineRanges.size() - 1);
		lineStart = last[1];
	}
	int height = font.getHeight();
	// The normal font uses the height Theme gives for it in place of the font's own.
	if(font == Theme.normalFont)
	{
		height = Theme.fontHeight;
	}
	for(int i = 0; i < lines.length; i++)
	{
		y = lineY + ((height + 3) * i);
		lineStart += charCount;
		charCount = lines[i].length();
		int range[] = new int[2];
		range[0] = y;
		range[1] = lineStart;
		lineRanges.addElement(range);
	}
	lineY = (y + height + 3) + 4;
	}


}
