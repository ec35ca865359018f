// Stand-in for ExoPlayer 2.11's WebvttCueParser: parses one WebVTT cue block (identifier, timing line, text with tags and entities).
package com.google.android.exoplayer2.text.webvtt;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import com.google.android.exoplayer2.util.ParsableByteArray;
import java.util.ArrayDeque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebvttCueParser {

  /** "start --> end [settings]" */
  private static final Pattern CUE_HEADER = Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+)(.*)?$");

  /**
   * Reads a cue from the current position: an optional identifier line, the timing line and the text
   * lines up to an empty line. Returns false (having read one or two lines) when no cue starts there.
   * Cue settings (position, line, align) are not kept: nothing in the stand-in lays cues out.
   * styles are the file's STYLE rules; the app passes none.
   */
  public boolean parseCue(ParsableByteArray webvttData, WebvttCue.Builder builder,
      List<WebvttCssStyle> styles) {
    String firstLine = webvttData.readLine();
    if (firstLine == null) {
      return false;
    }
    Matcher matcher = CUE_HEADER.matcher(firstLine);
    if (!matcher.matches()) {
      // The first line may be the cue's identifier.
      String secondLine = webvttData.readLine();
      if (secondLine == null) {
        return false;
      }
      matcher = CUE_HEADER.matcher(secondLine);
      if (!matcher.matches()) {
        return false;
      }
    }
    try {
      builder.setStartTime(WebvttParserUtil.parseTimestampUs(matcher.group(1)))
          .setEndTime(WebvttParserUtil.parseTimestampUs(matcher.group(2)));
    } catch (NumberFormatException e) {
      return false;
    }
    StringBuilder text = new StringBuilder();
    String line;
    while ((line = webvttData.readLine()) != null && !line.isEmpty()) {
      if (text.length() > 0) {
        text.append('\n');
      }
      text.append(line.trim());
    }
    builder.setText(parseCueText(text.toString()));
    return true;
  }

  /**
   * Cue text to styled text: tags are removed (<b>, <i> and <u> become bold, italic and underline
   * spans; <c>, <v>, <lang>, <ruby>, <rt> and timestamps leave plain text) and the character
   * references &amp; &lt; &gt; &nbsp; &lrm; &rlm; are replaced.
   */
  static Spanned parseCueText(String markup) {
    SpannableStringBuilder text = new SpannableStringBuilder();
    ArrayDeque<String> openTags = new ArrayDeque<>();
    ArrayDeque<Integer> openStarts = new ArrayDeque<>();
    int pos = 0;
    while (pos < markup.length()) {
      char c = markup.charAt(pos);
      if (c == '<') {
        int end = markup.indexOf('>', pos);
        if (end < 0) {
          end = markup.length();
        }
        String tag = markup.substring(pos + 1, end);
        pos = end + 1;
        if (tag.startsWith("/")) {
          String name = tagName(tag.substring(1));
          // Closes the innermost open tag of that name and every tag opened inside it.
          while (openTags.contains(name)) {
            String open = openTags.pop();
            applySpan(text, open, openStarts.pop());
            if (open.equals(name)) {
              break;
            }
          }
        } else if (!tag.isEmpty() && !Character.isDigit(tag.charAt(0))) {
          openTags.push(tagName(tag));
          openStarts.push(text.length());
        }
      } else if (c == '&') {
        int end = markup.indexOf(';', pos);
        String entity = end < 0 ? null : entityText(markup.substring(pos + 1, end));
        if (entity == null) {
          text.append(c);
          pos++;
        } else {
          text.append(entity);
          pos = end + 1;
        }
      } else {
        text.append(c);
        pos++;
      }
    }
    while (!openTags.isEmpty()) {
      applySpan(text, openTags.pop(), openStarts.pop());
    }
    return text;
  }

  /** "c.yellow.bg" gives "c", "v Roger" gives "v". */
  private static String tagName(String tag) {
    return tag.trim().split("[ .\t]", 2)[0];
  }

  private static String entityText(String name) {
    switch (name) {
      case "amp": return "&";
      case "lt": return "<";
      case "gt": return ">";
      case "nbsp": return "\u00A0";
      case "lrm": return "\u200E";
      case "rlm": return "\u200F";
      default: return null;
    }
  }

  private static void applySpan(SpannableStringBuilder text, String tagName, int start) {
    Object span;
    switch (tagName) {
      case "b": span = new StyleSpan(Typeface.BOLD); break;
      case "i": span = new StyleSpan(Typeface.ITALIC); break;
      case "u": span = new UnderlineSpan(); break;
      default: return;
    }
    if (start < text.length()) {
      text.setSpan(span, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }
}
