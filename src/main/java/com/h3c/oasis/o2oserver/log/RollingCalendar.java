package com.h3c.oasis.o2oserver.log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Same computation as CheckDateCalendar.
 */
class RollingCalendar extends GregorianCalendar {
    private static final long serialVersionUID = 6690670808981445476L;

    public long getNextCheckMillis(Date now) {
        return getNextCheckDate(now).getTime();
    }

    private Date getNextCheckDate(Date now) {
        this.setTime(now);
        this.set(Calendar.MILLISECOND, 0);
        this.set(Calendar.SECOND, 0);
        // One minute after midnight of the following day; milliseconds and seconds are cleared
        // first.
        this.set(Calendar.MINUTE, 1);
        this.set(Calendar.HOUR_OF_DAY, 0);
        this.add(Calendar.DAY_OF_MONTH, 1);
        return this.getTime();
    }

}
