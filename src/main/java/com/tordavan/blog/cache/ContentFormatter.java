package com.tordavan.blog.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.tordavan.blog.listener.TextStyler;
import com.tordavan.blog.model.BlogComment;
import com.tordavan.blog.model.BlogDetail;
import com.tordavan.blog.model.BlogItem;
import com.tordavan.blog.model.BlogSummary;
import com.tordavan.blog.util.MessageUtil;

/**
 * Process-wide singleton. Its shared match list, date formats and Calendar are mutable and
 * unsynchronized, so calls are expected to come from one thread, such as the UI thread.
 */
public final class ContentFormatter {

    private static volatile ContentFormatter instance;


    /**
     * Callback for taps and link paint, shared by every LinkSpan and MentionSpan this formatter
     * creates. While it is null, those spans neither react to clicks nor restyle their text.
     */
    TextStyler listener;

    /**
     * Scratch results of the latest findMatches call. Each entry is a Map holding VALUE, BEGIN and
     * END, with offsets stored as decimal strings. Every call clears the list, so the loop over it
     * must finish before the next call.
     */
    private final List matches = new ArrayList();
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("MM-dd HH:mm");


    /**
     * Used by formatYearIfPast, which sets its time before reading fields from it.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final Resources resources;



    /**
     * 
     * @param context the global {@code Application}
     * @return singleton instance of ContentFormatter
     */
    public static ContentFormatter getInstance(final Context context) {
        // Double-checked locking. The volatile field lets the first unsynchronized read see a
        // fully constructed instance.
        if (instance == null) {
            synchronized (ContentFormatter.class) {
                if (instance == null) {
                    // Only the first caller's context is used. Later calls return this instance
                    // whatever context they pass.
                    instance = new ContentFormatter(context);
                }
            }
        }
        return instance;
    }

    private ContentFormatter(final Context context) {
        this.resources = context.getResources();
    }

    /**
     * Replaces the match list with every non-overlapping match of pattern in input, in order of
     * position. If nothing matches, the list is left empty.
     */
    private void findMatches(final Pattern pattern, final CharSequence input) {
        this.matches.clear();
        final Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            final Map map = new HashMap();
            map.put("VALUE", matcher.group());
            map.put("BEGIN", Integer.toString(matcher.start()));
            map.put("END", Integer.toString(matcher.end()));
            this.matches.add(map);
        }
    }

    /**
     * 放大并高亮显示数字部分
     * 
     * @param content
     * @return SpannableString with numbers enlarged, bold and red
     */
    public SpannableString highlightNumbers(final String content, final int fontSize) {

        if (content == null) {
            return null;
        }

        final SpannableString highlighted = SpannableString.valueOf(content);
        // Each run of digits becomes one span. For example, "a12b3" yields spans over 1..3 and
        // 4..5.
        findMatches(Pattern.compile("\\d+"), content);
        for (final Object tag : this.matches) {
            @SuppressWarnings("unchecked")
            final Map match = (Map) tag;
            final int begin = Integer.parseInt(match.get("BEGIN").toString());
            final int end = Integer.parseInt(match.get("END").toString());
            // The size is in dip, because the second argument is true.
            highlighted.setSpan(new AbsoluteSizeSpan(fontSize, true), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            highlighted.setSpan(new StyleSpan(Typeface.BOLD), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            highlighted.setSpan(new ForegroundColorSpan(Color.RED), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return highlighted;
    }

    /**
     * 放大并高亮显示文本
     */
    public SpannableString applySpan(final String content,int start,int end,int color, final int fontSize,int style) {
        if (content == null) {
            return null;
        }
        final SpannableString highlighted = SpannableString.valueOf(content);
        highlighted.setSpan(new AbsoluteSizeSpan(fontSize, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        highlighted.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        highlighted.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return highlighted;
    }

    /**
     * 高亮用户名显示部分 "@xxx"
     * 
     * @param content
     * @param regex pattern to match, or null for the default mention pattern
     * @return SpannableString with mention usernames highlighted
     */
    public SpannableString highlightMentions(final String content, final String regex) {

        if (content == null) {
            return null;
        }

        final SpannableString highlighted = SpannableString.valueOf(content);

        // The default pattern matches '@' followed by word characters, hyphens and CJK ideographs.
        findMatches(Pattern.compile(regex == null ? "@[\\u4e00-\\u9fa5\\w\\-]+" : regex), content);
        for (final Object tag : this.matches) {
            @SuppressWarnings("unchecked")
            final Map match = (Map) tag;

            final String value = match.get("VALUE").toString();
            final int begin = Integer.parseInt(match.get("BEGIN").toString());
            final int end = Integer.parseInt(match.get("END").toString());

            highlighted.setSpan(new ForegroundColorSpan(Color.rgb(70, 130, 180)), begin, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // EXCLUSIVE_INCLUSIVE: text typed right after the mention joins the clickable range.
            highlighted.setSpan(new MentionSpan(this, value), begin, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            // A mention whose full text is a key in the emoticon table is also drawn as that
            // image.
            final Integer emoticonRes = MessageUtil.smileyMap.get(value);
            if (emoticonRes != null) {
                final Drawable emoticon = resources.getDrawable(emoticonRes);
                // Each side is shrunk by 36 px from the intrinsic size. For example, a 72×72
                // drawable is drawn at 36×36. A drawable smaller than 36 px would get a negative
                // bound.
                emoticon.setBounds(0, 0, emoticon.getMinimumWidth() - 36, emoticon.getMinimumHeight() - 36);
                highlighted.setSpan(new ImageSpan(emoticon, ImageSpan.ALIGN_BASELINE), begin, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        return highlighted;
    }

    /**
     * 格式化评论对应的内容
     * 
     * @param content
     * @return SpannedStringBuilder with styled content for a given
     */
    public SpannableStringBuilder formatContent(final String content) {

        if (content == null) {
            return null;
        }

        final SpannableStringBuilder formatted = SpannableStringBuilder.valueOf(content);
        // The alternatives, in order, are: mentions, #topics#, http/https links, [emot]N[/emot]
        // codes, bracketed names, and two quote-header forms. Because they are alternatives in one
        // pattern, each position matches at most one kind.
        findMatches(Pattern.compile("(@[\\u4e00-\\u9fa5\\w\\-]+)|(#([^\\#|.]+)#)|((http:|https:)//[a-zA-Z0-9[./-_?=&]]+)|(\\[emot]\\d+\\[/emot])|(\\[[\\u4e00-\\u9fa5\\w\\-]+\\])|(\u4ee5\u4e0b\u4e3a[\u4e00-\u9fa5\\w\\-]+\u7684\u56de\u590d\uff1a)|(\u4ee5\u4e0b\u5f15\u7528[\u4e00-\u9fa5\\w\\-[ :*]]+\u8bc4\u8bba[\uff1a:])"),
                content);
        // Newlines inserted before quote headers so far; each moves the later text one on.
        int inserted = 0;
        for (final Object tag : this.matches) {

            @SuppressWarnings("unchecked")
            final Map match = (Map) tag;

            final String value = match.get("VALUE").toString();
            final int begin = Integer.parseInt(match.get("BEGIN").toString()) + inserted;
            final int end = Integer.parseInt(match.get("END").toString()) + inserted;

            // Every match gets the link colour first. The styling for quote headers below is added
            // on top of it.
            formatted.setSpan(new ForegroundColorSpan(Color.rgb(70, 130, 180)), begin, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // emoticon markers are not clickable
            if (!value.toString().matches("(\\[emot]\\d+\\[/emot])|(\\[[\\u4e00-\\u9fa5\\w\\-]+\\])") ) {
                formatted.setSpan(new LinkSpan(this, value), begin, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            
            // Bracketed names present in the emoticon table are replaced by their image. Names
            // that are not in the table keep only the colour.
            final Integer emoticonRes = MessageUtil.smileyMap.get(value);
            if (emoticonRes != null) {
                final Drawable emoticon = resources.getDrawable(emoticonRes);
                emoticon.setBounds(0, 0, emoticon.getMinimumWidth() - 36, emoticon.getMinimumHeight() - 36);
                formatted.setSpan(new ImageSpan(emoticon, ImageSpan.ALIGN_BASELINE), begin, end,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // quoted reply / comment headers go on their own line in a smaller italic style
            if (value.toString().matches("(\u4ee5\u4e0b\u4e3a[\u4e00-\u9fa5\\w\\-]+\u7684\u56de\u590d\uff1a)|(\u4ee5\u4e0b\u5f15\u7528[\u4e00-\u9fa5\\w\\-[ :*]]+\u8bc4\u8bba[\uff1a:])")) {
                // The spans set above move past the inserted newline with the header text.
                formatted.insert(begin, "\n");
                inserted++;
                formatted.setSpan(new AbsoluteSizeSpan(12, true), begin + 1, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                formatted.setSpan(new StyleSpan(Typeface.ITALIC), begin + 1, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                formatted.setSpan(new ForegroundColorSpan(Color.rgb(0, 104, 139)), begin + 1, end + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return formatted;
    }

    /**
     * 解析博客列表数据
     * 
     * @param jo
     * @return parsed blog item
     * @throws JSONException
     */
    public BlogItem parseBlog(JSONObject jo) throws JSONException {
        BlogItem blog=new BlogItem();
        blog.setBlogId(jo.getLong("id"));
        blog.setCommentCount(jo.getInt("commentcount"));
        blog.setCreateAt(jo.getString("addtime"));
        blog.setDescription(jo.getString("summary"));
        blog.setGoodCount(jo.getInt("goodcount"));
        blog.setProfileImageUrl(jo.getString("usericon"));
        blog.setReaderCount(jo.getInt("readercount"));
        blog.setTopic(jo.getString("nickname"));
        blog.setText(jo.getString("content"));
        blog.setThumbnailPic(jo.getString("thumbnailpic"));
        blog.setScreenName(jo.getString("name"));
        blog.setType(jo.getString("type"));
        blog.setUserId(jo.getLong("userid"));
        blog.setCommentEnabled(jo.getInt("isEncomment")==1);
        blog.setSpecial(jo.getInt("isSpecial")==1);
        return blog;
    }

    /**
     * 解析用户信息
     * 
     * @param jo
     * @return
     * @throws JSONException
     */
    public BlogDetail parseUserProfile(JSONObject jo) throws JSONException {
        BlogDetail userProfile = new BlogDetail();
        userProfile.setBigHeadImageUrl(jo.getString("bigheadimg"));
        userProfile.setCity(jo.getString("city"));
        userProfile.setRegisterTime(jo.getString("regtime"));
        userProfile.setDescription(jo.getString("description"));
        userProfile.setDomain(jo.getString("domain"));
        userProfile.setVisitCount(jo.getInt("visitcount"));
        userProfile.setFollowed(jo.getBoolean("followme"));
        String genderText = jo.getString("gender");
        // An empty gender string maps to 'n'. Otherwise only the first character is kept.
        char gender=genderText.length()==0?'n':genderText.charAt(0);
        userProfile.setGender(gender);
        userProfile.setAddress(jo.getString("address"));
        userProfile.setBlogCount(jo.getInt("logcount"));
        userProfile.setMessageCount(jo.getInt("messagecount"));
        userProfile.setHeadImageUrl(jo.getString("headimg"));
        userProfile.setProvince(jo.getString("province"));
        userProfile.setNickname(jo.getString("nickname"));
        userProfile.setSite(jo.getString("site"));
        userProfile.setFriendCount(jo.getInt("friends"));
        userProfile.setCommentCount(jo.getInt("commentcount"));
        userProfile.setId(jo.getLong("id"));
        userProfile.setUsername(jo.getString("username"));
        return userProfile;
    }

    /**
     * Formats a time stamp as hours, minutes or seconds ago for today,
     * or as month-day time for earlier days.
     * 
     * @param timestamp date and time stamp
     * @return the formatted time stamp, or the input if it is not in the past or does not parse
     */
    public String formatTimeAgo(final String timestamp) {
        String result = timestamp;
        try {
            final Date now = new Date();

            // The timestamp must be "yyyy-MM-dd HH:mm". Seconds parse as 0, so within its minute
            // the seconds difference is simply the current second.
            final Date date = dateTimeFormat.parse(timestamp);

            // Both dates are formatted and re-parsed as yyyy-MM-dd, which drops their time of day.
            final Date origin = dateFormat.parse(dateFormat.format(date));
            final Date today = dateFormat.parse(dateFormat.format(now));

            // Whole hours, minutes and seconds of the time elapsed since the timestamp.
            final long elapsed = now.getTime() - date.getTime();
            final int hour = (int) (elapsed / 3600000);
            final int minute = (int) (elapsed / 60000);
            final int second = (int) (elapsed / 1000);

            // Any earlier calendar day is shown as "MM-dd HH:mm". A timestamp later than now
            // is returned unchanged.
            if (origin.before(today)) {
                result = shortDateTimeFormat.format(date);
            } else if (hour > 0) {
                result = new StringBuilder().append(hour).append("小时前").toString();
            } else if (minute > 0) {
                result = new StringBuilder().append(minute).append("分钟前").toString();
            } else if (second > 0) {
                result = new StringBuilder().append(second).append("秒前").toString();
            }
        } catch (final ParseException e) {
            // If parsing fails, the input is returned unchanged.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 解析留言数据
     * 
     * @param jo
     * @return parsed guest message
     * @throws JSONException
     */
    public BlogSummary parseGuestMessage(JSONObject jo) throws JSONException {
        BlogSummary blogSummary=new BlogSummary();
        blogSummary.setId(jo.getLong("id"));
        blogSummary.setNickname(jo.getString("nickname"));
        blogSummary.setAvatarUrl(jo.getString("headimg"));
        blogSummary.setCreatedAt(jo.getString("addtime"));
        blogSummary.setContent(jo.getString("content"));
        blogSummary.setClientType(jo.getInt("datafrom"));
        blogSummary.setGuest(jo.getInt("isguest")==1); 
        blogSummary.setArticleId(jo.getLong("logid"));
        blogSummary.setTitle(jo.getString("title"));
        return blogSummary;
    }
    /**
     * Tests if year is in the past and if so returns the year, otherwise
     * returns null.
     * 
     * @param timestamp date and time stamp
     * @return the year of the time stamp if it is before the current year,
     *         else null
     */
    public String formatYearIfPast(final String timestamp) {
        String result = null;
        // Only the year fields are compared. A timestamp in the current or a later year yields
        // null, and so does one that cannot be parsed.
        try {
            calendar.setTime(new Date());
            final int todayYear = calendar.get(Calendar.YEAR);
            final Date date = dateTimeFormat.parse(timestamp);
            calendar.setTime(date);
            final int messageYear = calendar.get(Calendar.YEAR);

            if (todayYear > messageYear) {
                result = Integer.toString(messageYear);
            }
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses a message item object.
     * 
     * @param jo json representation of a message.
     * @return a parsed message model
     * @throws JSONException
     */
    public BlogComment parseMessage(final JSONObject jo) throws JSONException {
        BlogComment message = new BlogComment();

        message.setContent(jo.getString("content"));
        message.setCreatedAt(jo.getString("addtime"));
        message.setGuest(jo.getInt("isguest")==1);
        message.setHidden(jo.getInt("ishide")==1);
        message.setAvatarUrl(jo.getString("headimg"));
        message.setId(jo.getLong("id"));
        message.setClientType(jo.getInt("datafrom"));
        message.setTitle(jo.getString("title"));
        message.setSite(jo.getString("site"));
        message.setUserId(jo.getLong("userid"));
        message.setUsername(jo.getString("username"));
        return message;
    }

    /**
     * Wraps content in html and body tags.
     * 
     * @param html text to wrap
     * @return formatted html content
     */
    public String wrapHtml(final String html) {
        // The input is inserted without escaping. A null input becomes the text "null".
        final StringBuffer buf = new StringBuffer();
        buf.append("<html>").append("<body>").append(html).append("</body>").append("</html>");
        return buf.toString();
    }
}
