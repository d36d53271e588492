/*
 * A public field holder for one data packet; each Date field holds its creation time until a
 * packet sets it.
 */
package mldt;

import java.util.Date;

/** One data packet of the meter, as ProbeMonitor.parseDeviceData fills it. */
public final class OneShot {
   public float ex, ey, ez, eiso, eavg, emax, temper, vbatt, Espt, alarmThresh;
   public int shiftFlag, SpatialCnt, infoSnap, tavg, pNProbe, sNProbe, currentUnit, flagAcq, battLevel;
   public boolean modeFlag, alarmFlag, backLightStat, buzzerStat, avgGood, flagFilter, flagGps, gpsLocked;
   public Date dateMax = new Date(), rtc_Counter = new Date(), prodDateProbe = new Date(),
      testDateProbe = new Date(), gpsDate = new Date();
   public String gpsLAT, gpsLONG, gpsDATE, gpsTIME;
}
