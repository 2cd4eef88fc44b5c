/*
 * Fetches a weather XML document for a location over HTTP, reads the current conditions and a list
 * of forecast days out of it, and flattens them into one string array in a fixed order.
 * parseWeather drives the flow: it opens the stream through getWebWeatherSource and walks the
 * start tags with a pull parser. It writes current-condition attributes into static fields and
 * forecast attributes into mForecasts, then calls getValues to read both back. All state is static
 * and shared by every caller, and getValues depends on parseWeather having filled mForecasts
 * first.
 */
package factory.widgets.ThreeDDigitalWeatherClock;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {
    /**
     * Current-condition attributes from the last parsed current tag; they change only when such a
     * tag is seen, so a document without one leaves values from an earlier call in place.
     */
    public static String skycode,skytext,temperature,humidity,winddisplay;
    /**
     * Set from the current tag (feelslike) and the weather tag (location name), with the same
     * carry-over from earlier calls when a tag is absent.
     */
    private static String feelslike,weatherlocationname;
    // forecast days in document order, each one a map of its attributes
    private static List<Map<String, String>> mForecasts;
    
    /**
     * loc and degreeType are appended to the query string without escaping, so callers must pass
     * values that need no URL encoding. The caller owns the returned stream and must close it;
     * parseWeather does this in its finally block.
     */
    private static InputStream getWebWeatherSource(String loc, String degreeType)
            throws IOException {
        // degreeType: c or f
        URL url = new URL("http://weather.msn.com/data.aspx?wealocations=wc:"
                + loc + "&weadegreetype=" + degreeType);
        return url.openStream();
    }
    
    private InputStream getLocalWeatherSource() throws IOException {
        return getAssets().open("beijing_msn.xml");
    }

    /**
     * Downloads and parses the weather document for location id in degreeType, storing current
     * conditions in the static fields and returning them through getValues. Not synchronized, and
     * all results live in shared statics, so concurrent calls overwrite each other.
     */
    public static String[] parseWeather(String id, String degreeType) {
        InputStream is = null;
        // Reset before parsing so getValues only sees days from this document; the
        // current-condition statics are not reset.
        mForecasts = new ArrayList<Map<String, String>>();
        try {
            is = getWebWeatherSource(id, degreeType);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();
            
            xpp.setInput(is, "UTF-8");
            int eventType = xpp.getEventType();
            // Attributes are read only at START_TAG events, and text and end tags are skipped. A
            // second weather or current tag overwrites the earlier values, while every forecast
            // tag appends a new map.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if ("weather".equals(tag)) {
                        // A null namespace makes getAttributeValue skip the namespace check, so
                        // attributes match by name even with namespace awareness on.
                        weatherlocationname = xpp.getAttributeValue(null, "weatherlocationname");
                    }
                    if ("current".equals(tag)) {
                        // current weather
                        temperature = xpp.getAttributeValue(null, "temperature");
                        skycode = xpp.getAttributeValue(null, "skycode");
                        skytext = xpp.getAttributeValue(null, "skytext");
                        humidity = xpp.getAttributeValue(null, "humidity");
                        winddisplay = xpp.getAttributeValue(null, "winddisplay");
                        feelslike = xpp.getAttributeValue(null, "feelslike");

                    } else if ("forecast".equals(tag)) {
                        // A missing attribute yields null, which is stored as the value; the day
                        // attribute is kept under the key shortday.
                        Map<String, String> forecastedDay = new HashMap<String, String>();
                        forecastedDay.put("low", xpp.getAttributeValue(null, "low"));
                        forecastedDay.put("high", xpp.getAttributeValue(null, "high"));
                        forecastedDay.put("skycodeday", xpp.getAttributeValue(null, "skycodeday"));
                        forecastedDay.put("skytextday", xpp.getAttributeValue(null, "skytextday"));
                        forecastedDay.put("date", xpp.getAttributeValue(null, "date"));
                        forecastedDay.put("precip", xpp.getAttributeValue(null, "precip"));
                        forecastedDay.put("shortday", xpp.getAttributeValue(null, "day"));
                        mForecasts.add(forecastedDay);
                    }
                }
                eventType = xpp.next();
            }
            
        } catch (IOException e) {
            // Errors end the loop early but are only logged, so whatever was parsed before the
            // failure still reaches getValues.
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }finally{
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }               
        }
        // If the download fails, mForecasts is empty and getValues throws
        // IndexOutOfBoundsException at get(0); the same happens whenever fewer than five forecast
        // tags were parsed.
        return getValues();
    }
    
    /**
     * Builds a 37-element array. Indexes 0-6 hold temperature, skycode, skytext, humidity,
     * winddisplay, location name and feelslike. Each of forecast days 2-5 takes seven slots (low,
     * high, skycodeday, skytextday, date, precip, shortday), so day 2 fills 7-13 and day 5 fills
     * 28-34. The first day's low and high land at 35 and 36.
     */
    private static String[] getValues() {
        // Only low and high are taken from the first day; its sky code, text, date, precip and day
        // are dropped. Forecast entries after the fifth are ignored.
        Map<String, String> forecastedDay = mForecasts.get(0);
        String forecast_1_low = forecastedDay.get("low");
        String forecast_1_high = forecastedDay.get("high");

        // Days 2 to 5 each copy all seven keys in the same order they take in the returned array.
        forecastedDay = mForecasts.get(1);
        String forecast_2_low = forecastedDay.get("low");
        String forecast_2_high = forecastedDay.get("high");
        String forecast_2_skycodeday = forecastedDay.get("skycodeday");
        String forecast_2_skytextday = forecastedDay.get("skytextday");
        String forecast_2_date = forecastedDay.get("date");
        String forecast_2_precip = forecastedDay.get("precip");
        String forecast_2_day = forecastedDay.get("shortday");

        forecastedDay = mForecasts.get(2);
        String forecast_3_low = forecastedDay.get("low");
        String forecast_3_high = forecastedDay.get("high");
        String forecast_3_skycodeday = forecastedDay.get("skycodeday");
        String forecast_3_skytextday = forecastedDay.get("skytextday");
        String forecast_3_date = forecastedDay.get("date");
        String forecast_3_precip = forecastedDay.get("precip");
        String forecast_3_day = forecastedDay.get("shortday");

        forecastedDay = mForecasts.get(3);
        String forecast_4_low = forecastedDay.get("low");
        String forecast_4_high = forecastedDay.get("high");
        String forecast_4_skycodeday = forecastedDay.get("skycodeday");
        String forecast_4_skytextday = forecastedDay.get("skytextday");
        String forecast_4_date = forecastedDay.get("date");
        String forecast_4_precip = forecastedDay.get("precip");
        String forecast_4_day = forecastedDay.get("shortday");

        forecastedDay = mForecasts.get(4);
        String forecast_5_low = forecastedDay.get("low");
        String forecast_5_high = forecastedDay.get("high");
        String forecast_5_skycodeday = forecastedDay.get("skycodeday");
        String forecast_5_skytextday = forecastedDay.get("skytextday");
        String forecast_5_date = forecastedDay.get("date");
        String forecast_5_precip = forecastedDay.get("precip");
        String forecast_5_day = forecastedDay.get("shortday");

        // order: current conditions, forecast days 2~5, then low/high of the first forecast day
        return new String[] {
                
                temperature, 
                skycode, skytext, humidity, 
                winddisplay, weatherlocationname, 
                feelslike,
                
                forecast_2_low, 
                forecast_2_high, 
                forecast_2_skycodeday, 
                forecast_2_skytextday, 
                forecast_2_date,
                forecast_2_precip, 
                forecast_2_day, 
                
                forecast_3_low, 
                forecast_3_high, 
                forecast_3_skycodeday, 
                forecast_3_skytextday, 
                forecast_3_date,
                forecast_3_precip, 
                forecast_3_day, 
                
                forecast_4_low, 
                forecast_4_high, 
                forecast_4_skycodeday, 
                forecast_4_skytextday, 
                forecast_4_date,
                forecast_4_precip, 
                forecast_4_day, 

                forecast_5_low, 
                forecast_5_high, 
                forecast_5_skycodeday, 
                forecast_5_skytextday, 
                forecast_5_date,
                forecast_5_precip, 
                forecast_5_day, 
                
                forecast_1_low, 
                forecast_1_high,
         
                };
    }
    
}
