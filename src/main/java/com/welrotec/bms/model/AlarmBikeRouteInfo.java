package com.welrotec.bms.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An alarmed bike's route for AlarmRouteActivity: every alarm in order (alarmList) and the same
 * alarms with one entry per site (siteList).
 */
public class AlarmBikeRouteInfo implements Serializable {
    public String bikename;
    public String bike_img;
    public ArrayList<AlarmSite> alarmList;
    public ArrayList<AlarmSite> siteList;

    public AlarmBikeRouteInfo(String bikename, String bikeImg, ArrayList<AlarmSite> alarmList,
            ArrayList<AlarmSite> siteList) {
        this.bikename = bikename;
        this.bike_img = bikeImg;
        this.alarmList = alarmList;
        this.siteList = siteList;
    }
}
