/*
 * Static helpers for the client GUI: building query strings, decoding HTML entities, literal
 * string replacement and splitting, formatting distances in metric or imperial units with labels
 * from StringProvider, formatting dates, normalising coordinates, reading push-event content, and
 * choosing labels and address text for display. The only shared state is the read-only entity
 * table used by html2unicode. Several helpers build on each other: sanitizeUrls goes through
 * replaceWildcard, and that and html2unicode go through replaceAll. The unit-free distance
 * formatters are meant to be paired with getScopeString, called with the same rounding anchor, so
 * that the number and its unit agree.
 */
package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.ITextAndPicturesContentBlock;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class Utilities {

    /**
     * Entity-to-character pairs, applied in this order by html2unicode. "&amp;" is handled
     * separately, after all other entities.
     */
    private static String[][] replaceTable =
            {{"&sup2;", "\u00B2"}
                    , {"&sup3;", "\u00B3"}
                    , {"&nbsp;", "\u00A0"}
                    , {"&auml;", "\u00E4"}
                    , {"&Auml;", "\u00C4"}
                    , {"&uuml;", "\u00FC"}
                    , {"&Uuml;", "\u00DC"}
                    , {"&ouml;", "\u00F6"}
                    , {"&Ouml;", "\u00D6"}
                    , {"&szlig;", "\u00DF"}
                    , {"&euro;", "\u20AC"}
                    , {"&pound;", "\u00A3"}
                    , {"&cent;", "\u00A2"}
                    , {"&copy;", "\u00A9"}
                    , {"&laquo;", "\u00AB"}
                    , {"&raquo;", "\u00BB"}
                    , {"&eacute;", "\u00E9"}
                    , {"&Eacute;", "\u00C9"}
                    , {"&egrave;", "\u00E8"}
                    , {"&Egrave;", "\u00C8"}
                    , {"&para;", "\u00B6"}
            };

    /**
     * Private so that the class only serves as a holder of static methods.
     */
    private Utilities() {
    }

    /**
     * Appends "key=value" to a query string, adding '&' only when the buffer is non-empty and does
     * not already end in '&'. For example, "a=1" plus ("b", null) gives "a=1&b=". Key and value
     * are appended exactly as given, with no encoding.
     */
    public static void appendParameter(StringBuffer toEnlarge, String key, String value) {

        // A null value still writes the pair, as "key=".
        if (value == null) {
            value = "";
        }

        if (toEnlarge.length() > 0 && toEnlarge.charAt(toEnlarge.length() - 1) != '&') {
            toEnlarge.append('&');
        }
        toEnlarge.append(key).append('=').append(value);
    }

    /**
     * Converts known HTML entities and numeric escapes to unicode characters;
     * unknown entities are removed.
     */
    public static String html2unicode(String toConvert) {
        if(toConvert==null){
            return "";
        }
        // Tabs become spaces before any decoding.
        String ret = toConvert.replace('\t', ' ');
        // Each table entry is a full replaceAll pass over the whole text, so later entries see the
        // output of earlier ones.
        for (int i = 0; i < replaceTable.length; i++) {
            String[] replace = replaceTable[i];
            ret = replaceAll(ret, replace[0], replace[1]);
        }

        // Literal no-break spaces in the input and those produced from "&nbsp;" both end up as
        // plain spaces.
        ret = ret.replace('\u00A0', ' ').replace('\r', ' ');

        // Scan loop: find the next '&', then the next ';' after it, and treat everything between
        // them as the entity code.
        int escapeStart = ret.indexOf((int) '&', 0);
        while (escapeStart >= 0 && escapeStart < ret.length()) {
            int escapeEnd = ret.indexOf((int) ';', escapeStart);
            // If no ';' follows, this '&' and any later ones are left untouched.
            if (escapeEnd < 0) {
                break;
            }
            String escapeCode = ret.substring(escapeStart + 1, escapeEnd);

            // "amp" stays in place during the loop so that the text it escapes is never read as an
            // entity. All "&amp;" are decoded in one pass at the end, so "&amp;lt;" yields a
            // literal "&lt;".
            if (escapeCode.equals("amp")) {
                escapeStart = ret.indexOf((int) '&', escapeStart + 1);
                continue;
            } else if (escapeCode.length() > 1 && escapeCode.charAt(0) == '#') {
                // Numeric escape code
                try {
                    int parsedNumber = Integer.parseInt(escapeCode.substring(1));
                    // Only decimal codes parse. "&#228;" becomes "ä", while "&#x41;" fails to
                    // parse and is dropped. The char cast keeps only the low 16 bits of the
                    // number.
                    ret = ret.substring(0, escapeStart) + (char) parsedNumber
                            + ret.substring(escapeEnd + 1);
                } catch (Exception e) {
                    ret = ret.substring(0, escapeStart) + ret.substring(escapeEnd + 1);
                }
            } else {
                // An unknown code is removed together with its delimiters, so "a&foo;b" becomes
                // "ab". Any text between '&' and ';' counts as a code, so "x & y;z" becomes "xz".
                ret = ret.substring(0, escapeStart) + ret.substring(escapeEnd + 1);
            }

            // The scan resumes one position past where the entity began, after the replaced or
            // removed text has shifted the string.
            if (escapeStart + 1 < ret.length()) {
                escapeStart = ret.indexOf((int) '&', escapeStart + 1);
            } else {
                escapeStart = -1;
            }
        }
        // Runs only after the scan, so the '&' it produces is never decoded again.
        ret = replaceAll(ret, "&amp;", "&");
        return ret;
    }

    /**
     * Formats with String.valueOf and then maps any ',' to '.', so the result always uses '.' as
     * the decimal separator, e.g. 2.5 gives "2.5".
     */
    public static String getDelocalizedNumberString(double toConvert) {
        return String.valueOf(toConvert).replace(',', '.');
    }

    public static Action[] getActionArray(Action toSplit) {
        // ACTION_NONE yields no actions. ACTION_LIST must be an ActionList, otherwise the cast fails.
        if (toSplit == null || toSplit.getActionType() == PBConstants.ACTION_NONE) {
            return new Action[0];
        } else if (toSplit.getActionType() == PBConstants.ACTION_LIST) {
            return ((ActionList) toSplit).getActions();
        }
        // Whatever getActions returns for a list is passed through. Any other single action is
        // wrapped in a one-element array.
        return new Action[]{toSplit};
    }

    /**
     * Replaces the wildcard, then also its variant with '{' and '}' turned into '(' and ')'. For
     * example, wildcard "{name}" replaces both "{name}" and "(name)". A null wildcard leaves the
     * text as replaceAll returned it, which is unchanged.
     */
    public static String replaceWildcard(String original, String wildcard, String replacement) {
        String ret = replaceAll(original, wildcard, replacement);

        if (wildcard == null) {
            return ret;
        } else {
            wildcard = wildcard.replace('{', '(');
            wildcard = wildcard.replace('}', ')');
            ret = replaceAll(ret, wildcard, replacement);
            return ret;
        }
    }

    /**
     * Literal, non-regex replacement of every non-overlapping match, scanning left to right. Null
     * text returns null, a null or empty search string returns the text unchanged, and a null
     * replacement deletes the matches. For example, replaceAll("aaa", "aa", "b") gives "ba".
     */
    public static String replaceAll(String text, String searchString, String replacementString) {
        if (text == null) {
            return text;
        }

        // handle null and empty search strings
        if (searchString == null || searchString.length() == 0) {
            return text;
        }

        if (replacementString == null) {
            replacementString = "";
        }

        StringBuffer sBuffer = new StringBuffer(text.length());

        int pos = 0, lastPos = 0;

        // Matches are searched in the original text, never in the buffer, so a replacement that
        // contains the search string is not matched again.
        while ((pos = text.indexOf(searchString, pos)) != -1) {
            for (int i = lastPos; i < pos; i++) {
                sBuffer.append(text.charAt(i));
            }

            // now add the replaceString
            sBuffer.append(replacementString);

            // Moving past the whole match keeps matches from overlapping.
            pos += searchString.length();

            lastPos = pos;
        }
        // copy all the trailing characters onto the result String
        int tl = text.length();
        for (int i = lastPos; i < tl; i++) {
            sBuffer.append(text.charAt(i));
        }

        // return the modified String
        text = sBuffer.toString();
        return text;
    }

    /**
     * Splits on a literal separator, and both arguments must be non-null. The result always has at
     * least one element: "a,b" gives ["a","b"], "a," gives ["a",""], ",a" gives ["","a"] and ""
     * gives [""].
     */
    public static String[] split(String toSplit, String separator) {
        int separatorLength = separator.length();
        Vector parts = new Vector();
        int partStart = 0;
        int nextSplitIndex = toSplit.indexOf(separator);
        // indexOf from partStart returns either -1 or a value of at least partStart, so this loop
        // runs until no separator is left.
        while (nextSplitIndex >= partStart) {
            parts.addElement(toSplit.substring(partStart, nextSplitIndex));
            partStart = nextSplitIndex + separatorLength;
            nextSplitIndex = toSplit.indexOf(separator, partStart);
        }
        if (partStart >= 0 && partStart < toSplit.length()) {
            parts.addElement(toSplit.substring(partStart));
        } else {
            // Text that ends with the separator, or is empty, adds a trailing empty part.
            parts.addElement("");
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    /**
     * Like the String version, except that no trailing empty part is added. "a," gives ["a"], ""
     * gives an empty array and "a,,b" gives ["a","","b"].
     */
    public static String[] split(String toSplit, char separator) {
        Vector parts = new Vector();
        int partStart = 0;
        int nextSplitIndex = toSplit.indexOf(separator);
        while (nextSplitIndex >= partStart) {
            parts.addElement(toSplit.substring(partStart, nextSplitIndex));
            partStart = nextSplitIndex + 1;
            nextSplitIndex = toSplit.indexOf(separator, partStart);
        }
        if (partStart >= 0 && partStart < toSplit.length()) {
            parts.addElement(toSplit.substring(partStart));
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    /**
     * Formats a distance with its localized unit label, in yards and miles or in meters and
     * kilometers.
     */
    public static String metersToString(float meters, boolean inMiles) {
        if (inMiles) {
            return metersToMilesString(meters);
        } else {
            return metersToKilometerString(meters);
        }
    }

    /**
     * Coarser steps for larger distances. Below 100 m it rounds up to 25 m (73 gives "75"), below
     * 505 up to 50 m, and below 1500 up to 100 m (1234 gives "1300"). Below 10 km it shows
     * kilometers with one truncated decimal (2560 gives "2.5", 2990 gives "2.9"). Below 50 km it
     * shows whole km, below 100 km tens of km (73456 gives "70"), and beyond that multiples of 50
     * km (123000 gives "100").
     */
    private static String metersToKilometerString(float meters) {
        if (meters < 100) {
            return (int) (Math.ceil(meters / 25) * 25) + " " + StringProvider.instance().getString(IStringProvider.STRING_METER);
        } else if (meters < 505) {
            return (int) (Math.ceil(meters / 50) * 50) + " " + StringProvider.instance().getString(IStringProvider.STRING_METER);
        } else if (meters < 1500) {
            return (int) (Math.ceil(meters / 100) * 100) + " " + StringProvider.instance().getString(IStringProvider.STRING_METER);
        } else if (meters < 10000) {
            return (int) (meters / 1000) + "." + (int) (meters % 1000 / 100) + " " + StringProvider.instance().getString(IStringProvider.STRING_KILOMETER);
        } else if (meters < 50000) {
            return (int) (meters / 1000) + " " + StringProvider.instance().getString(IStringProvider.STRING_KILOMETER);
        } else if (meters < 100000) {
            return (int) (meters / 10000) * 10 + " " + StringProvider.instance().getString(IStringProvider.STRING_KILOMETER);
        } else {
            return (int) (meters / 50000) * 50 + " " + StringProvider.instance().getString(IStringProvider.STRING_KILOMETER);
        }
    }

    private static String metersToMilesString(float meters) {
        // below 500y -> 50y steps, below 1000y -> 100y steps
        // from 1000y on -> miles, one decimal place up to 4mi, whole miles beyond
        String s;
        // Yards per meter, used only for the yard branches.
        float yards = meters * 1.0936133f;
        if (yards < 1000) {
            if (yards < 500) {
                s = (int) (Math.ceil(yards / 50) * 50) + " " + StringProvider.instance().getString(IStringProvider.STRING_YARD);
            } else
                s = (int) (Math.ceil(yards / 100) * 100) + " " + StringProvider.instance().getString(IStringProvider.STRING_YARD);
        } else {
            // Thousandths of a mile, so the integer division gives whole miles and the remainder
            // gives the tenths digit. For example, 1000 m is about 1094 yd, which takes this
            // branch: 621 thousandths gives "0.6".
            float milliMiles = meters / 1.609f;
            int miles = (int) (milliMiles / 1000);
            int firstDecimal = (int) (milliMiles % 1000 / 100);
            // Only above 4 miles is the tenths digit used to round half up: 9000 m gives 5593
            // thousandths, so 5 miles with tenth 5, giving "6". 8000 m gives "4.9" because 4 is
            // not above 4. Below 1000 yd, 300 m is 328 yd, which rounds up to "350".
            if (miles > 4) {
                if (firstDecimal >= 5) {
                    s = (miles + 1) + " " + StringProvider.instance().getString(IStringProvider.STRING_MILES);
                } else {
                    s = (miles) + " " + StringProvider.instance().getString(IStringProvider.STRING_MILES);
                }
            } else {
                s = miles + "." + firstDecimal + " " + StringProvider.instance().getString(IStringProvider.STRING_MILES);
            }
        }
        return s;
    }


    /**
     * Same scales as the two-argument version, but the scale is chosen from roundingAnchor rather
     * than from the distance itself, and no unit label is added. Get the matching label from
     * getScopeString with the same anchor.
     */
    public static String metersToString(float meters, boolean inMiles, float roundingAnchor) {
        if (inMiles) {
            return metersToMilesString(meters, roundingAnchor);
        } else {
            return metersToKilometerString(meters, roundingAnchor);
        }
    }

    /**
     * Thresholds match the labelled formatter up to 10000, but there are no tens or fifties tiers:
     * any anchor from 10000 on gives whole kilometers. Example: anchor 2000 and 350 m give "0.3".
     */
    private static String metersToKilometerString(float meters, float roundingAnchor) {
        if (roundingAnchor < 100) {
            return "" + (int) (Math.ceil(meters / 25) * 25);
        } else if (roundingAnchor < 505) {
            return "" + (int) (Math.ceil(meters / 50) * 50);
        } else if (roundingAnchor < 1500) {
            return "" + (int) (Math.ceil(meters / 100) * 100);
        } else if (roundingAnchor < 10000) {
            return (int) (meters / 1000) + "." + (int) (meters % 1000 / 100);
        } else {
            return "" + ((int) (meters / 1000));
        }
    }

    /**
     * Returns the unit label that matches the number from the three-argument metersToString for
     * the same anchor.
     */
    public static String getScopeString(float roundingAnchor, boolean useMiles) {
        if (useMiles) {
            return getScopeStringMiles(roundingAnchor);
        } else {
            return getScopeStringKilometers(roundingAnchor);
        }
    }

    private static String getScopeStringKilometers(float roundingAnchor) {
        // 1500 is where the metric formatter switches from meter steps to kilometers.
        if (roundingAnchor < 1500) {
            return StringProvider.instance().getString(IStringProvider.STRING_METER);
        } else {
            return StringProvider.instance().getString(IStringProvider.STRING_KILOMETER);
        }
    }

    private static String getScopeStringMiles(float roundingAnchor) {
        // 1000 is where the anchored miles formatter switches from yards to miles.
        if (roundingAnchor < 1000) {
            return StringProvider.instance().getString(IStringProvider.STRING_YARD);
        } else {
            return StringProvider.instance().getString(IStringProvider.STRING_MILES);
        }
    }

    private static String metersToMilesString(float meters, float roundingAnchor) {
        // the rounding anchor selects the unit and step:
        // below 500 -> 50y steps, below 1000 -> 100y steps
        // from 1000 on -> miles, one decimal place up to 4mi, whole miles beyond
        String s;
        float yards = meters * 1.0936133f;
        if (roundingAnchor < 1000) {
            if (roundingAnchor < 500) {
                s = (int) (Math.ceil(yards / 50) * 50) + "";
            } else
                s = (int) (Math.ceil(yards / 100) * 100) + "";
        } else {
            float milliMiles = meters / 1.609f;
            int miles = (int) (milliMiles / 1000);
            int firstDecimal = (int) (milliMiles % 1000 / 100);
            if (miles > 4) {
                if (firstDecimal >= 5) {
                    s = (miles + 1) + "";
                } else {
                    s = (miles) + "";
                }
            } else {
                s = miles + "." + firstDecimal + "";
            }
        }
        return s;
    }

    /**
     * Formats as "day.month, hour:minute" in the default time zone, with the month counted from 1,
     * only the minutes zero-padded, and no year. For example, 5 March 09:07 gives "5.3, 9:07".
     */
    public static String dateToTime(Date earlierDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(earlierDate);
        int minutes = c.get(Calendar.MINUTE);
        String s;
        if (minutes < 10) {
            s = "0" + minutes;
        } else {
            s = "" + minutes;
        }
        return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + ", " + c.get(Calendar.HOUR_OF_DAY) + ":" + s;
    }

    public static String dateToTime(long earlierDate) {
        return dateToTime(new Date(earlierDate));
    }

    /**
     * Modifies pos in place. Latitude is capped just inside plus or minus 80, and longitude is
     * shifted in 360-degree steps, so 190 becomes -170 and -200 becomes 160.
     */
    public static void clampPosition(Coord pos) {
        if (pos.getLat() >= 80) {
            pos.setLat(79.9990005493164);
        } else if (pos.getLat() <= -80) {
            pos.setLat(-79.9990005493164);
        }
        while (pos.getLon() >= 180) {
            pos.setLon(pos.getLon() - 360);
        }
        while (pos.getLon() <= -180) {
            pos.setLon(pos.getLon() + 360);
        }
    }

    /**
     * Returns the first thumbnail URL starting with "http" (which includes "https") found in
     * text-and-picture blocks, in block order and then in thumbnail order. Null blocks, arrays and
     * entries are skipped, and null is returned if none match. getContent itself must not return
     * null.
     */
    public static String getEventPicUrl(IPushEvent toAnalyse) {
        IContentBlock[] contentBlocks = toAnalyse.getContent();
        int l = contentBlocks.length;
        for (int i = 0; i < l; i++) {
            if (contentBlocks[i] == null) {
                continue;
            }
            if (contentBlocks[i].getType() == IContentBlock.TYPE_TEXT_AND_PICTURES) {
                ITextAndPicturesContentBlock block = (ITextAndPicturesContentBlock) contentBlocks[i];
                String[] thumbnailUrls = block.getThumbnailUrls();
                if (thumbnailUrls == null) {
                    continue;
                }
                for (int j = 0; j < thumbnailUrls.length; j++) {
                    String thumbnailUrl = thumbnailUrls[j];
                    if (thumbnailUrl == null) {
                        continue;
                    }
                    if (thumbnailUrl.startsWith("http")) {
                        return thumbnailUrl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the content through getContentBlocks rather than getContent. The first
     * picture-dominated block decides and later ones are ignored. With no such block, cropping is
     * allowed.
     */
    public static boolean allowImageCropping(IPushEvent toAnalyse) {
        ContentBlock[] contentBlocks = toAnalyse.getContentBlocks().getContentBlocks();
        int l = contentBlocks.length;
        for (int i = 0; i < l; i++) {
            if (contentBlocks[i].getContentBlockType() == PBConstants.CONTENT_BLOCK_PICTURE_DOMINATED) {
                PictureDominatedContentBlock pictureDominatedContentBlock = (PictureDominatedContentBlock) contentBlocks[i];
                return pictureDominatedContentBlock.isImageCroppingAllowed();
            }
        }
        return true;
    }

    /**
     * A non-null custom label always wins, even an empty one. Otherwise the action type picks a
     * localized default: email actions get the send-event text, and types without a case get "".
     */
    public static String getActionLabel(Action toAnalyse) {
        String customLabel = toAnalyse.getCustomLabel();
        if (customLabel == null) {
            switch (toAnalyse.getActionType()) {
                case PBConstants.ACTION_OPEN_BROWSER:
                    customLabel = StringProvider.instance().getString(IStringProvider.STRING_SHOW_DETAILS);
                    break;
                case PBConstants.ACTION_CHAT:
                    customLabel = StringProvider.instance().getString(IStringProvider.STRING_ENTER_CHAT);
                    break;
                case PBConstants.ACTION_CALL:
                    customLabel = StringProvider.instance().getString(IStringProvider.STRING_CALL);
                    break;
                case PBConstants.ACTION_SMS:
                    customLabel = StringProvider.instance().getString(IStringProvider.STRING_SEND_SMS);
                    break;
                case PBConstants.ACTION_SHOW_ON_MAP:
                    customLabel = StringProvider.instance().getString(IStringProvider.STRING_SHOW_ON_MAP);
                    break;
                case PBConstants.ACTION_EMAIL:
                    customLabel = StringProvider.instance().getString(IStringProvider.STRING_SEND_EVENT);
                    break;
                default:
                    customLabel = "";
                    break;
            }
        }

        return customLabel;
    }

    /**
     * Same rule for the IAction model, which has no chat case here. Sharing gets the send-event
     * text.
     */
    public static String getActionLabel(IAction toAnalyse) {
        String customLabel = toAnalyse.getCustomLabel();
        if (customLabel == null) {
            switch (toAnalyse.getType()) {
                case IAction.TYPE_OPEN_URL:
                    customLabel = StringProvider.instance().getString(IStringProvider.STRING_SHOW_DETAILS);
                    break;
                case IAction.TYPE_CALL:
                    customLabel = StringProvider.instance().getString(IStringProvider.STRING_CALL);
                    break;
                case IAction.TYPE_SMS:
                    customLabel = StringProvider.instance().getString(IStringProvider.STRING_SEND_SMS);
                    break;
                case IAction.TYPE_SHOW_ON_MAP:
                    customLabel = StringProvider.instance().getString(IStringProvider.STRING_SHOW_ON_MAP);
                    break;
                case IAction.TYPE_SHARE:
                    customLabel = StringProvider.instance().getString(IStringProvider.STRING_SEND_EVENT);
                    break;
                default:
                    customLabel = "";
                    break;
            }
        }

        return customLabel;
    }

    /**
     * Builds a display string by falling back step by step: address line joined with the city,
     * then displayAddress, then the country, then "(lat,lon)", then "?". A null address gives "?".
     * For example, line "A 1" and city "B" give "A 1, B", while a null line with city "B" gives
     * "B". Each stage is logged through CoreLog.e.
     */
    public static String buildAddressString(IAddress cachedAddress) {
        String positionString = "?";
        if (cachedAddress != null) {
            positionString = cachedAddress.getAddressLine();
            CoreLog.e("[UTILITIES] buildAddress string: " + positionString);
            if (cachedAddress.getCityName() != null && cachedAddress.getCityName().length() > 0) {
                // The comma is only added when there is a line before it, so the city never starts
                // with ", ".
                if (positionString != null && positionString.length() > 0) {
                    positionString += ", ";
                } else {
                    positionString = "";
                }
                positionString += cachedAddress.getCityName();
            }
            CoreLog.e("[UTILITIES] buildAddress string: " + positionString);
            if (isNullOrEmpty(positionString)) {
                positionString = cachedAddress.displayAddress();
            }
            CoreLog.e("[UTILITIES] buildAddress string: " + positionString);
            if (isNullOrEmpty(positionString)) {
                positionString = cachedAddress.getCountryString();
            }
            CoreLog.e("[UTILITIES] buildAddress string: " + positionString);
            if (isNullOrEmpty(positionString)) {
                if (cachedAddress.getPosition() != null) {
                    positionString = "(" + cachedAddress.getPosition().getLat() + "," + cachedAddress.getPosition().getLon() + ")";
                }
            }
            CoreLog.e("[UTILITIES] buildAddress string: " + positionString);
            if (isNullOrEmpty(positionString)) {
                positionString = "?";
            }
            CoreLog.e("[UTILITIES] buildAddress string: " + positionString);
        }
        return positionString;
    }

    /**
     * Each replaceWildcard call also replaces the bracket variant, so '(' and ')' become '_' as
     * well. For example, "a{b}(c)$" becomes "a_b__c__".
     */
    public static String sanitizeUrls(String url) {
        url = Utilities.replaceWildcard(url, "$", "_");
        url = Utilities.replaceWildcard(url, "{", "_");
        url = Utilities.replaceWildcard(url, "}", "_");
        return url;
    }

    /**
     * Whitespace-only strings count as non-empty.
     */
    public static boolean isNullOrEmpty(String s){
        return s==null || s.length()==0;
    }
}
