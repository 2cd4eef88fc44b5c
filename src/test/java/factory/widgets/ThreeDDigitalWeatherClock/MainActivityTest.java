/*
 * Tests MainActivity under Robolectric against the stub weather server started once per class.
 * Pointing the JVM's HTTP proxy at that server sends parseWeather's downloads to it, so the
 * answers come from stubs/locations.txt. Each test reads the matching semicolon-separated line
 * from that file and checks that parseWeather's array holds those fields in the right slots. The
 * proxy properties must be set before any test runs.
 */
package factory.widgets.ThreeDDigitalWeatherClock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import weather.WeatherService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static HttpServer service;

    @BeforeClass
    public static void startWeatherService() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from the server
        // address.
        service = WeatherService.start(0);
        // These properties are JVM-wide and never cleared, so every plain-HTTP request in this JVM
        // goes to the stub.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
    }

    @AfterClass
    public static void stopWeatherService() {
        service.stop(0);
    }

    @Test
    public void launchesFromManifestAndOpensBundledSample() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.isResumed());
        // getLocalWeatherSource is invoked by reflection. The stream must match the bundled asset
        // byte for byte, with the path taken from the project root.
        try (InputStream sample = ReflectionHelpers.callInstanceMethod(activity, "getLocalWeatherSource")) {
            assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/beijing_msn.xml")), sample.readAllBytes());
        }
    }

    @Test
    public void parseWeatherReturnsCurrentConditionsThenForecastsInOrder() throws Exception {
        String[] v = location("CHXX0008");
        String[] values = MainActivity.parseWeather("CHXX0008", "c");
        // 37 slots: 7 current fields, then 4 forecasts of 7 fields each, then the low and high of
        // today's forecast.
        assertEquals(37, values.length);
        assertArrayEquals(Arrays.copyOfRange(v, 1, 8), Arrays.copyOfRange(values, 0, 7));
        for (int day = 1; day < 5; day++) {
            LocalDate date = LocalDate.now().plusDays(day);
            // Forecast groups of 5 start at field 8, and the stub dates the first group today. For
            // example, day 1 gives i=13, dated tomorrow, which fills slots 7 to 13.
            int i = 8 + 5 * day;
            assertArrayEquals(new String[] {v[i], v[i + 1], v[i + 2], v[i + 3], date.toString(), v[i + 4],
                    date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US)},
                    Arrays.copyOfRange(values, 7 * day, 7 * day + 7));
        }
        // Today's group (fields 8 and 9) appears only as the trailing low/high pair.
        assertArrayEquals(new String[] {v[8], v[9]}, Arrays.copyOfRange(values, 35, 37));
        // Example: 20 °C gives 20*9/5.0+32 = 68.
        long fahrenheit = Math.round(Integer.parseInt(v[1]) * 9 / 5.0 + 32);
        assertEquals(String.valueOf(fahrenheit), MainActivity.parseWeather("CHXX0008", "f")[0]);
    }

    @Test
    public void secondCallHoldsOnlyItsOwnForecasts() throws Exception {
        // The result of this first call is discarded, so only the second location's data may
        // appear.
        MainActivity.parseWeather("CHXX0008", "c");
        String[] v = location("UKXX0085");
        String[] values = MainActivity.parseWeather("UKXX0085", "c");
        assertEquals(v[6], values[5]);
        for (int day = 1; day < 5; day++) {
            // Field i+3 of each group lands in slot 3 of that day's block.
            assertEquals(v[11 + 5 * day], values[7 * day + 3]);
        }
    }

    @Test
    public void unknownLocationEndsInIndexOutOfBounds() {
        // The stub answers an unknown code with an empty weatherdata element.
        assertThrows(IndexOutOfBoundsException.class, () -> MainActivity.parseWeather("NOWHERE1", "c"));
    }

    /**
     * get() throws NoSuchElementException if no line starts with the code followed by a semicolon.
     */
    private static String[] location(String code) throws Exception {
        return Files.readAllLines(Path.of("stubs/locations.txt")).stream()
                .filter(line -> line.startsWith(code + ";")).findFirst().get().split(";");
    }
}
