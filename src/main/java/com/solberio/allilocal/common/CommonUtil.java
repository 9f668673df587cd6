/*
 * Gathers static helpers for an Android app. They classify file names by extension, turn byte
 * counts into KB/MB/GB text, and slice and reformat fixed-position date strings such as YYYYMMDD
 * or YYYYMMDDHHMMSS. They also build such strings from the device clock in the default time zone,
 * match Korean text by initial consonant, and convert between numbers, hex text and bytes. The
 * date helpers read fields by character position, so they rely on zero-padded digits. Some helpers
 * call others: getFormatDate uses getWeekName, getFormatDateHHMM uses getYYYYMMDD and
 * getFormatDate22, getUnitMeasure uses NullToZero, and Comma uses REPLACE. Every method reads only
 * constant tables and the clock, so no call order is needed.
 */
package com.solberio.allilocal.common;

import android.annotation.SuppressLint;
import android.graphics.Typeface;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * 현재 앱에서 내부적으로 많이 사용되는 함수들 모음입니다.
 *
 */
@SuppressLint("ParserError")
public class CommonUtil {

    /**
     * Each list is slash-separated. The checks wrap both the list and the candidate in slashes, so
     * only a whole entry matches. Only the lower- and upper-case spellings listed here count, so
     * "Jpg" is not an image.
     */
    private static final String image_extension = "jpg/JPG/png/PNG/bmp/BMP/gif/GIF/tif/TIF/jpeg/JPEG";
    private static final String video_extension = "avi/AVI/wmv/WMV/vob/VOB/flv/FLV/skm/SKM/mov/MOV/mkv/MKV/mp4/MP4/asf/ASF/mpg/MPG/mpeg/MPEG/3gp/3GP";
    private static final String audio_extension = "3GA/AMR/MP3/WAV/3ga/amr/mp3/wav";
    public static final String EMPTY_STRING = "";

    /***
     * 이미지 확장명 체크
     *
     * @param name
     * @return
     */
    public static boolean chkImageExtension(String name) {
        boolean chk = false;
        String extension = getExtenstion(name);
        // "photo.jpeg" gives "jpeg", and "/jpeg/" occurs in the padded list, so the result is
        // true. A name with no dot gives "", and "//" never occurs in the list, so the result is
        // false. A null name throws inside getExtenstion.
        if (("/" + image_extension + "/").indexOf("/" + extension + "/") > -1) {
            chk = true;
        }
        return chk;
    }

    /***
     * 비디오 확장명 체크
     *
     * @param name
     * @return
     */
    public static boolean chkVideoExtension(String name) {
        boolean chk = false;
        String extension = getExtenstion(name);
        // This is the same whole-entry test against the video list: "clip.mp4" matches, while
        // "clip.mp" does not, because "/mp/" is not an entry.
        if (("/" + video_extension + "/").indexOf("/" + extension + "/") > -1) {
            chk = true;
        }
        return chk;
    }


    /***
     * 오디오 확장명 체크
     *
     * @param name
     * @return
     */
    public static boolean chkAudioExtension(String name) {
        boolean chk = false;
        String extension = getExtenstion(name);
        // The audio list holds only 3ga, amr, mp3 and wav, each in all-lower or all-upper case, so
        // "song.MP3" passes and "song.Mp3" fails.
        if (("/" + audio_extension + "/").indexOf("/" + extension + "/") > -1) {
            chk = true;
        }
        return chk;
    }

    /***
     * 확장명을 구한다.
     *
     * @param name
     * @return
     */
    public static String getExtenstion(String name) {
        String extension = EMPTY_STRING;
        // Takes the text after the last dot: "a.tar.gz" gives "gz", and "notes." gives "". A name
        // with no dot keeps the EMPTY_STRING start value. name must not be null.
        if (name.lastIndexOf(".") > -1) {
            extension = name.substring(name.lastIndexOf(".") + 1);
        }
        return extension;
    }

    /***
     * 파일 확장명을 application MIME 하위 타입으로 변환한다.
     *
     * @param name
     * @return
     */
    public static String getApplicationExtenstion(String name) {
        String extension = "";
        // Unlike getExtenstion, a name with no dot is taken whole as the extension, and the result
        // is lower-cased in both branches.
        if (name.lastIndexOf(".") > -1) {
            extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
        } else {
            extension = name.toLowerCase();
        }
        // These are substring tests, checked in this order, and the first hit wins. "xlsx"
        // contains "xls" and maps to "vnd.ms-excel", "docx" maps to "msword" and "pptx" to
        // "vnd.ms-powerpoint". Anything else, such as "zip", comes back as the lower-cased
        // extension itself.
        if (extension.indexOf("xls") > -1) {
            extension = "vnd.ms-excel";
        } else if (extension.indexOf("doc") > -1) {
            extension = "msword";
        } else if (extension.indexOf("ppt") > -1) {
            extension = "vnd.ms-powerpoint";
        } else if (extension.indexOf("hwp") > -1) {
            extension = "hwp";
        } else if (extension.indexOf("pdf") > -1) {
            extension = "pdf";
        }
        return extension;
    }

    /***
     * 파일 사이즈 단위 변경
     *
     * @param value
     * @return
     */
    public static String getUnitMeasure(String value) {
        String return_value = "";
        double temp = 0;
        // value is a byte count as text. Null, "null", empty, non-numeric or beyond-int input all
        // become 0 through NullToZero, which gives "0KB".
        int size = NullToZero(value);

        temp = ((double) size) / 1024;

        // temp is in KB here, so this branch needs more than 1024*1024 KB. For "2147483647", temp
        // is about 2097152 KB. Times 10 and divided by 1048576 that is about 20, which rounds to
        // 20 and divides back to "2.0GB", keeping one decimal.
        if (temp > (1024 * 1024)) {
            temp = (Math.round((temp * 10) / (1024 * 1024))) / 10.0;
            return_value = Double.toString(temp) + "GB";
        } else if (temp > 1024) {
            temp = Math.round((temp / 1024));
            return_value = Long.toString((long) temp) + "MB";
        } else {
            temp = Math.round(temp);
            return_value = Long.toString((long) temp) + "KB";
        }
        return return_value;
    }

    /***
     * format: YYYYMMDDHHMMSS -> HHMMSS
     *
     * @param dateString
     * @return
     */
    public static String getFormatDateHHMMSS(String dateString) {
        String dateFormat422222 = null;

        // The date slicers share a pattern: null or "" gives "", and a string shorter than the
        // full layout comes back unchanged. Otherwise fixed positions are cut. Here characters 8
        // to 13 hold hhmmss, so "YYYYMMDD093045" yields "093045".
        if (null == dateString || dateString.equals("")) {
            dateFormat422222 = "";
        } else {
            try {

                if (dateString.length() < 14) {
                    dateFormat422222 = dateString;
                } else {
                    // Any characters after index 13 are dropped.
                    dateFormat422222 = dateString.substring(8, 14);
                }
            } catch (Exception e) {
            }
        }
        return dateFormat422222;
    }

    /***
     * format: YYYYMMDD -> YYYY(gubun)MM
     *
     * @param dateString
     * @param gubun
     * @return
     */
    public static String getFormatDate42(String dateString, String gubun) {
        String dateFormat422 = null;

        if (null == dateString || dateString.equals("")) {
            dateFormat422 = "";
        } else {
            try {

                if (dateString.length() < 6) {
                    dateFormat422 = dateString;
                } else {
                    // Any string of at least 6 characters qualifies, including a bare "YYYYMM".
                    // With gubun "." the result is "YYYY.MM", and the day digits are dropped.
                    dateFormat422 = dateString.substring(0, 4) + gubun + dateString.substring(4, 6);
                }
            } catch (Exception e) {
            }
        }
        return dateFormat422;
    }

    /***
     * format: YYYYMMDD -> YYYY(gubun)MM(gubun)DD
     *
     * @param dateString
     * @param gubun
     * @return
     */
    public static String getFormatDate422(String dateString, String gubun) {
        String dateFormat422 = null;

        if (null == dateString || dateString.equals("")) {
            dateFormat422 = "";
        } else {
            try {

                if (dateString.length() < 8) {
                    dateFormat422 = dateString;
                } else {
                    // This branch needs 8 characters. With gubun "-" it gives "YYYY-MM-DD".
                    dateFormat422 = dateString.substring(0, 4) + gubun + dateString.substring(4, 6) + gubun + dateString.substring(6, 8);
                }
            } catch (Exception e) {
            }
        }
        return dateFormat422;
    }

    /***
     * format: YYYYMMDD -> MM월 DD일
     *
     * @param dateString
     * @return
     */
    public static String getFormatDate22(String dateString) {
        String dateFormat422 = null;

        if (null == dateString || dateString.equals("")) {
            dateFormat422 = "";
        } else {
            try {

                if (dateString.length() < 8) {
                    dateFormat422 = dateString;
                } else {
                    // Month and day keep their leading zeros, so month "03" prints as "03월".
                    dateFormat422 = dateString.substring(4, 6) + "월 " + dateString.substring(6, 8) + "일";
                }
            } catch (Exception e) {
            }
        }
        return dateFormat422;
    }

    /***
     * format: YYYYMMDD -> DD일
     *
     * @param dateString
     * @return
     */
    public static String getFormatDate2(String dateString) {
        String dateFormat422 = null;

        if (null == dateString || dateString.equals("")) {
            dateFormat422 = "";
        } else {
            try {

                if (dateString.length() < 8) {
                    dateFormat422 = dateString;
                } else {
                    // Only the day digits at positions 6 and 7 are kept, followed by the day
                    // suffix.
                    dateFormat422 = dateString.substring(6, 8) + "일";
                }
            } catch (Exception e) {
            }
        }
        return dateFormat422;
    }

    /**
     * These are the bounds of the precomposed Hangul syllable block that isHangul tests against.
     */
    private static final char HANGUL_BEGIN_UNICODE = 44032; // 가
    private static final char HANGUL_LAST_UNICODE = 55203; // 힣

    /**
     * The table has nineteen entries, one for each run of 588 consecutive syllables, so
     * getInitialSound can index it directly.
     */
    private static final char[] INITIAL_SOUND = {0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141, 0x3142,
            0x3143, 0x3145, 0x3146, 0x3147, 0x3148, 0x3149, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e};

    /**
     * Syllables that share a lead consonant are grouped 588 at a time in the block, so integer
     * division by this value gives the table index.
     */
    private static final char HANGUL_BASE_UNIT = 588; //각자음 - 가 까 나 다 따...

    /**
     * A linear scan of the 19-entry table. It is true only when the search character is itself a
     * bare consonant from the table, which is what switches matchString to consonant matching.
     */
    private static boolean isInitialSound(char searchar) {
        final char[] initialSound = INITIAL_SOUND;
        for (char aChar : initialSound) {
            if (aChar == searchar) {
                return true;
            }
        }
        return false;
    }

    /**
     * Valid only for characters where isHangul is true. For example, 44032 + 588 = 44620 gives
     * index 1, the second entry. A character below the block would give a negative index and
     * throw.
     */
    private static char getInitialSound(char c) {
        int hanBegin = (c - HANGUL_BEGIN_UNICODE);
        int index = hanBegin / HANGUL_BASE_UNIT;
        return INITIAL_SOUND[index];
    }

    private static boolean isHangul(char c) {
        return HANGUL_BEGIN_UNICODE <= c && c <= HANGUL_LAST_UNICODE;
    }

    /**
     * Substring search in which a bare consonant in search matches any syllable in value that
     * starts with it, while every other character must match exactly. Each start position i is
     * tried, and t walks along search until a mismatch; reaching t == slen means a hit. An empty
     * search matches at position 0, a search longer than value returns false, and null in either
     * argument throws.
     */
    public static boolean matchString(String value, String search) {
        int t = 0;
        int seof = value.length() - search.length();
        int slen = search.length();
        // seof is the last start index at which search still fits inside value.
        if (seof < 0) return false;
        for (int i = 0; i <= seof; i++) {
            t = 0;
            while (t < slen) {
                // The consonant rule applies only when the search character is a table consonant
                // and the value character is a syllable. A bare consonant compared with a bare
                // consonant falls through to the exact comparison below.
                if (isInitialSound(search.charAt(t)) && isHangul(value.charAt(i + t))) {
                    if (getInitialSound(value.charAt(i + t)) == search.charAt(t))
                        t++;
                    else
                        break;
                } else {
                    if (value.charAt(i + t) == search.charAt(t))
                        t++;
                    else
                        break;
                }
            }
            if (t == slen)
                return true;
        }
        return false;
    }

    /***
     * format: YYYYMMDDHH -> HH
     *
     * @return
     */
    public static String get12HH() {
        String strTValue = "";
        Calendar cal = Calendar.getInstance();
        // Calendar.HOUR is the 12-hour field, running 0 to 11, so noon and midnight both give "00"
        // and 3 PM gives "03". Values under 10 get a leading zero.
        if (cal.get(Calendar.HOUR) >= 10) {
            strTValue = Integer.toString(cal.get(Calendar.HOUR));
        } else {
            strTValue = "0" + cal.get(Calendar.HOUR);
        }

        return strTValue;
    }


    /***
     * format: YYYYMMDDHHMM -> MM
     *
     * @return
     */
    public static String get60MM() {
        String strTValue = "";
        Calendar cal = Calendar.getInstance();
        // The minute runs 0 to 59 and is padded to two digits.
        if (cal.get(Calendar.MINUTE) >= 10) {
            strTValue = Integer.toString(cal.get(Calendar.MINUTE));
        } else {
            strTValue = "0" + cal.get(Calendar.MINUTE);
        }

        return strTValue;
    }


    /***
     * format: YYYYMMDDHH -> HH (24시간)
     *
     * @return
     */
    public static String getHH() {
        String strTValue = "";
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY runs 0 to 23, so 3 PM gives "15".
        if (cal.get(Calendar.HOUR_OF_DAY) >= 10) {
            strTValue = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
        } else {
            strTValue = "0" + cal.get(Calendar.HOUR_OF_DAY);
        }

        return strTValue;
    }

    /***
     * 오늘 날짜를 구한다. YYYYMMDD
     *
     * @return
     */
    public static String getYYYYMMDD() {
        String strTValue = "";
        Calendar cal = Calendar.getInstance();
        strTValue = Integer.toString(cal.get(Calendar.YEAR));
        // MONTH is zero-based, hence the +1. Each part is zero-padded, so the result has eight
        // digits while the year has four.
        strTValue += (cal.get(Calendar.MONTH) + 1) >= 10 ? Integer.toString(cal.get(Calendar.MONTH) + 1) : "0" + (cal.get(Calendar.MONTH) + 1);
        strTValue += (cal.get(Calendar.DAY_OF_MONTH)) >= 10 ? Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) : "0" + cal.get(Calendar.DAY_OF_MONTH);
        return strTValue;
    }

    /***
     * YYYYMMDD에 따른 해당 년에 주차를 구한다.
     *
     * @param YYYYMMDD
     * @return
     */
    public static int chkYearWeek(String YYYYMMDD) {
        int week = 0;
        // Shorter input gives 0, and longer input uses only its first 8 characters. Non-digit
        // characters make parseInt throw, and nothing here catches it. The month is reduced by one
        // because GregorianCalendar months start at 0.
        if (YYYYMMDD.length() >= 8) {
            int yyyy = Integer.parseInt(YYYYMMDD.substring(0, 4));
            int mm = Integer.parseInt(YYYYMMDD.substring(4, 6)) - 1;
            int dd = Integer.parseInt(YYYYMMDD.substring(6, 8));
            Calendar cal = new GregorianCalendar(yyyy, mm, dd);
            // WEEK_OF_YEAR follows the default locale's first day of the week and its minimal days
            // in the first week, so the same date can give different numbers on different devices.
            // Days at the end of December can report week 1.
            week = cal.get(Calendar.WEEK_OF_YEAR);
        }
        return week;
    }

    /***
     * YYYYMMDD에 따른 요일을 구한다.
     *
     * @param YYYYMMDD
     * @return 요일명(일요일 월요일 화요일...)
     */
    public static String getWeekName(String YYYYMMDD) {
        String weekName = "";

        // Input shorter than 8 characters gives "".
        if (YYYYMMDD.length() < 8) {
            weekName = "";
        } else {
            int yyyy = Integer.parseInt(YYYYMMDD.substring(0, 4));
            int mm = Integer.parseInt(YYYYMMDD.substring(4, 6)) - 1;
            int dd = Integer.parseInt(YYYYMMDD.substring(6, 8));
            Calendar cal = new GregorianCalendar(yyyy, mm, dd);

            int day = cal.get(Calendar.DAY_OF_WEEK);

            String weeks[] = {"일요일", "월요일", "화요일", "수요일", "목요일", "금요일", "토요일"};
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so day - 1 indexes this
            // Sunday-first array.
            weekName = weeks[day - 1];
        }
        return weekName;
    }

    /***
     * YYYYMMDD에 따른 요일 해당 요일을 구한다.
     *
     * @param YYYYMMDD
     * @return int week(일 월 화 수 목 금 토)
     */
    public static int getWeek(String YYYYMMDD) {
        // Null or "" falls back to today's date from getYYYYMMDD, so an empty argument means
        // today.
        if (YYYYMMDD == null || YYYYMMDD.equals("")) {
            YYYYMMDD = getYYYYMMDD();
        }
        int week = 0;

        if (YYYYMMDD.length() >= 8) {
            int yyyy = Integer.parseInt(YYYYMMDD.substring(0, 4));
            int mm = Integer.parseInt(YYYYMMDD.substring(4, 6)) - 1;
            int dd = Integer.parseInt(YYYYMMDD.substring(6, 8));
            Calendar cal = new GregorianCalendar(yyyy, mm, dd);

            // Returns 1 for Sunday through 7 for Saturday. A non-empty string shorter than 8
            // characters gives 0.
            week = cal.get(Calendar.DAY_OF_WEEK);
        }
        return week;
    }

    /***
     * YYYYMMDD가 현재와 같은 해이고 월 기준 주차(WEEK_OF_MONTH)가 같은지 확인
     *
     * @param YYYYMMDD
     * @return
     */
    public static boolean chkWeek(String YYYYMMDD) {
        boolean result = false;
        if (YYYYMMDD.length() >= 8) {
            int yyyy = Integer.parseInt(YYYYMMDD.substring(0, 4));
            int mm = Integer.parseInt(YYYYMMDD.substring(4, 6)) - 1;
            int dd = Integer.parseInt(YYYYMMDD.substring(6, 8));
            Calendar cal = new GregorianCalendar(yyyy, mm, dd);
            Calendar current = Calendar.getInstance();
            // Only the year and WEEK_OF_MONTH are compared; the month is not among the conditions.
            // So a date in another month of the same year, with the same week-of-month number as
            // today, also returns true.
            if (cal.get(Calendar.YEAR) == current.get(Calendar.YEAR) && cal.get(Calendar.WEEK_OF_MONTH) == current.get(Calendar.WEEK_OF_MONTH)) {
                result = true;
            }
        }
        return result;
    }

    /***
     * YYYYMMDDHHMMSS끼리 비교(시작 - 마지막)
     *
     * @param start_date, end_date
     * @return
     */
    public static long getSub(String start_date, String end_date) {
        // The result is start minus end in milliseconds, positive when start is later. Both
        // calendars are built with zero milliseconds, so real results are multiples of 1000. That
        // means -1 only marks an input shorter than 14 characters. For example, a start one minute
        // after end gives 60000.
        long diff = -1;

        if (start_date.length() < 14) {
            diff = -1;
        } else {
            int yyyy = Integer.parseInt(start_date.substring(0, 4));
            int mm = Integer.parseInt(start_date.substring(4, 6)) - 1;
            int dd = Integer.parseInt(start_date.substring(6, 8));
            int hh = Integer.parseInt(start_date.substring(8, 10));
            int mi = Integer.parseInt(start_date.substring(10, 12));
            int ss = Integer.parseInt(start_date.substring(12, 14));
            // Both times are read as local times in the default time zone.
            Calendar start = new GregorianCalendar(yyyy, mm, dd, hh, mi, ss);
            if (end_date.length() < 14) {
                diff = -1;
            } else {
                yyyy = Integer.parseInt(end_date.substring(0, 4));
                mm = Integer.parseInt(end_date.substring(4, 6)) - 1;
                dd = Integer.parseInt(end_date.substring(6, 8));
                hh = Integer.parseInt(end_date.substring(8, 10));
                mi = Integer.parseInt(end_date.substring(10, 12));
                ss = Integer.parseInt(end_date.substring(12, 14));
                Calendar end = new GregorianCalendar(yyyy, mm, dd, hh, mi, ss);
                diff = start.getTimeInMillis() - end.getTimeInMillis();
            }
        }
        return diff;
    }

    /***
     * 현재 시간 보다 math 만큼 전분을 구한다. YYYYMMDDHHMMSS
     *
     * @param math
     * @return
     */
    public static String getMathMinute(int math) {
        String yyyymmddhhmmss = "";
        Calendar cal = Calendar.getInstance();
        // Subtracts math minutes, so a negative math moves forward in time. Calendar.add carries
        // into the hour, day, month and year before the 14-digit string is built.
        cal.add(Calendar.MINUTE, -math);
        String strTValue = Integer.toString(cal.get(Calendar.YEAR));
        strTValue += (cal.get(Calendar.MONTH) + 1) >= 10 ? Integer.toString(cal.get(Calendar.MONTH) + 1) : "0" + (cal.get(Calendar.MONTH) + 1);
        strTValue += (cal.get(Calendar.DAY_OF_MONTH)) >= 10 ? Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) : "0" + cal.get(Calendar.DAY_OF_MONTH);
        strTValue += (cal.get(Calendar.HOUR_OF_DAY)) >= 10 ? Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) : "0" + cal.get(Calendar.HOUR_OF_DAY);
        strTValue += (cal.get(Calendar.MINUTE)) >= 10 ? Integer.toString(cal.get(Calendar.MINUTE)) : "0" + cal.get(Calendar.MINUTE);
        strTValue += (cal.get(Calendar.SECOND)) >= 10 ? Integer.toString(cal.get(Calendar.SECOND)) : "0" + cal.get(Calendar.SECOND);
        yyyymmddhhmmss = strTValue;

        return yyyymmddhhmmss;
    }

    /***
     * YYYYMMDD를 -math만큼 전분을 구한다. ex)getMathDay(YYYYMMDD, -1) YYYYMMDD
     *
     * @param YYYYMMDD
     * @param math
     * @return
     */
    public static String getMathDay(String YYYYMMDD, int math) {
        String yyyymmdd = "";

        // Input shorter than 8 characters yields today's date, and math is ignored.
        if (YYYYMMDD.length() < 8) {
            yyyymmdd = getYYYYMMDD();
        } else {
            int yyyy = Integer.parseInt(YYYYMMDD.substring(0, 4));
            int mm = Integer.parseInt(YYYYMMDD.substring(4, 6)) - 1;
            int dd = Integer.parseInt(YYYYMMDD.substring(6, 8));
            Calendar cal = new GregorianCalendar(yyyy, mm, dd);
            // Adds math days, carrying across months and years. For example, -1 from the first of
            // a month gives the previous month's last day, and leap years are included.
            cal.add(Calendar.DATE, math);
            String strTValue = Integer.toString(cal.get(Calendar.YEAR));
            strTValue += (cal.get(Calendar.MONTH) + 1) >= 10 ? Integer.toString(cal.get(Calendar.MONTH) + 1) : "0" + (cal.get(Calendar.MONTH) + 1);
            strTValue += (cal.get(Calendar.DAY_OF_MONTH)) >= 10 ? Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) : "0" + cal.get(Calendar.DAY_OF_MONTH);
            yyyymmdd = strTValue;
        }

        return yyyymmdd;
    }

    /***
     * YYYYMMDD를 -math만큼 전분을 구한다. ex)getMathWeek(YYYYMMDD, -1) YYYYMMDD
     *
     * @param YYYYMMDD
     * @param math
     * @return
     */
    public static String getMathWeek(String YYYYMMDD, int math) {
        String yyyymmdd = "";

        if (YYYYMMDD.length() < 8) {
            yyyymmdd = getYYYYMMDD();
        } else {
            int yyyy = Integer.parseInt(YYYYMMDD.substring(0, 4));
            int mm = Integer.parseInt(YYYYMMDD.substring(4, 6)) - 1;
            int dd = Integer.parseInt(YYYYMMDD.substring(6, 8));
            Calendar cal = new GregorianCalendar(yyyy, mm, dd);
            // Moves by whole weeks of seven days, so the weekday stays the same; -1 goes back
            // seven days.
            cal.add(Calendar.WEEK_OF_YEAR, math);
            String strTValue = Integer.toString(cal.get(Calendar.YEAR));
            strTValue += (cal.get(Calendar.MONTH) + 1) >= 10 ? Integer.toString(cal.get(Calendar.MONTH) + 1) : "0" + (cal.get(Calendar.MONTH) + 1);
            strTValue += (cal.get(Calendar.DAY_OF_MONTH)) >= 10 ? Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) : "0" + cal.get(Calendar.DAY_OF_MONTH);
            yyyymmdd = strTValue;
        }

        return yyyymmdd;
    }

    /***
     * 오늘 날짜를 구한다. YYYYMMDDHHMMSS
     *
     * @return
     */
    public static String getYYYYMMDDHHMMSS() {
        String strTValue = "";
        Calendar cal = Calendar.getInstance();
        strTValue = Integer.toString(cal.get(Calendar.YEAR));
        // Builds the same zero-padded layout as getYYYYMMDD, then appends 24-hour hour, minute and
        // second, for 14 digits in all.
        strTValue += (cal.get(Calendar.MONTH) + 1) >= 10 ? Integer.toString(cal.get(Calendar.MONTH) + 1) : "0" + (cal.get(Calendar.MONTH) + 1);
        strTValue += (cal.get(Calendar.DAY_OF_MONTH)) >= 10 ? Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) : "0" + cal.get(Calendar.DAY_OF_MONTH);
        strTValue += (cal.get(Calendar.HOUR_OF_DAY)) >= 10 ? Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) : "0" + cal.get(Calendar.HOUR_OF_DAY);
        strTValue += (cal.get(Calendar.MINUTE)) >= 10 ? Integer.toString(cal.get(Calendar.MINUTE)) : "0" + cal.get(Calendar.MINUTE);
        strTValue += (cal.get(Calendar.SECOND)) >= 10 ? Integer.toString(cal.get(Calendar.SECOND)) : "0" + cal.get(Calendar.SECOND);
        return strTValue;
    }

    /***
     * 방문 기록 검사 시 주기용
     *
     * @return
     */
    public static String getLatelyYYYYMMDDHHMMSS() {
        String strTValue = "";
        Calendar cal = Calendar.getInstance();
        // Five minutes back; the calendar carries the hour, day, month and year.
        cal.add(Calendar.MINUTE, -5);
        strTValue = Integer.toString(cal.get(Calendar.YEAR));
        strTValue += (cal.get(Calendar.MONTH) + 1) >= 10 ? Integer.toString(cal.get(Calendar.MONTH) + 1) : "0" + (cal.get(Calendar.MONTH) + 1);
        strTValue += (cal.get(Calendar.DAY_OF_MONTH)) >= 10 ? Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) : "0" + cal.get(Calendar.DAY_OF_MONTH);
        strTValue += (cal.get(Calendar.HOUR_OF_DAY)) >= 10 ? Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) : "0" + cal.get(Calendar.HOUR_OF_DAY);
        strTValue += (cal.get(Calendar.MINUTE)) >= 10 ? Integer.toString(cal.get(Calendar.MINUTE)) : "0" + cal.get(Calendar.MINUTE);
        strTValue += (cal.get(Calendar.SECOND)) >= 10 ? Integer.toString(cal.get(Calendar.SECOND)) : "0" + cal.get(Calendar.SECOND);
        return strTValue;
    }

    /***
     * 오늘 날짜를 구한다. YYYYMMDDHHMMSSMS
     *
     * @return
     */
    public static String getYYYYMMDDHHMMSSMS() {
        String strTValue = "";
        Calendar cal = Calendar.getInstance();
        strTValue = Integer.toString(cal.get(Calendar.YEAR));
        strTValue += (cal.get(Calendar.MONTH) + 1) >= 10 ? Integer.toString(cal.get(Calendar.MONTH) + 1) : "0" + (cal.get(Calendar.MONTH) + 1);
        strTValue += (cal.get(Calendar.DAY_OF_MONTH)) >= 10 ? Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) : "0" + cal.get(Calendar.DAY_OF_MONTH);
        strTValue += (cal.get(Calendar.HOUR_OF_DAY)) >= 10 ? Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) : "0" + cal.get(Calendar.HOUR_OF_DAY);
        strTValue += (cal.get(Calendar.MINUTE)) >= 10 ? Integer.toString(cal.get(Calendar.MINUTE)) : "0" + cal.get(Calendar.MINUTE);
        strTValue += (cal.get(Calendar.SECOND)) >= 10 ? Integer.toString(cal.get(Calendar.SECOND)) : "0" + cal.get(Calendar.SECOND);
        // Milliseconds are appended after a dot without padding, so 7 ms gives ".7" and 250 ms
        // gives ".250", and the length varies.
        strTValue += "." + cal.get(Calendar.MILLISECOND);
        return strTValue;
    }

    /***
     * 오늘 날짜를 구한다. DDHHMMSS
     *
     * @return
     */
    public static String getDDHHMMSS() {
        String strTValue = "";
        Calendar cal = Calendar.getInstance();
        // Day of month, hour, minute and second, each two digits: 8 characters with no month or
        // year.
        strTValue = (cal.get(Calendar.DAY_OF_MONTH)) >= 10 ? Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) : "0" + cal.get(Calendar.DAY_OF_MONTH);
        strTValue += (cal.get(Calendar.HOUR_OF_DAY)) >= 10 ? Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) : "0" + cal.get(Calendar.HOUR_OF_DAY);
        strTValue += (cal.get(Calendar.MINUTE)) >= 10 ? Integer.toString(cal.get(Calendar.MINUTE)) : "0" + cal.get(Calendar.MINUTE);
        strTValue += (cal.get(Calendar.SECOND)) >= 10 ? Integer.toString(cal.get(Calendar.SECOND)) : "0" + cal.get(Calendar.SECOND);
        return strTValue;
    }

    /***
     * format: YYYYMMDDHHMMSS -> YYYY(gubun)MM(gubun)DD HH:MM:SS
     *
     * @param dateString
     * @param gubun
     * @return
     */
    public static String getFormatDate422222(String dateString, String gubun) {
        String dateFormat422222 = null;

        if (null == dateString || dateString.equals("")) {
            dateFormat422222 = "";
        } else {
            try {

                // This branch needs 14 characters. With gubun "-" it gives "YYYY-MM-DD hh:mm:ss".
                if (dateString.length() < 14) {
                    dateFormat422222 = dateString;
                } else {
                    dateFormat422222 = dateString.substring(0, 4) + gubun + dateString.substring(4, 6) + gubun + dateString.substring(6, 8) + " " + dateString.substring(8, 10) + ":" + dateString.substring(10, 12) + ":" + dateString.substring(12, 14);
                }
            } catch (Exception e) {
            }
        }
        return dateFormat422222;
    }

    /***
     * format: YYYYMMDDHHMM -> YYYY/MM/DD HH:MM
     *
     * @param dateString
     * @return
     */
    public static String getFormatDate42222(String dateString) {
        String dateFormat4222 = EMPTY_STRING;
        try {
            // There is no null check here: null throws inside the try, and the catch leaves
            // EMPTY_STRING. Strings of 12 or more characters give "YYYY/MM/DD  hh:mm" with two
            // spaces, and anything after index 11 is dropped.
            if (dateString.length() < 12) {
                dateFormat4222 = dateString;
            } else {
                dateFormat4222 = dateString.substring(0, 4) + "/" + dateString.substring(4, 6) + "/" + dateString.substring(6, 8) + "  " + dateString.substring(8, 10) + ":" + dateString.substring(10, 12);
            }
        } catch (Exception e) {
        }
        return dateFormat4222;
    }

    /***
     * format: YYYYMMDD -> DD
     *
     * @param dateString
     * @return
     */
    public static String getFormat2222(String dateString) {
        String dateFormat4222 = EMPTY_STRING;
        try {
            // Returns everything from index 6 on. For "YYYYMMDD" that is the two day digits, a
            // 14-character string also keeps its time digits, and exactly 6 characters give "".
            // Null is caught and gives "".
            if (dateString.length() < 6) {
                dateFormat4222 = dateString;
            } else {
                dateFormat4222 = dateString.substring(6);
            }
        } catch (Exception e) {
        }
        return dateFormat4222;
    }


    /***
     * format: YYYYMMDDHHMM -> AM/PM HH:MM (12시간)
     *
     * @param dateString
     * @return
     */
    public static String getFormatHHMM(String dateString) {
        String dateFormat4222 = EMPTY_STRING;
        try {
            // Null comes back as null, and a string under 12 characters comes back unchanged.
            if (dateString == null || dateString.length() < 12) {
                dateFormat4222 = dateString;
            } else {
                String APM = "";
                int hh = Integer.parseInt(dateString.substring(8, 10));
                // Hours 12 to 23 are PM, and 13 to 23 lose 12: "15" gives "PM 03", "12" gives "PM
                // 12" and "00" gives "AM 00". Hours below 10 are padded. A non-numeric hour throws
                // in parseInt, and the catch returns "".
                if (hh > 11) {
                    APM = "PM";
                } else {
                    APM = "AM";
                }
                if (hh > 12) {
                    hh = hh - 12;
                }
                if (hh < 10) {
                    dateFormat4222 = APM + " 0" + hh + ":" + dateString.substring(10, 12);
                } else {
                    dateFormat4222 = APM + " " + hh + ":" + dateString.substring(10, 12);
                }
            }
        } catch (Exception e) {
        }
        return dateFormat4222;
    }

    /***
     * format: YYYYMMDDHHMM -> 오늘이면 오전/오후 HH:MM, 아니면 MM월 DD일
     *
     * @param dateString
     * @return
     */
    public static String getFormatDateHHMM(String dateString) {
        String dateFormat4222 = EMPTY_STRING;
        try {
            if (dateString == null || dateString.length() < 12) {
                dateFormat4222 = dateString;
            } else {

                // A time is shown only when the first 8 characters equal today's date from
                // getYYYYMMDD. Other dates go to getFormatDate22 and show month and day instead.
                if (CommonUtil.getYYYYMMDD().equals(dateString.substring(0, 8))) {
                    String temp = dateString.substring(8, 10);
                    // Afternoon hours above 12 lose 12 and are not zero-padded, so "15" becomes
                    // "3". "12" and the morning hours keep the two digits as given, such as "09".
                    if (Integer.parseInt(temp) > 11) {
                        dateFormat4222 = "오후 ";
                        if (Integer.parseInt(temp) > 12) {
                            dateFormat4222 += Integer.toString(Integer.parseInt(temp) - 12);
                        } else {
                            dateFormat4222 += temp;
                        }
                    } else {
                        dateFormat4222 = "오전 " + temp;
                    }

                    dateFormat4222 += ":" + dateString.substring(10, 12);
                } else {
                    dateFormat4222 = getFormatDate22(dateString);
                }
            }

        } catch (Exception e) {
        }
        return dateFormat4222;
    }

    /***
     * format: HHMM -> HH:MM
     *
     * @param dateString
     * @return
     */
    public static String getFormatDateTime(String dateString) {
        String dateFormat22 = "";
        try {
            // The first four characters get a colon between them, and any further characters are
            // ignored.
            if (dateString == null || dateString.length() < 4) {
                dateFormat22 = dateString;
            } else {
                dateFormat22 = dateString.substring(0, 2) + ":" + dateString.substring(2, 4);
            }

        } catch (Exception e) {
        }
        return dateFormat22;
    }

    /**
     * Index 0 is January, matching the zero-based Calendar.MONTH.
     */
    private final static String MONTH_TEXT[] = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

    /***
     * 월 알파벳 세팅
     *
     * @param index => monthText
     * @return
     */
    public static String getMonthText(int index) {
        String monthText = "";
        try {
            // An out-of-range index throws ArrayIndexOutOfBoundsException, which is caught, so the
            // result is "".
            monthText = MONTH_TEXT[index];
        } catch (Exception e) {
        }
        return monthText;
    }

    /***
     * format: YYYYMMDD -> MM-DD
     *
     * @param dateString
     * @return
     */
    public static String getFormatDateDAY(String dateString) {
        String dateFormat4222 = "";
        try {
            if (dateString == null || dateString.length() < 8) {
                dateFormat4222 = dateString;
            } else {
                // Keeps only month and day, joined by "-", and drops the year.
                dateFormat4222 = dateString.substring(4, 6) + "-" + dateString.substring(6, 8);
            }

        } catch (Exception e) {
        }
        return dateFormat4222;
    }

    /***
     * format: YYYYMMDDHHMM -> 오전/오후 HH:MM
     *
     * @param dateString
     * @return
     */
    public static String getFormatDate12HHMM(String dateString) {
        String dateFormat22 = "";
        try {
            if (dateString == null || dateString.length() < 12) {
                dateFormat22 = dateString;
            } else {
                String temp = dateString.substring(8, 10);
                // Same hour rule as getFormatDateHHMM, but applied to any date without the today
                // check. "15" gives the afternoon prefix plus "3", and "09" keeps its leading
                // zero.
                if (Integer.parseInt(temp) > 11) {
                    dateFormat22 = "오후 ";
                    if (Integer.parseInt(temp) > 12) {
                        dateFormat22 += Integer.toString(Integer.parseInt(temp) - 12);
                    } else {
                        dateFormat22 += temp;
                    }
                } else {
                    dateFormat22 = "오전 " + temp;
                }

                dateFormat22 += ":" + dateString.substring(10, 12);
            }

        } catch (Exception e) {
        }
        return dateFormat22;
    }

    /***
     * format: YYYYMMDD -> YYYY년 MM월 DD일 요일명
     *
     * @param dateString
     * @return
     */
    public static String getFormatDate(String dateString) {
        String dateFormat4222 = EMPTY_STRING;
        try {
            if (dateString == null || dateString.length() < 8) {
                dateFormat4222 = dateString;
            } else {
                // getWeekName parses the date again. A non-digit date throws NumberFormatException
                // there, and the catch returns "".
                dateFormat4222 = dateString.substring(0, 4) + "년 " + dateString.substring(4, 6) + "월 " + dateString.substring(6, 8) + "일 " + getWeekName(dateString);
            }

        } catch (Exception e) {
        }
        return dateFormat4222;
    }

    /***
     * format: YYYYMMDD -> YYYY년 MM월
     *
     * @param dateString
     * @return
     */
    public static String getFormatDateYYYYMM(String dateString) {
        String dateFormat4222 = EMPTY_STRING;
        try {
            if (dateString == null || dateString.length() < 6) {
                dateFormat4222 = dateString;
            } else {
                // NullToZero drops the month's leading zero, so "03" becomes "3", and a
                // non-numeric month becomes "0". The result ends with a space after the month
                // suffix.
                dateFormat4222 = dateString.substring(0, 4) + "년 " + CommonUtil.NullToZero(dateString.substring(4, 6)) + "월 ";
            }

        } catch (Exception e) {
        }
        return dateFormat4222;
    }

    /***
     * DateString이 오늘 인지 체크를 한다.
     *
     * @param dateString
     * @return
     */
    public static boolean chkToDay(String dateString) {
        boolean result = false;
        boolean chk = false;
        try {
            if (dateString == null || dateString.length() < 8) {
                result = false;
            } else {
                String YYYY = dateString.substring(0, 4);
                String MM = dateString.substring(4, 6);
                String DD = dateString.substring(6, 8);

                Calendar cal = Calendar.getInstance();
                // Builds today's year, month and day as zero-padded strings and compares them as
                // text. Only the first 8 characters of the input matter, and any text that differs
                // simply gives false.
                String yyyy = Integer.toString(cal.get(cal.YEAR));
                String mm = "";
                String dd = "";
                if ((cal.get(cal.MONTH) + 1) >= 10) {
                    mm = Integer.toString(cal.get(cal.MONTH) + 1);
                } else {
                    mm = "0" + (cal.get(cal.MONTH) + 1);
                }
                if ((cal.get(cal.DAY_OF_MONTH)) >= 10) {
                    dd = Integer.toString(cal.get(cal.DAY_OF_MONTH));
                } else {
                    dd = "0" + cal.get(cal.DAY_OF_MONTH);
                }

                if (YYYY.equals(yyyy) && MM.equals(mm) && DD.equals(dd)) {
                    chk = true;
                }
            }
        } catch (Exception e) {
        }
        result = chk;
        return result;
    }

    /***
     * 스트링 값이 null이면 ""을 반환한다.
     *
     * @param str
     * @return str string
     */
    public static String TrimNull(String str) {
        String returnStr = "";
        if (str == null) {
            returnStr = "";
        } else {
            // The literal "null" is tested before trimming, so "  null  " comes back as "null". A
            // string of only spaces trims to "".
            if (str.equals("null") || str.equals("")) {
                returnStr = "";
            } else {
                returnStr = str.trim();
            }
        }
        return returnStr.toString();
    }

    /***
     * Compares two versions such as "1.9" and "1.10" part by part, numbers as numbers, so 1.9 comes
     * before 1.10. A missing part counts as 0, and a part that is not a number compares as text.
     *
     * @return below 0 when a is older than b, 0 when the same, above 0 when newer
     */
    public static int compareVersion(String a, String b) {
        // Each side is trimmed, then split on literal dots. For "1.2" against "1.2.0", the third
        // part of a is taken as "0", which equals "0", so the result is 0. For "2.0" against
        // "10.0", 2 < 10 gives a negative result.
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < x.length || i < y.length; i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            // Parts are compared numerically only when both are all digits. "2" against "2a" is
            // compared as text ignoring case, where "2" sorts first.
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareToIgnoreCase(q);
            if (c != 0)
                return c;
        }
        return 0;
    }

    private static Typeface typeface = null;

    /***
     * 현재 년을 get함
     *
     * @return
     */
    public static String getYear() {
        String strTValue = "";
        Calendar cal = Calendar.getInstance();
        strTValue = Integer.toString(cal.get(Calendar.YEAR));
        return strTValue;
    }

    /***
     * 현재 월을 get함
     *
     * @return
     */
    public static String getMM() {
        String strTValue = "";
        Calendar cal = Calendar.getInstance();
        // Current month, 1-based and padded to two digits.
        strTValue += (cal.get(Calendar.MONTH) + 1) >= 10 ? Integer.toString(cal.get(Calendar.MONTH) + 1) : "0" + (cal.get(Calendar.MONTH) + 1);
        return strTValue;
    }

    /***
     * 현재 일을 get함
     *
     * @return
     */
    public static String getDAY() {
        String strTValue = "";
        Calendar cal = Calendar.getInstance();
        // Current day of month, padded to two digits.
        strTValue += (cal.get(Calendar.DAY_OF_MONTH)) >= 10 ? Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) : "0" + cal.get(Calendar.DAY_OF_MONTH);
        return strTValue;
    }

    /***
     * size만큼 0을 붙여서 return 함
     *
     * @param value
     * @param size
     * @return
     */
    public static String getFormatSize(int value, int size) {
        String strValue = "";
        String temp = "";

        try {
            strValue = Integer.toString(value);
        } catch (Exception ex) {
        }
        // Left-pads with zeros up to size: (7, 3) gives "007". A number that already has size or
        // more characters, such as (1234, 3), comes back unchanged.
        int sub = size - strValue.length();
        if (sub > 0) {
            for (int i = 0; i < sub; i++) {
                temp += "0";
            }
            strValue = temp + strValue;
        } else {
            return strValue;
        }

        return strValue;
    }

    /********************************************************************************************
     * 문자열의 Null 처리
     * @param NullString
     * @return
     ********************************************************************************************/
    public static int NullToZero(String NullString) {
        int ReturnInt = 0;

        try {
            // Null, "null" and "" give 0. Anything parseInt rejects, such as " 12", "1.5" or
            // values beyond int range, also gives 0 through the empty catch, so a result of 0
            // cannot tell a real zero from bad input.
            if ((NullString == null) || (NullString.equals("null")) || (NullString.equals(""))) {
                ReturnInt = 0;
            } else {
                ReturnInt = Integer.parseInt(NullString);
            }
        } catch (Exception e) {
        }

        return ReturnInt;
    }

    /********************************************************************************************
     * StringBuffer 활용하여 String 내의 특정문자를 치환
     * @param src
     * @param str1
     * @param str2
     * @return
     ********************************************************************************************/
    public static String REPLACE(String src, String str1, String str2) {

        // Any null argument, an empty src or an empty str1 returns "" rather than src. The
        // empty-str1 case would otherwise match at index 0 on every pass of the loop below.
        if (src == null || str2 == null || str1 == null) return "";
        if (src.equals("") || str1.equals("")) return "";
        if (src.length() == 0 || str1.length() == 0) return "";

        // A src with no match is returned as is, without trimming.
        if (src.indexOf(str1) >= 0) {

            StringBuffer buff = new StringBuffer(0);
            StringBuffer tmp = new StringBuffer(src);
            int idx;
            int len = str1.length();

            // Each pass copies the text before the first match, plus str2, and then continues on
            // the remainder after the match, so replacement text is never rescanned. Replacing "a"
            // with "aa" in "aba" gives "aabaa".
            while ((idx = tmp.toString().indexOf(str1)) > -1) {
                if (idx == 0) {
                    buff.append(str2);
                } else {
                    buff.append(tmp.substring(0, idx));
                    buff.append(str2);
                }
                tmp = new StringBuffer(tmp.substring(idx + len));
            }
            buff.append(tmp);

            // Only the replaced result passes through TrimNull, so it is trimmed, and a result of
            // exactly "null" becomes "".
            src = TrimNull(buff.toString());
        }
        return src;
    }

    /********************************************************************************************
     * 쉼표 String으로 표현하기
     * @param str
     * @return
     ********************************************************************************************/
    public static String Comma(String str) {

        //이거 호출했을때 ,가 안붙어있으면 붙여주고 문자열 리턴한다.

        String s = "";

        // Comma 제거작업. 
        s = REPLACE(str, ",", "");

        // 소숫점을 가지고 있는지?
        // 소수부는 쉼표 없이 그대로 뒤에 붙인다.
        String flag = "N";
        // iPos starts at the end, so a number with no dot has an empty fraction part. The loop
        // keeps the position of the last dot.
        int iPos = s.length();

        for (int i = 0; i < (s.length()); i++) {
            if (s.substring(i, i + 1).equals(".")) {
                flag = "Y";
                iPos = i;
            }
        }

        // sb holds the integer part, and sbf holds the text from the dot onward, including the
        // dot.
        StringBuffer sb = new StringBuffer(s.substring(0, iPos).toString());
        StringBuffer rsb = new StringBuffer();
        StringBuffer sbf = new StringBuffer(s.substring(iPos, s.length()));

        // The integer part is reversed so that commas can go in every three characters, counted
        // from the units end. For "-1234567.89", the reversed "7654321-" gets commas before
        // indexes 3 and 6, and reversing back gives "-1,234,567" plus ".89".
        sb = sb.reverse();
        for (int i = 0; i < iPos; i++) {
            int remainder = (i % 3);
            // For "-123", reversed as "321-", index 3 is a multiple of 3, but the sign gets no
            // comma, so the result stays "-123".
            if (i > 0 && remainder == 0 && !sb.substring(i, i + 1).equals("-"))
                rsb.append(",");
            rsb.append(sb.substring(i, i + 1));
        }

        String retVal = rsb.reverse().toString();
        // The fraction is appended unchanged, with no grouping.
        if (flag.equals("Y"))
            retVal += sbf.toString();

        return retVal;

    }

    /**
     * Converts a string of radix into an equivilent byte array.
     */
    public static byte[] toBytes(String digits, int radix)
            throws IllegalArgumentException, NumberFormatException {
        // A null input returns null rather than an empty array.
        if (digits == null) {
            return null;
        }
        if (radix != 16 && radix != 10 && radix != 8) {
            throw new IllegalArgumentException("For input radix: \"" + radix + "\"");
        }
        // Hex takes two digits per byte, while octal and decimal take three.
        int divLen = (radix == 16) ? 2 : 3;
        int length = digits.length();
        // Only a leftover of one digit is rejected. With three-digit groups, a leftover of two
        // digits passes and is dropped by the integer division below.
        if (length % divLen == 1) {
            throw new IllegalArgumentException("For input string: \"" + digits + "\"");
        }
        length = length / divLen;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; ++i) {
            int index = i * divLen;
            short val = Short.parseShort(
                    digits.substring(index, index + divLen), radix);
            // The cast keeps the low 8 bits: hex "ff" or decimal "255" gives -1, decimal "300"
            // gives 44, and octal "777" (511) gives -1. A non-digit group throws
            // NumberFormatException.
            bytes[i] = (byte) val;
        }
        return bytes;
    }

    /**
     * Converts a byte array into a string of hexadecimal characters.
     *
     * @param bytes a byte array to convert to a string of hex values
     * @return String of hexadecimal values or null
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null)
            return null;

        StringBuffer result = new StringBuffer();

        // Each byte becomes exactly two lowercase hex characters with no separator, so -1 gives
        // "ff" and 10 gives "0a". An empty array gives "".
        for (byte b : bytes) {
            // convert to unsigned and shift down
            result.append(Integer.toString((b & 0xf0) >> 4, 16));
            // get lower 4 bits
            result.append(Integer.toString(b & 0xf, 16));
        }

        return result.toString();
    }

    /**
     * Converts a string of hexadecimal characters into a byte array.
     *
     * @param digits a string of hex values to convert to a byte array
     * @return byte array or null
     */
    public static byte[] toBytesFromHexString(String digits) throws IllegalArgumentException, NumberFormatException {
        //If the string is blank then there isn't anything to convert
        if (digits == null || digits.length() < 1) {
            // Null or empty input gives null rather than an empty array.
            return null;
        }

        //Divide the length by 2 because we are going from 2 hex characters (16
        //based) to 1 byte (8 based)
        byte[] bytes = new byte[digits.length() / 2];

        // The array size rounds down, so with an odd length the last digit is never read: "abc"
        // gives one byte. Each pair is parsed in base 16, so "ff" gives -1, which is the inverse
        // of toHexString. A non-hex pair throws NumberFormatException.
        for (int i = 0; i < bytes.length; ++i) {
            int index = i * 2;
            short val = Short.parseShort((digits.substring(index, index + 2)), 16);
            bytes[i] = (byte) val;
        }

        return bytes;
    }

    /***
     * 길이 만큼 값을 resize한다.
     *
     * @param value
     * @param cut
     * @return
     */
    public static String substrParam(String value, int cut) {
        String str = "";
        int len = 0;
        if (value == null)
            value = "";
        len = value.length();

        // Null is treated as "". A cut of 0 returns the whole value, not "", and a value no longer
        // than cut is returned as is; otherwise the first cut characters are kept. cut must not be
        // negative, or substring throws.
        if (len == 0 || cut == 0 || len <= cut)
            str = value;
        else
            str = value.substring(0, cut);

        return str;
    }

    /***
     * Email형식 체크
     * @param email
     * @return
     */
    public static boolean chkMail(String email) {
        // Letters of either case, digits, "_" and "-", in parts joined by a literal dot, then one
        // "@" and a domain of dotted words: "Kim.Minsu@Example.com" passes, "kim@minsu@example.com"
        // and "kim#minsu@example.com" do not.
        String regex = "^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@(?:\\w+\\.)+\\w+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        // matches() requires the whole string to fit, so leading or trailing spaces fail. The
        // domain needs at least one dot, and its labels use \w only, so "user@my-site.com" fails.
        // A null email throws from matcher.
        return m.matches();
    }

}
