/*
 * Computes when the next rollover check is due: one minute past midnight on the day after the
 * given moment, in the default time zone.
 */
package com.h3c.oasis.o2oserver.log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class CheckDateCalendar extends GregorianCalendar {
    private static final long serialVersionUID = 6690670808981445476L;

    public long nextCheckMillis(Date now) {
        return nextCheckDate(now).getTime();
    }

    private Date nextCheckDate(Date now) {
        this.setTime(now);
        this.set(Calendar.MILLISECOND, 0);
        this.set(Calendar.SECOND, 0);
        // Minute 1, not 0: a call at 15:30 yields 00:01:00.000 on the next day.
        this.set(Calendar.MINUTE, 1);
        this.set(Calendar.HOUR_OF_DAY, 0);
        this.add(Calendar.DAY_OF_MONTH,1);
        return this.getTime();
    }

}
