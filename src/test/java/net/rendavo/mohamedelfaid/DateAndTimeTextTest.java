package net.rendavo.mohamedelfaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The episode screens show feed dates and playback times through these two helpers. */
public class DateAndTimeTextTest
{
    @Test
    public void feedDatesAreReadAndAnythingElseGivesNull()
    {
        long utc = 1591092000000L; // 2020-06-02 10:00:00 UTC
        assertEquals(utc, DateParser.parse("Tue, 02 Jun 2020 10:00:00 GMT").getTime());
        assertEquals(utc, DateParser.parse("Tue, 2 Jun 2020 12:00:00 +0200").getTime());
        assertEquals(utc, DateParser.parse("2020-06-02T12:00:00+02:00").getTime());
        assertEquals(utc, DateParser.parse("2020-06-02T10:00:00Z").getTime());
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse("2020-06-02 and more"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void timesShowAsMinutesAndSeconds()
    {
        assertEquals("0:00", TimeFormatter.formatTime(0));
        assertEquals("1:05", TimeFormatter.formatTime(65999));
        assertEquals("62:05", TimeFormatter.formatSeconds(3725));
    }
}
