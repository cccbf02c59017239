/*
 * String helpers for text validation, formatting, splitting and joining, and number parsing; every
 * method is static and stateless apart from the two precompiled patterns. The two patterns feed
 * isIDNOLegal, and formatIDNO lays out the same kind of value in spaced groups. List2String and
 * String2List are rough inverses over a comma separator. split and join work with a literal
 * separator rather than a regex. isValidCityCardTime compares today's date, taken in TimeUtil's
 * Shanghai zone, against a start and end date packed into one string.
 */
package com.evteza.libs.utils;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

    /**
     * Matches an 18-character all-digit form: a nonzero first digit, five digits, a four-digit
     * group starting 1-9, a two-digit group in 00-12, a two-digit group up to 31, then four
     * digits.
     */
    public final static Pattern patternSfzhm1 = Pattern.compile("^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{4}$");
    /**
     * Matches the 15-character all-digit form: a nonzero digit, seven digits, a group in 00-12, a
     * group up to 31, then three digits.
     */
    public final static Pattern patternSfzhm2 = Pattern.compile("^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$");

    public static String replaceBlank(String str) {
        String dest = null;
        if (null == str){
            return dest;
        } else {
            // The regex can match empty runs, but replacing those with "" changes nothing, so the
            // net effect is that every whitespace character is removed.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
            return dest;
        }
    }

    public static boolean isNameLegal(String name) {
        return !TextUtils.isEmpty(name) && name.length() >= 2 && name.length() < 6;
    }

    public static boolean isIDNOLegal(String IDNO){
        if (TextUtils.isEmpty(IDNO)){
            return false;
        }
        // Each x becomes 0 so the all-digit patterns can accept a value ending in x or X.
        IDNO = IDNO.toLowerCase();
        if (IDNO.endsWith("x")) {
            IDNO = IDNO.replace("x", "0");
        }
        boolean matcher1 = patternSfzhm1.matcher(IDNO).find();
        boolean matcher2 = patternSfzhm2.matcher(IDNO).find();
        // The length check keeps partial matches out, for example a 17-character value that would
        // otherwise pass no pattern anyway.
        return (IDNO.length() == 15 || IDNO.length() == 18) && (matcher1 || matcher2);
    }

    public static String formatIDNO(String idno){
        if (TextUtils.isEmpty(idno)){
            return "";
        } else {
            // Groups are 3-3-4-4-4, for example "110101199003071234" becomes "110 101 1990 0307
            // 1234". "12345" gives "123 45", and characters past the eighteenth are dropped.
            idno = idno.trim().replace(" ", "");
            int length = idno.length();
            String idnoString = "";
            if (length <= 3){
                idnoString = idno;
            } else {
                idnoString = idnoString + idno.substring(0, 3) + " ";
                if (length <= 6){
                    idnoString = idnoString + idno.substring(3, length);
                } else {
                    idnoString = idnoString + idno.substring(3, 6) + " ";
                    if (length <= 10){
                        idnoString = idnoString + idno.substring(6, length);
                    } else {
                        idnoString = idnoString + idno.substring(6, 10) + " ";
                        if (length <= 14){
                            idnoString = idnoString + idno.substring(10, length);
                        } else {
                            idnoString = idnoString + idno.substring(10, 14) + " ";
                            if (length <= 18){
                                idnoString = idnoString + idno.substring(14, length);
                            } else {
                                idnoString = idnoString + idno.substring(14, 18);
                            }
                        }
                    }
                }
            }
            return idnoString;
        }
    }

    public static String List2String(List<String> tagList) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String tagBean : tagList) {
            // Each element gets a trailing comma, so ["a","b"] gives "a,b,"; String2List drops the
            // empty last piece when reading it back.
            stringBuilder.append(tagBean + ",");
        }
        return stringBuilder.toString();
    }

    public static ArrayList<String> String2List(String listStr) {
        ArrayList<String> models = new ArrayList<>();
        if (!TextUtils.isEmpty(listStr)) {
            String[] pieces = listStr.split(",");
            for (int i = 0; i < pieces.length; i++) {
                String piece = pieces[i];
                // Empty pieces are skipped, so "a,,b," yields [a, b].
                if (!TextUtils.isEmpty(piece)) {
                    models.add(piece);
                }
            }
        }
        return models;
    }

    public static boolean listStringNotNull(List<String> tagList) {
        // Only the first element is checked; later empty elements are not looked at.
        return tagList != null && tagList.size() > 0 && !TextUtils.isEmpty(tagList.get(0));
    }

    public static String getSpeed(double num) {
        // Math.round rounds half up, so 2.5 gives "3" and -2.5 gives "-2".
        return Math.round(num) + "";
    }

    /**
     * Description 以指定字符隔开手机号码
     */
    public static String splitPhone(final String phoneNumber, char splitChar) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(phoneNumber)) {
            int length = phoneNumber.length();
            for (int start = 0; start < length; start++) {
                sb.append(phoneNumber.charAt(start));
                // A separator goes after the third and seventh characters, so "13812345678" with
                // '-' gives "138-1234-5678". A three-character input gets a trailing separator:
                // "138-".
                if (start == 2 || start == 6) {
                    sb.append(splitChar);
                }
            }
        }
        return sb.toString();
    }

    public static boolean isStringEqual(String src, String dst) {
        if (src == null && dst == null)
            return true;
        if (src != null && dst != null && src.equals(dst))
            return true;
        return false;
    }

    public static long parseLongValue(String val) {
        try {
            // A null or non-numeric input, or one outside the long range, returns 0, which is
            // indistinguishable from a real "0".
            return Long.parseLong(val);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int parseIntValue(String val) {
        return parseIntValue(val, 0);
    }

    public static int parseIntValue(String val, int dft) {
        try {
            // Any failure, including null input or int overflow such as "3000000000", returns dft.
            return Integer.parseInt(val);
        } catch (Throwable t) {
            return dft;
        }
    }

    public static String parseSlotId(int idx) {
        if (idx < 0) {
            return "000";
        }

        // Pads to three digits: 7 gives "007". Values of 1000 or more keep all their digits, so
        // 1234 gives "1234".
        return String.format("%03d", idx);
    }

    /***
     * String分割函数,字符串空时返空，字符串结尾为空时，过滤空字符串
     */
    public static String[] split(String line, String seperator) {
        if (line == null || seperator == null || seperator.length() == 0) {
            return null;
        }
        ArrayList<String> container = new ArrayList<String>();
        int lastIndex = 0;
        while (true) {
            // indexOf treats the separator literally, unlike String.split, which takes a regex.
            int pos = line.indexOf(seperator, lastIndex);
            if (pos < 0) {
                container.add(line.substring(lastIndex));
                break;
            }
            container.add(line.substring(lastIndex, pos));
            lastIndex = pos + seperator.length();
        }
        // Only trailing empty tokens are removed; leading and inner ones stay. split("a,,b,,",
        // ",") gives [a, "", b], and split("", ",") gives an empty array.
        for (int i = container.size() - 1; i >= 0; --i) {
            if (container.get(i).length() == 0)
                container.remove(i);
            else
                break;
        }
        return container.toArray(new String[0]);
    }

    public static String join(String seperator, List<String> strArray) {
        if (strArray == null) {
            return null;
        }
        StringBuffer strBuffer = new StringBuffer();
        for (int index = 0; index < strArray.size(); index++) {
            String str = strArray.get(index);
            strBuffer.append(str);
            // The separator goes between elements only, so there is none at the end; a null
            // element is appended as the text "null".
            if (index != (strArray.size() - 1)) {
                strBuffer.append(seperator);
            }

        }

        return new String(strBuffer);
    }

    /**
     * Null or empty elements are skipped along with their separator. Encoding uses the
     * single-argument URLEncoder.encode.
     */
    public static String joinWithURLEncode(String seperator, List<String> strArray) {
        if (strArray == null) {
            return null;
        }
        StringBuffer strBuffer = new StringBuffer();
        for (int index = 0; index < strArray.size(); index++) {
            String str = strArray.get(index);
            if(!TextUtils.isEmpty(str)){
                str = URLEncoder.encode(str);
                strBuffer.append(str);
            }else{
                continue;
            }
            // The separator is added only if some later element is non-empty, so no separator
            // trails. With "&", ["a", "", "b c", null] gives "a&b+c".
            if (strArray.subList(index + 1, strArray.size()).stream().anyMatch(s -> !TextUtils.isEmpty(s))) {
                strBuffer.append(seperator);
            }

        }

        return new String(strBuffer);
    }

    public static String toRMB(double f_num) {
        // Always two decimals, for example 3.1 gives "3.10".
        return String.format("%.2f", f_num);
    }

    public static String decimalFormat(float f_num, int decimal) {
        String pattern = "";
        if (decimal > 0) {
            // decimal 2 builds the pattern ".00". With no integer digit in the pattern, 0.5f
            // formats as ".50" and 3.14159f as "3.14".
            for (int i = 0; i < decimal; i++) {
                if (i == 0) {
                    pattern += ".0";
                } else {
                    pattern += "0";
                }
            }
            DecimalFormat df = new DecimalFormat(pattern);

            return df.format(f_num);
        }
        return "";

    }

    public static boolean isAllChinese(String name) {
        String regex = "[^\\u4e00-\\u9fa5]";
        Pattern pattern = Pattern.compile(regex);
        // True when no character falls outside U+4E00 to U+9FA5, so an empty string returns true.
        return !pattern.matcher(name).find();
    }

    public static boolean isValidCityCardTime(String time){
        if (time != null && time.contains("长期")){
            // The marker 长期 is treated as the end date 20991231, for example "20200101-长期" becomes
            // "20200101-20991231".
            time = time.replace("长期", "20991231");
        }
        if (TextUtils.isEmpty(time)){
            return false;
        } else {
            // Expects yyyyMMdd, one separator character at index 8, then the end date from index
            // 9. "20200101-20301231" is exactly 17 characters long.
            if (time.length() >= 17){
                String startTime = time.substring(0, 8);
                String endTime = time.substring(9);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
                simpleDateFormat.setTimeZone(TimeUtil.TIMEZONE_SH);
                simpleDateFormat.applyPattern("yyyyMMdd");
                String now = simpleDateFormat.format(System.currentTimeMillis());
                // Plain string comparison works for same-length yyyyMMdd values because they sort
                // in date order. Both ends are inclusive.
                return now.compareTo(startTime) >= 0 && now.compareTo(endTime) <= 0;
            } else {
                return false;
            }
        }
    }
}
