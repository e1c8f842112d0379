/*
 * Maps numeric weather condition ids to icon strings, drawer types and tag names, and supplies
 * small helpers for day/night checks, bearing sectors and text baseline offsets. Two static blocks
 * fill a shared lookup table and an eight-entry direction list when the class is initialised, so
 * every static method sees them already populated. getIconOpen reads the table using the id
 * shifted by a day or night offset and falls back to a switch when no key matches.
 * convertWeatherType and getOpenWatherTag classify the same ids by numeric ranges instead of the
 * table. isNight compares epoch-second timestamps and can supply the day or night flag the other
 * methods take.
 */
package com.welrovan.smart.android.weather.util;

import android.content.Context;
import android.graphics.Paint;

import com.welrovan.smart.android.weather.widget.dynamicweather.BaseDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeatherIconMap {

    /**
     * Holds three bands of keys, each pointing to an icon string: the raw id (200 to 957), the id
     * plus 1000 (1200 to 1957) and the id plus 2000 (2200 to 2957); getIconOpen builds its lookup
     * key with the same offsets.
     */
    static HashMap<Integer, String> maps = new HashMap<>();
    /**
     * Holds eight entries, one per 45-degree sector, indexed by the value getDirection computes;
     * the order of the adds decides which sector gets which string.
     */
    static List<String> directions;
    static {
        directions = new ArrayList<>();
        directions.clear();
        directions.add("\uf05c");
        directions.add("\uf05a");
        directions.add("\uf059");
        directions.add("\uf05d");
        directions.add("\uf060");
        directions.add("\uf05e");
        directions.add("\uf061");
        directions.add("\uf05b");
    }

    static {
        // A new condition id needs an entry in every band it should resolve in, because
        // getIconOpen looks up exactly one key (id, id+1000 or id+2000) and only reaches its
        // switch when that key is absent.
        maps.put(200, "\uf01e");
        maps.put(201, "\uf01e");
        maps.put(202, "\uf01e");
        maps.put(210, "\uf016");
        maps.put(211, "\uf016");
        maps.put(212, "\uf016");
        maps.put(221, "\uf016");
        maps.put(230, "\uf01e");
        maps.put(231, "\uf01e");
        maps.put(232, "\uf01e");
        maps.put(300, "\uf01c");
        maps.put(301, "\uf01c");
        maps.put(302, "\uf019");
        maps.put(310, "\uf017");
        maps.put(311, "\uf019");
        maps.put(312, "\uf019");
        maps.put(313, "\uf01a");
        maps.put(314, "\uf019");
        maps.put(321, "\uf01c");
        maps.put(500, "\uf01c");
        maps.put(501, "\uf019");
        maps.put(502, "\uf019");
        maps.put(503, "\uf019");
        maps.put(504, "\uf019");
        maps.put(511, "\uf017");
        maps.put(520, "\uf01a");
        maps.put(521, "\uf01a");
        maps.put(522, "\uf01a");
        maps.put(531, "\uf01d");
        maps.put(600, "\uf01b");
        maps.put(601, "\uf00a");
        maps.put(602, "\uf0b5");
        maps.put(611, "\uf017");
        maps.put(612, "\uf017");
        maps.put(615, "\uf017");
        maps.put(616, "\uf017");
        maps.put(620, "\uf017");
        maps.put(621, "\uf01b");
        maps.put(622, "\uf01b");
        maps.put(701, "\uf01a");
        maps.put(711, "\uf062");
        maps.put(721, "\uf0b6");
        maps.put(731, "\uf063");
        maps.put(741, "\uf014");
        maps.put(761, "\uf063");
        maps.put(762, "\uf063");
        maps.put(771, "\uf011");
        maps.put(781, "\uf056");
        maps.put(800, "\uf00d");
        maps.put(801, "\uf011");
        maps.put(802, "\uf011");
        maps.put(803, "\uf011");
        maps.put(804, "\uf013");
        maps.put(900, "\uf056");
        maps.put(901, "\uf01d");
        maps.put(902, "\uf073");
        maps.put(903, "\uf076");
        maps.put(904, "\uf072");
        maps.put(905, "\uf021");
        maps.put(906, "\uf015");
        maps.put(957, "\uf050");
        maps.put(1200, "\uf02d");
        maps.put(1201, "\uf02d");
        maps.put(1202, "\uf02d");
        maps.put(1210, "\uf025");
        maps.put(1211, "\uf025");
        maps.put(1212, "\uf025");
        maps.put(1221, "\uf025");
        maps.put(1230, "\uf02d");
        maps.put(1231, "\uf02d");
        maps.put(1232, "\uf02d");
        maps.put(1300, "\uf02b");
        maps.put(1301, "\uf02b");
        maps.put(1302, "\uf028");
        maps.put(1310, "\uf026");
        maps.put(1311, "\uf028");
        maps.put(1312, "\uf028");
        maps.put(1313, "\uf029");
        maps.put(1314, "\uf028");
        maps.put(1321, "\uf02b");
        maps.put(1500, "\uf02b");
        maps.put(1501, "\uf028");
        maps.put(1502, "\uf028");
        maps.put(1503, "\uf028");
        maps.put(1504, "\uf028");
        maps.put(1511, "\uf026");
        maps.put(1520, "\uf029");
        maps.put(1521, "\uf029");
        maps.put(1522, "\uf029");
        maps.put(1531, "\uf02c");
        maps.put(1600, "\uf02a");
        maps.put(1601, "\uf02a");
        maps.put(1602, "\uf0b4");
        maps.put(1611, "\uf026");
        maps.put(1612, "\uf026");
        maps.put(1615, "\uf026");
        maps.put(1616, "\uf026");
        maps.put(1620, "\uf026");
        maps.put(1621, "\uf02a");
        maps.put(1622, "\uf02a");
        maps.put(1701, "\uf063");
        maps.put(1711, "\uf062");
        maps.put(1721, "\uf0b6");
        maps.put(1731, "\uf063");
        maps.put(1741, "\uf04a");
        maps.put(1761, "\uf063");
        maps.put(1762, "\uf063");
        maps.put(1771, "\uf02f");
        maps.put(1781, "\uf056");
        maps.put(1800, "\uf02e");
        maps.put(1801, "\uf02f");
        maps.put(1802, "\uf02f");
        maps.put(1803, "\uf02f");
        maps.put(1804, "\uf031");
        maps.put(1900, "\uf056");
        maps.put(1901, "\uf02c");
        maps.put(1902, "\uf073");
        maps.put(1903, "\uf076");
        maps.put(1904, "\uf072");
        maps.put(1905, "\uf023");
        maps.put(1906, "\uf024");
        maps.put(1957, "\uf050");
        maps.put(2200, "\uf010");
        maps.put(2201, "\uf010");
        maps.put(2202, "\uf010");
        maps.put(2210, "\uf005");
        maps.put(2211, "\uf005");
        maps.put(2212, "\uf005");
        maps.put(2221, "\uf005");
        maps.put(2230, "\uf010");
        maps.put(2231, "\uf010");
        maps.put(2232, "\uf010");
        maps.put(2300, "\uf00b");
        maps.put(2301, "\uf00b");
        maps.put(2302, "\uf008");
        maps.put(2310, "\uf006");
        maps.put(2311, "\uf008");
        maps.put(2312, "\uf008");
        maps.put(2313, "\uf009");
        maps.put(2314, "\uf008");
        maps.put(2321, "\uf00b");
        maps.put(2500, "\uf00b");
        maps.put(2501, "\uf008");
        maps.put(2502, "\uf008");
        maps.put(2503, "\uf008");
        maps.put(2504, "\uf008");
        maps.put(2511, "\uf006");
        maps.put(2520, "\uf009");
        maps.put(2521, "\uf009");
        maps.put(2522, "\uf009");
        maps.put(2531, "\uf00e");
        maps.put(2600, "\uf00a");
        maps.put(2601, "\uf00a");
        maps.put(2602, "\uf0b2");
        maps.put(2611, "\uf006");
        maps.put(2612, "\uf006");
        maps.put(2615, "\uf006");
        maps.put(2616, "\uf006");
        maps.put(2620, "\uf006");
        maps.put(2621, "\uf00a");
        maps.put(2622, "\uf00a");
        maps.put(2701, "\uf063");
        maps.put(2711, "\uf062");
        maps.put(2721, "\uf0b6");
        maps.put(2731, "\uf063");
        maps.put(2741, "\uf003");
        maps.put(2761, "\uf063");
        maps.put(2762, "\uf063");
        maps.put(2771, "\uf000");
        maps.put(2781, "\uf056");
        maps.put(2800, "\uf00d");
        maps.put(2801, "\uf000");
        maps.put(2802, "\uf000");
        maps.put(2803, "\uf000");
        maps.put(2804, "\uf002");
        maps.put(2900, "\uf056");
        maps.put(2901, "\uf00e");
        maps.put(2902, "\uf073");
        maps.put(2903, "\uf076");
        maps.put(2904, "\uf072");
        maps.put(2905, "\uf085");
        maps.put(2906, "\uf004");
        maps.put(2957, "\uf050");
    }

    /**
     * Delegates the whole conversion to UnitsUtils.INSTANCE.getAngle, so its output format comes
     * from there.
     */
    public static String getFromByDegrees(double degree, Context context) {
        return UnitsUtils.INSTANCE.getAngle(degree);
    }

    public static boolean isNight(long sunrise, long sunset){
        // Converts milliseconds to whole seconds, so sunrise and sunset must be epoch seconds for
        // the comparison to mean anything.
        long now = System.currentTimeMillis() / 1000L;
        return isNight(sunrise, sunset, now);
    }

    public static boolean isNight(long sunrise, long sunset, long now){
        // The instant of sunrise itself counts as night and the instant of sunset as day; with
        // sunrise 1000 and sunset 5000, now 1000 gives true, 5000 gives false and 5001 gives true.
        return now <= sunrise || now > sunset;
    }

    /**
     * Returns the amount to add to a vertical centre to get the baseline that centres the text,
     * which works out to -(top + bottom) / 2; with top -30 and bottom 10, distance is 20 and the
     * result is 10, so the glyphs span centre-20 to centre+10+10.
     */
    public static float getTextPaintOffset(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float distance = (fontMetrics.bottom - fontMetrics.top) / 2;
        return -distance - fontMetrics.top;
    }

    /**
     * Picks an animated background type from the id and the night flag; ids below 200, and any id
     * that matches no branch, keep the UNKNOWN default set here.
     */
    public static BaseDrawer.Type convertWeatherType(int ID, boolean night) {
        BaseDrawer.Type type = night? BaseDrawer.Type.UNKNOWN_N: BaseDrawer.Type.UNKNOWN_D;
        try {
            // The specific checks for 721, 741, 761 and 751 must stay ahead of the general 700 to
            // 799 branch, or they would be swallowed as HAZE; the last branch takes every id above
            // 801, including 900 and up.
            if (ID >= 200 && ID < 300) type = night ? BaseDrawer.Type.WIND_N: BaseDrawer.Type.WIND_D;
                // Rain
            else if(ID >= 300 && ID < 600) type = night? BaseDrawer.Type.RAIN_N : BaseDrawer.Type.RAIN_D;
                // Snow
            else if(ID >= 600 && ID < 611) type = night? BaseDrawer.Type.SNOW_N: BaseDrawer.Type.SNOW_D;
                // Sleet
            else if(ID >= 611 && ID < 700) type = night? BaseDrawer.Type.RAIN_SNOW_N: BaseDrawer.Type.RAIN_SNOW_D;
                // Foggy
            else if(ID == 721) type = night? BaseDrawer.Type.HAZE_N: BaseDrawer.Type.HAZE_D;
            else if(ID == 741 || ID == 761) type = night? BaseDrawer.Type.FOG_N: BaseDrawer.Type.FOG_D;
            else if(ID == 751) type = night? BaseDrawer.Type.SAND_N: BaseDrawer.Type.SAND_D;
            else if(ID >= 700 && ID < 800) type = night? BaseDrawer.Type.HAZE_N: BaseDrawer.Type.HAZE_D;
                // Clear and clouds
            else if(ID == 800) type = night? BaseDrawer.Type.CLEAR_N: BaseDrawer.Type.CLEAR_D;
            else if(ID == 801) type = night? BaseDrawer.Type.OVERCAST_N: BaseDrawer.Type.OVERCAST_D;
            else if(ID > 801) type = night? BaseDrawer.Type.CLOUDY_N: BaseDrawer.Type.CLOUDY_D;

        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to the same UNKNOWN type as the initial default, so the method returns a
            // type even if a branch throws.
            type = night ? BaseDrawer.Type.UNKNOWN_N: BaseDrawer.Type.UNKNOWN_D;
        }
        return type;
    }

    public static String getDirection(double bearing) {
        // Shifts the bearing by half a turn before sectoring; bearing 0 gives a = 180,
        // round(180/45) = 4, index 4.
        double a = (bearing + 180) % 360;
        // The % 8 folds the top rounding case back to the first sector: bearing 170 gives a = 350,
        // 350/45 ≈ 7.78 rounds to 8, which becomes index 0. Java's % keeps the sign of the
        // dividend, so the index stays within 0 to 7 only while bearing + 180 is not below -22.5.
        int i = (int) (Math.round(a/45) % 8);
        return (directions.get(i));
    }
    
    /**
     * Looks up an icon for the id, choosing the day band when day is true, the night band when
     * false and the raw-id band when null.
     */
    public static String getIconOpen(int id, Boolean day) {
        String icon = "\uf00d";
        int code;
        if (day != null) {
            // For example id 500 with day true gives key 1500, and with day false gives key 2500;
            // both are present in the table.
            code = day ? 1000 + id : 2000 + id;
        } else {
            code = id;
        }
        // A table hit wins outright, so the switch below only decides ids whose computed key is
        // missing from the table.
        if (maps.containsKey(code)) {
            icon = maps.get(code);
        } else {
            // Switches on the raw id, not the shifted key, and many cases choose their string by
            // reading the day flag.
            switch (id) {
                case 200:
                case 201:
                case 202:
                case 230:
                case 231:
                case 232:
                    icon = day ? "\uf02d" : "\uf010";
                    break;
                case 210:
                case 211:
                case 212:
                case 221:
                    icon = day ? "\uf025" : "\uf005";
                    break;
                case 300:
                case 301:
                case 321:
                case 500:
                    icon = day ? "\uf02b" : "\uf00b";
                    break;
                case 302:
                case 311:
                case 312:
                case 314:
                case 501:
                case 502:
                case 503:
                case 504:
                    icon = day ? "\uf028" : "\uf008";
                    break;
                case 310:
                case 511:
                case 611:
                case 612:
                case 615:
                case 616:
                case 620:
                    icon = day ? "\uf026" : "\uf006";
                    break;
                case 313:
                case 520:
                case 521:
                case 522:
                case 701:
                    icon = day ? "\uf029" : "\uf009";
                    break;
                case 531:
                    icon = "\uf00e";
                    break;
                case 600:
                case 601:
                case 621:
                case 622:
                    icon = day ? "\uf02a" : "\uf00a";
                    break;

                case 711:
                    icon = "\uf062";
                    break;
                case 731:
                case 761:
                case 762:
                    icon = "\uf063";
                    break;
                case 741:
                    icon = day ? "\uf04a" : "\uf003";
                    break;
                case 771:
                case 801:
                case 802:
                case 803:
                    icon = day ? "\uf022" : "\uf000";
                    break;
                case 781:
                case 900:
                    icon = "\uf056";
                    break;
                case 800:
                    icon = day ? "\uf02e" : "\uf00d";
                    break;
                case 804:
                    icon = day ? "\uf086" : "\uf002";
                    break;
                case 902:
                    icon = "\uf073";
                    break;
                case 903:
                    icon = "\uf076";
                    break;
                case 904:
                    icon = "\uf072";
                    break;
                case 905:
                    icon = "\uf021";
                    break;
                case 906:
                    icon = day ? "\uf024" : "\uf004";
                    break;
                case 957:
                    icon = "\uf050";
                    break;
                default:
                    // Unlisted ids such as 751 end here and get the same string the icon variable
                    // started with, regardless of the day flag.
                    icon = "\uf00d";
                    break;
            }
        }
        return icon;
    }

    /**
     * Returns a tag name for the id; in the fog, clear, 801 and cloudy branches a true flag
     * selects the variants whose names include night, cloudless or overcast, while thunder, rain,
     * snow and sleet ignore the flag.
     */
    public static String getOpenWatherTag(long weatherId, boolean dayOfNight) {
        String result;
        // Branch order matters: 611 to 699 is reached only after 600 to 610 is ruled out, and ids
        // below 200 fall through to the final else.
        if (weatherId >= 200 && weatherId < 300)
            result = "weather_icon_thundershower";
            // Rain
        else if (weatherId >= 300 && weatherId < 600)
            result = "weather_icon_rain";
            // Snow
        else if (weatherId >= 600 && weatherId < 611)
            result = "weather_icon_snow";
            // Sleet
        else if (weatherId >= 611 && weatherId < 700)
            result = "weather_icon_sleet";
            // Foggy
        else if (weatherId >= 700 && weatherId < 800)
            result = dayOfNight ? "weather_icon_foggy_night" : "weather_icon_fog";
        else if (weatherId == 800)
            result = dayOfNight ? "weather_icon_cloudless" : "weather_icon_sunny";
        else if (weatherId == 801)
            result = dayOfNight ? "weather_icon_overcast" : "weather_icon_cloudless";
        else if (weatherId > 801 && weatherId < 900) {
            // Covers 802 to 899 and is checked before the 900-and-up branches.
            result = dayOfNight ? "weather_icon_cloudy_night" : "weather_icon_cloudy";
        } else if (902 == weatherId) {
            // 902 must be tested before the general 900-and-up branch, which would otherwise give
            // it a cloudy tag.
            result =  "weather_icon_hurricane";
        } else if (weatherId >= 900) {
            result = dayOfNight ? "weather_icon_cloudy_night" : "weather_icon_cloudy";
        } else {
            // Reached only by ids below 200, since every id from 200 upward matches an earlier
            // branch.
            result = dayOfNight ? "weather_icon_cloudless" : "weather_icon_sunny";
        }
        return result;
    }
}
