/*
 * Turns a millisecond count into short text of hours, minutes and seconds, or of milliseconds
 * alone when all three are zero.
 */
package by.brivenor.extentions;

import java.util.concurrent.TimeUnit;

public abstract class TimeExtentions
{
    public static String readableElapsed(final long millis)
    {
        // Each part is the remainder within the next larger unit, so hours wrap at 24; 3,725,000
        // ms gives 1 hour, 2 minutes and 5 seconds.
        final long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        final long milliseconds = millis % 1000;

        String cResult = "";

        if (hours > 0) cResult += String.format("%d ч", hours);
        if (minutes > 0)
        {
            if (!cResult.isEmpty()) cResult += " ";
            cResult += String.format("%d мин.", minutes);
        }
        if (seconds > 0)
        {
            if (!cResult.isEmpty()) cResult += " ";
            cResult += String.format("%d с.", seconds);
        }
        if (hours + minutes + seconds == 0)
            cResult += String.format("%d мс.", milliseconds);

        return cResult;
    }
}
