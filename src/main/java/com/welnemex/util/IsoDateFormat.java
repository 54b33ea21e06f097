/*
 * DateFormat subclass that writes and reads ISO 8601 style timestamps of the form
 * yyyy-MM-ddTHH:mm:ss, an optional fraction, then Z or a ±HH:MM offset. format and parse each work
 * on a clone of the inherited calendar, so the shared instance is never changed. parse reads
 * fixed-width fields in order through small helpers that advance the ParsePosition and signal a
 * mismatch by throwing. parse turns any such exception into a null result with the error index
 * set. Two private fields decide how many fraction digits format writes and whether it writes Z or
 * an offset.
 */
package com.welnemex.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class IsoDateFormat extends DateFormat {

    /**
     * Number of millisecond digits format writes after the seconds; 0 writes no fraction, and
     * formatFraction handles 0 to 3.
     */
    private int fractionDigits = 0;
    /**
     * When false, format converts to UTC and ends with "Z".
     */
    private boolean offsetEnabled = false;

    public IsoDateFormat() {
        super();
        this.setCalendar(Calendar.getInstance());
        this.setNumberFormat(NumberFormat.getInstance());
    }

    private int getFractionDigits() {
        return fractionDigits;
    }

    private boolean isOffsetEnabled() {
        return offsetEnabled;
    }

    /**
     * Treats the digit run at pos as a decimal fraction and scales it to milliseconds by
     * right-padding with zeros and keeping three digits: "5" gives 500, "123456" gives 123, and no
     * digits gives 0. pos advances past every digit read, even those beyond the third.
     */
    private static int parseMillis(final String input, ParsePosition pos) {
        String prefix = input.substring(pos.getIndex()).split("\\D")[0];
        String padded = (prefix + "000").substring(0, 3);
        int value = Integer.parseInt(padded);
        pos.setIndex(pos.getIndex() + prefix.length());
        return value;
    }

    /**
     * Reads exactly length characters: too short an input throws StringIndexOutOfBoundsException,
     * a subclass of IndexOutOfBoundsException, and non-digits throw NumberFormatException; parse
     * catches both. pos moves only on success.
     */
    private static int parseDigits(final String input, ParsePosition pos, int length) {
        int startIndex = pos.getIndex();
        int endIndex = startIndex + length;
        String substring = input.substring(startIndex, endIndex);
        int value = Integer.parseInt(substring);
        pos.setIndex(endIndex);
        return value;
    }

    /**
     * Truncates rather than rounds: 45 ms with 2 digits formats "045" and keeps ".04".
     */
    private String formatFraction(final Calendar cal) {

        int digits = getFractionDigits();

        if (digits == 0) {
            return "";
        }

        return "." + String.format("%03d", cal.get(Calendar.MILLISECOND)).substring(0, digits);
    }

    /**
     * A mismatch is reported as IndexOutOfBoundsException, so parse's one catch covers both a
     * wrong character and running off the end of the input.
     */
    private static void expectLiteral(final String input, ParsePosition pos, final String literal) {
        int startIndex = pos.getIndex();
        int endIndex = startIndex + literal.length();
        String substring = input.substring(startIndex, endIndex);

        if (!substring.equals(literal)) {
            throw new IndexOutOfBoundsException();
        }

        pos.setIndex(endIndex);
    }

    /**
     * Returns the offset magnitude in milliseconds, for example "05:30" gives (5*60+30)*60*1000 =
     * 19,800,000; the caller applies the sign.
     */
    private static int parseOffset(final String input, ParsePosition pos) {
        int hour = parseDigits(input, pos, 2);
        expectLiteral(input, pos, ":");
        int minute = parseDigits(input, pos, 2);

        return (hour * 60 + minute) * 60 * 1000;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer buffer, FieldPosition field) {
        // Cloning keeps setTime and the time-zone change below off the shared calendar.
        Calendar cal = (Calendar) getCalendar().clone();
        cal.setTime(date);

        if (!isOffsetEnabled()) {
            // Switching the clone to UTC before formatting makes the written fields UTC wall-clock
            // values, matching the trailing "Z".
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));

            buffer.append(String.format("%1$tFT%1$tH:%1$tM:%1$tS", cal));
            buffer.append(formatFraction(cal));
            buffer.append("Z");
        } else {
            int offset = cal.get(Calendar.ZONE_OFFSET);

            buffer.append(String.format("%1$tFT%1$tH:%1$tM:%1$tS", cal.getTime()));
            buffer.append(formatFraction(cal));
            buffer.append(offset >= 0 ? "+" : "-");
            buffer.append(String.format("%1$02d:%2$02d", offset / 3600000, offset % 3600000 / 1000));
        }

        field.setBeginIndex(0);
        field.setEndIndex(buffer.length());

        return buffer;
    }

    @Override
    public Date parse(String input, ParsePosition pos) {
        // Fields are set on a clone so concurrent or later uses of the inherited calendar are
        // unaffected.
        Calendar cal = (Calendar) getCalendar().clone();

        try {
            cal.set(Calendar.YEAR, parseDigits(input, pos, 4));
            expectLiteral(input, pos, "-");
            // Calendar months are zero-based, so "01" is stored as 0.
            cal.set(Calendar.MONTH, parseDigits(input, pos, 2) - 1);
            expectLiteral(input, pos, "-");
            cal.set(Calendar.DAY_OF_MONTH, parseDigits(input, pos, 2));
            expectLiteral(input, pos, "T");
            cal.set(Calendar.HOUR_OF_DAY, parseDigits(input, pos, 2));
            expectLiteral(input, pos, ":");
            cal.set(Calendar.MINUTE, parseDigits(input, pos, 2));
            expectLiteral(input, pos, ":");
            cal.set(Calendar.SECOND, parseDigits(input, pos, 2));
            // Milliseconds are reset so a value left in the cloned calendar cannot leak into a
            // result without a fraction; DST_OFFSET is zeroed so the parsed zone offset alone
            // fixes the instant.
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.DST_OFFSET, 0);

            String rest = input.substring(pos.getIndex());

            if (rest.startsWith(".")) {
                pos.setIndex(pos.getIndex() + 1);
                cal.set(Calendar.MILLISECOND, parseMillis(input, pos));
            }

            rest = input.substring(pos.getIndex());

            // "Z" must be the last character; with anything after it this test fails, the sign
            // tests below also fail, and the result is null.
            if (rest.equals("Z")) {
                pos.setIndex(pos.getIndex() + 1);
                cal.set(Calendar.ZONE_OFFSET, 0);

                return cal.getTime();
            }

            // After the HH:MM offset any trailing text is left unread; pos shows where parsing
            // stopped.
            if (rest.startsWith("+")) {
                pos.setIndex(pos.getIndex() + 1);
                cal.set(Calendar.ZONE_OFFSET, parseOffset(input, pos));

                return cal.getTime();
            }

            if (rest.startsWith("-")) {
                pos.setIndex(pos.getIndex() + 1);
                cal.set(Calendar.ZONE_OFFSET, -parseOffset(input, pos));

                return cal.getTime();
            }
        } catch (IndexOutOfBoundsException e) {
        } catch (NumberFormatException e) {}

        // Reached on any exception or when no zone suffix follows the time; the error index is the
        // start of the field that failed, and getIndex() stays where it had advanced to.
        pos.setErrorIndex(pos.getIndex());

        return null;
    }

}
