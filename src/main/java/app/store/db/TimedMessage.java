/*
 * Pairs a timestamp with text for display; toString shows only the minutes, seconds and
 * milliseconds of the local time, e.g. 12:03:07.045 gives "03:07.045 text".
 */
package app.store.db;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimedMessage {
    public Date time;
    public String text;

    public TimedMessage(Date date, String text) {
        this.time = date;
        this.text = text;
    }

    @Override
    public String toString() {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        return String.format(Locale.JAPANESE, "%02d:%02d.%03d %s", c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND), text);
    }
}
