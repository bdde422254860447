/*
 * Static helpers that turn video items, held as JSONObjects, into identities for deduplication and
 * grouping. Source names are normalized so "MX" and "MXdm" count as one. buildKey and markSeen
 * identify an item by its source plus its "key" or "id". primaryKey reduces a title to bare
 * letters and digits with trailing tags and season markers removed. simplify extracts the season
 * number and secondaryKey the year. copy makes a copy of an item without its grouping fields and
 * moves trailing title tags into "version".
 */
package cn.obdador.player;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Identity and title normalization helpers for deduplicating video entries. */
public abstract class VideoTitleParser {
    /**
     * Captures the numeral between 第 and 季, allowing spaces. For example, "第 二 季" gives group "二"
     * and "第12季" gives "12".
     */
    public static final Pattern CHINESE_SEASON_PATTERN = Pattern.compile("第\\s*([0-9零〇一二两三四五六七八九十百]+)\\s*季");
    /**
     * Matches "season 2", "S02" or "s1", but not an "s" that follows a letter, as in "ms3". It
     * also fails when more digits or letters follow, so "S1080" does not match.
     */
    public static final Pattern SEASON_PATTERN = Pattern.compile("(?i)(?:\\bseason\\s*|(?<![a-z])s)([0-9]{1,3})(?![a-z0-9])");
    /**
     * Captures four-digit years from 1900 to 2099 only when they are not part of a longer run of
     * digits. For example, "20231" yields nothing.
     */
    public static final Pattern YEAR_PATTERN = Pattern.compile("(?<![0-9])((?:19|20)[0-9]{2})(?![0-9])");
    /**
     * Matches one tag at the very end of the title. Group 1 is a dub language, edition or
     * resolution label after whitespace or an opening bracket, with optional closing brackets.
     * Group 2 is a language label ending in 版 attached directly to the title. For example, "电影
     * [国语]" gives group 1 "国语".
     */
    public static final Pattern SUFFIX_PATTERN = Pattern.compile(
            "(?:(?:\\s|\\[|\\(|（|【)+((?:国语|粤语|普通话|英语|日语|韩语|台配|国配|原声)(?:配音)?版?|"
            + "(?:导演剪辑|加长|修复|重制|未删减|完整版|4K|1080P|720P)(?:版)?)(?:\\]|\\)|）|】)*|"
            + "((?:国语|粤语|普通话|英语|日语|韩语)(?:配音)?版))$", Pattern.CASE_INSENSITIVE);

    public static final String[] SOURCE_NAMES = {"MXdm", "moonci", "7sefun", "xfdmnext", "魔都", "金鹰", "速播"};

    public static String normalizeSource(String value) {
        String trimmed = value == null ? "" : value.trim();
        // A null or blank value becomes "". "mx" and "MXDM", in any case, become "MXdm". Other
        // names are only trimmed.
        return trimmed.equalsIgnoreCase("MX") || trimmed.equalsIgnoreCase("MXdm") ? "MXdm" : trimmed;
    }

    public static String buildKey(JSONObject item) {
        // "key" is preferred, with "id" as the fallback. The NUL separator keeps the source and
        // key from running together.
        String stableKey = optTrimmed(item, "key");
        if (stableKey.isEmpty()) stableKey = optTrimmed(item, "id");
        return normalizeSource(item.optString("source")) + "\0" + stableKey;
    }

    /**
     * Returns true only for an item not seen before. It records both the key identity and the id
     * identity, so a later item with the same source that shares either value counts as a
     * duplicate. An item with both values empty always returns true and records nothing.
     */
    public static boolean markSeen(HashSet<String> dedupKeys, JSONObject item) {
        String source = normalizeSource(item.optString("source"));
        String stableKey = optTrimmed(item, "key");
        String id = optTrimmed(item, "id");
        String keyIdentity = source + "|key:" + stableKey;
        String idIdentity = source + "|id:" + id;
        // The lookup happens before anything is added, so an item never matches its own
        // identities.
        if ((!stableKey.isEmpty() && dedupKeys.contains(keyIdentity))
                || (!id.isEmpty() && dedupKeys.contains(idIdentity))) return false;
        if (!stableKey.isEmpty()) dedupKeys.add(keyIdentity);
        if (!id.isEmpty()) dedupKeys.add(idIdentity);
        return true;
    }

    public static boolean matchesSource(JSONObject item, String sourceFilter) {
        // A null filter or "all" accepts every item. Otherwise both sides are normalized, so the
        // filter "mx" matches the source "MXdm".
        return sourceFilter == null || sourceFilter.equals("all")
                || normalizeSource(sourceFilter).equals(normalizeSource(item.optString("source")));
    }

    public static String optTrimmed(JSONObject item, String key) {
        // An explicit JSON null or a missing field both yield "", so null values never become
        // text.
        return item.isNull(key) ? "" : item.optString(key, "").trim();
    }

    /** Produces a locale-independent normalized form of a title. */
    public static String normalize(String value) {
        // NFKC folds full-width forms, so "ＡＢＣ" becomes "abc" after lowercasing. Locale.ROOT keeps
        // case rules the same on every device locale.
        return Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).trim();
    }

    /** Converts a Chinese or Arabic season numeral into an Arabic numeral string. */
    public static String chineseToArabic(String chinese) {
        try {
            // One to three ASCII digits are parsed so leading zeros drop: "02" becomes "2".
            if (chinese.matches("[0-9]{1,3}")) {
                return String.valueOf(Integer.parseInt(chinese));
            }

            String digits = "零一二三四五六七八九";
            int result = 0;
            int current = 0;

            // A digit sets current, and 十 or 百 multiplies current (1 if none was set) into result.
            // "二十三" gives 20 then 3, so 23. "十二" gives 10 + 2 = 12. "一百零五" gives 100 + 5 = 105.
            for (char ch : chinese.toCharArray()) {
                int digit = digits.indexOf(ch);
                if (ch == '〇') {
                    digit = 0;
                } else if (ch == '两') {
                    digit = 2;
                }

                if (digit >= 0) {
                    current = digit;
                } else if (ch == '十' || ch == '百') {
                    if (current == 0) {
                        current = 1;
                    }
                    result += current * (ch == '十' ? 10 : 100);
                    current = 0;
                } else {
                    // Any other character makes the whole value invalid. For example, "2十" fails
                    // because ASCII digits are only accepted by the check above.
                    return "";
                }
            }
            // Empty input returns "" rather than "0".
            return chinese.isEmpty() ? "" : String.valueOf(result + current);
        } catch (Exception e) {
            return "";
        }
    }
    
    /** Copies an item without its grouping fields, filling in the version from the title tags. */
    public static JSONObject copy(JSONObject source) {
        JSONObject copy = new JSONObject();
        if (source == null) return copy;
        Iterator<String> fields = source.keys();
        while (fields.hasNext()) {
            String name = fields.next();
            // These grouping fields are left out of the copy. Every other field is copied as is.
            if (name.equals("variants") || name.equals("alternatives") || name.equals("sourceCount")
                    || name.equals("variantCount") || name.equals("groupKey") || name.equals("roads")) continue;
            try {
                // A field that put rejects is skipped instead of failing the whole copy.
                copy.put(name, source.get(name));
            } catch (Exception ignored) {}
        }
        String[] tags = splitTitleTags(optTrimmed(source, "title"));
        // An existing non-empty "version" is kept. Otherwise the title "电影 [国语] 4K" produces the
        // version "国语 · 4K".
        if (optTrimmed(copy, "version").isEmpty() && !tags[1].isEmpty()) {
            try {
                copy.put("version", tags[1]);
            } catch (Exception ignored) {}
        }
        return copy;
    }

    // Supports Chinese numerals, arabic numerals, and English-style season expressions.
    public static String simplify(String normalized) {
        String seasonStr = "";
        // The Chinese form is tried first, and the English form only when no Chinese match exists.
        // "第十二季" gives "12", "season 03" gives "3", and no match gives "".
        Matcher m = CHINESE_SEASON_PATTERN.matcher(normalized);
        if (m.find()) {
            seasonStr = m.group(1);
        } else {
            m = SEASON_PATTERN.matcher(normalized);
            if (m.find()) {
                seasonStr = m.group(1);
            }
        }
        return seasonStr.isEmpty() ? "" : chineseToArabic(seasonStr);
    }

    public static String primaryKey(JSONObject item) {
        // For example, "进击的巨人 第二季 [日语]" loses its tag to become "进击的巨人 第二季". It is then
        // normalized, its season marker is removed, and only "进击的巨人" is left.
        String normalized = normalize(splitTitleTags(optTrimmed(item, "title"))[0]);
        normalized = CHINESE_SEASON_PATTERN.matcher(normalized).replaceAll("");
        normalized = SEASON_PATTERN.matcher(normalized).replaceAll("");
        // Everything except letters and digits is removed, so differences in spacing or
        // punctuation do not split one title into two keys.
        return normalized.replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /** Splits up to four trailing language/version tags off a title. */
    public static String[] splitTitleTags(String rawTitle) {
        // Four HTML entities are decoded and the text is NFKC-normalized before matching, so an
        // encoded space counts as a tag separator.
        String title = Normalizer.normalize(rawTitle.replace("&amp;", "&").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&nbsp;", " "), Normalizer.Form.NFKC).trim();
        ArrayList<String> labels = new ArrayList<>();
        // At most four tags are removed from the end. The matcher is rebuilt each pass because the
        // title gets shorter. Each label is inserted at index 0, so the labels keep their order in
        // the title.
        for (int i = 0; i < 4; i++) {
            Matcher matcher = SUFFIX_PATTERN.matcher(title);
            if (!matcher.find()) break;
            // Group 1 is a tag after a separator or bracket. Group 2 is the form ending in 版 that
            // is attached to the title.
            String label = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
            labels.add(0, label);
            title = title.substring(0, matcher.start()).trim();
        }
        // Returns the title without its tags and the tags joined with " · ". The second string is
        // "" when the title has no tags.
        return new String[]{title, TextUtils.join(" · ", labels)};
    }
    
    public static String secondaryKey(JSONObject item) {
        // The first non-empty field among "year", "releaseYear" and "vod_year" wins, even if it
        // holds no year. So "year" set to "unknown" returns "" without trying the other fields.
        String year = optTrimmed(item, "year");
        if (year.isEmpty()) {
            year = optTrimmed(item, "releaseYear");
        }
        if (year.isEmpty()) {
            year = optTrimmed(item, "vod_year");
        }
        
        String normalized = normalize(year);
        Matcher m = YEAR_PATTERN.matcher(normalized);
        // Only the first matching year is returned, so "2019-05" gives "2019".
        return m.find() ? m.group(1) : "";
    }
}
