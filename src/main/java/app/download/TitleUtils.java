/*
 * Normalizes catalog items held as JSON so entries from different sources can be matched. Titles
 * split into a base title and trailing version tags. Base titles reduce to a comparison key
 * without season markers or punctuation, while season numbers and years are extracted separately.
 * Deduplication uses the source, folded by normalizeSource, plus each item's key and id.
 */
package app.download;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class TitleUtils {

    /* ── 片源名 ── */
    public static final String[] sourceNames = {
        "MXdm", "moonci", "7sefun", "xfdmnext", "魔都", "金鹰", "速播", "暴风", "量子"
    };

    /* ── 数字季正则（第1季 / 第12季） ── */
    public static final Pattern chineseSeasonPattern = Pattern.compile("第\\s*([0-9零〇一二两三四五六七八九十百]+)\\s*季");
    /* ── 英文季正则（Season 1 / S01） ── */
    public static final Pattern seasonPattern = Pattern.compile("(?i)(?:\\bseason\\s*|(?<![a-z])s)([0-9]{1,3})(?![a-z0-9])");
    /* ── 年份正则（19xx / 20xx） ── */
    public static final Pattern yearPattern = Pattern.compile("(?<![0-9])((?:19|20)[0-9]{2})(?![0-9])");
    /* ── 标题尾部版本标签正则 ────────────────────────────── */
    public static final Pattern tagPattern = Pattern.compile(
        "(?:(?:\\s|\\[|\\(|（|【)+((?:国语|粤语|普通话|英语|日语|韩语|台配|国配|原声)(?:配音)?版?|(?:导演剪辑|加长|修复|重制|未删减|完整版|4K|1080P|720P)(?:版)?)(?:\\]|\\)|）|】)*|((?:国语|粤语|普通话|英语|日语|韩语)(?:配音)?版))$",
        Pattern.CASE_INSENSITIVE);

    /* ── 工具方法 ── */

    public static String normalizeSource(String source) {
        String s = source == null ? "" : source.trim();
        // Both spellings fold to one form in any letter case; any other name is kept trimmed but
        // case-sensitive.
        return s.equalsIgnoreCase("MX") || s.equalsIgnoreCase("MXdm") ? "MXdm" : s;
    }

    public static String buildDedupKey(JSONObject item) {
        String key = optTrimmed(item, "key"); if (key.isEmpty()) key = optTrimmed(item, "id");
        // The NUL separator keeps source and key from running together; key falls back to id, so
        // {"source":"a","key":"","id":"42"} gives a, NUL, 42.
        return normalizeSource(item.optString("source")) + "\0" + key;
    }

    public static boolean markUnique(HashSet<String> dedup, JSONObject item) {
        String source = normalizeSource(item.optString("source"));
        String key = optTrimmed(item, "key");
        String id = optTrimmed(item, "id");
        String keyToken = source + "|key:" + key;
        String idToken = source + "|id:" + id;
        // Duplicate if either token was seen before; otherwise both non-empty tokens are recorded,
        // so a later item sharing only its id still counts as a duplicate. An item with neither
        // key nor id always passes.
        if (!key.isEmpty() && dedup.contains(keyToken)) return false;
        if (!id.isEmpty() && dedup.contains(idToken)) return false;
        if (!key.isEmpty()) dedup.add(keyToken);
        if (!id.isEmpty()) dedup.add(idToken);
        return true;
    }

    public static boolean matchesSource(JSONObject item, String sourceId) {
        return sourceId == null || sourceId.equals("all") || normalizeSource(sourceId).equals(normalizeSource(item.optString("source")));
    }

    public static String optTrimmed(JSONObject json, String name) {
        // isNull is true for a missing key and for JSON null, so neither comes back as the text
        // null.
        if (json.isNull(name)) return "";
        return json.optString(name, "").trim();
    }

    public static String normalizeText(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).trim();
    }

    public static String parseSeasonNumber(String raw) {
        try {
            // Arabic digits are canonicalised, so "01" gives "1"; a run of four or more digits
            // falls to the loop and fails on its first character.
            if (raw.matches("[0-9]{1,3}")) return String.valueOf(Integer.parseInt(raw));
            char[] chars = raw.toCharArray();
            String digits = "零一二三四五六七八九";
            int total = 0;
            int value = 0;
            for (char ch : chars) {
                int digit = digits.indexOf(ch);
                if (ch == '〇') digit = 0;
                if (ch == '两') digit = 2;
                // A digit waits in value until 十 or 百 multiplies it into total; a bare 十 counts as
                // one ten, so 十二 gives 10 + 2 = 12 and 一百零五 gives 100 + 5 = 105.
                if (digit >= 0) { value = digit; continue; }
                if (ch == '十' || ch == '百') {
                    if (value == 0) value = 1;
                    total += value * (ch == '十' ? 10 : 100);
                    value = 0;
                    continue;
                }
                return "";
            }
            return raw.isEmpty() ? "" : String.valueOf(total + value);
        } catch (Exception e) {
            return "";
        }
    }

    public static JSONObject stripVariantFields(JSONObject item) {
        JSONObject clean = new JSONObject();
        if (item == null) return clean;
        for (Iterator<String> keys = item.keys(); keys.hasNext();) {
            String key = keys.next();
            // These six grouping fields are left out of the copy; everything else is copied as is.
            if (key.equals("variants") || key.equals("alternatives") ||
                key.equals("sourceCount") || key.equals("variantCount") ||
                key.equals("groupKey") || key.equals("roads")) continue;
            try { clean.put(key, item.get(key)); } catch (Exception e) { }
        }
        String[] parts = splitTitleTags(optTrimmed(item, "title"));
        // version is filled from the title's tags only when the item has no non-empty version of
        // its own.
        if (optTrimmed(clean, "version").isEmpty() && !parts[1].isEmpty())
            try { clean.put("version", parts[1]); } catch (Exception e) { }
        return clean;
    }

    public static String extractSeason(String title) {
        Matcher matcher = chineseSeasonPattern.matcher(title);
        String raw = "";
        // A Chinese season marker takes precedence; only the first match of either pattern counts.
        if (matcher.find()) {
            raw = matcher.group(1);
        } else {
            matcher = seasonPattern.matcher(title);
            if (matcher.find()) raw = matcher.group(1);
        }
        if (raw.isEmpty()) return "";
        return parseSeasonNumber(raw);
    }

    public static String normalizedTitleKey(JSONObject item) {
        String baseTitle = splitTitleTags(optTrimmed(item, "title"))[0];
        String normalized = normalizeText(baseTitle);
        normalized = chineseSeasonPattern.matcher(normalized).replaceAll("");
        normalized = seasonPattern.matcher(normalized).replaceAll("");
        // Tags, season markers and every non-letter, non-digit run are removed, so "Foo Season 2
        // [4K]" becomes "foo".
        return normalized.replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    public static String[] splitTitleTags(String value) {
        String title = value.replace("&amp;", "&").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&nbsp;", " ");
        title = Normalizer.normalize(title, Normalizer.Form.NFKC).trim();
        ArrayList<String> tags = new ArrayList<String>();
        // Up to four tags are peeled from the end, each inserted at the front to keep title order:
        // "Foo 国语版 1080P" gives "Foo" and "国语版 · 1080P".
        for (int i = 0; i < 4; i++) {
            Matcher matcher = tagPattern.matcher(title);
            if (!matcher.find()) break;
            // Group 1 holds a tag after a space or bracket, group 2 a language version attached
            // directly to the title.
            tags.add(0, matcher.group(matcher.group(1) == null ? 2 : 1));
            title = title.substring(0, matcher.start()).trim();
        }
        return new String[]{title, TextUtils.join(" · ", tags)};
    }

    public static String extractYear(JSONObject item) {
        String year = optTrimmed(item, "year");
        if (year.isEmpty()) year = optTrimmed(item, "releaseYear");
        if (year.isEmpty()) year = optTrimmed(item, "vod_year");
        // Only the first non-empty field is searched, so "2019-05" gives "2019", but a yearless
        // year field hides releaseYear.
        Matcher yearMatcher = yearPattern.matcher(normalizeText(year));
        return yearMatcher.find() ? yearMatcher.group(1) : "";
    }
}
