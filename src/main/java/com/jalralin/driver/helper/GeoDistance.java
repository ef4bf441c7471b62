/*
 * Computes the great-circle distance between two latitude/longitude points given in degrees, using
 * the haversine formula on a sphere of radius 6371 km. The three methods share the same steps and
 * differ only in unit and rounding: plain kilometres, kilometres to one decimal, and metres to one
 * decimal.
 */
package com.jalralin.driver.helper;

public class GeoDistance {
    // Mean Earth radius in kilometres
    private static final int earthRadius = 6371;

    public static double haversineKm(double latOne, double lonOne, double latTwo, double longTwo) {
        double distanceLat = Math.toRadians(latTwo - latOne);
        double distanceLon = Math.toRadians(longTwo - lonOne);
        double haversine = Math.sin(distanceLat / 2) * Math.sin(distanceLat / 2) +
                Math.cos(Math.toRadians(latOne)) * Math.cos(Math.toRadians(latTwo)) *
                        Math.sin(distanceLon / 2) * Math.sin(distanceLon / 2);
        // atan2 of sqrt(h) and sqrt(1 - h) gives the central angle in radians, and it stays
        // defined when h reaches 1 for antipodal points.
        double degree = 2 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine));
        double calculatedDistance = earthRadius * degree;
        return calculatedDistance;
    }

    public static double haversineKmRounded(double latOne, double lonOne, double latTwo, double longTwo) {
        double distanceLat = Math.toRadians(latTwo - latOne);
        double distanceLon = Math.toRadians(longTwo - lonOne);
        double haversine = Math.sin(distanceLat / 2) * Math.sin(distanceLat / 2) +
                Math.cos(Math.toRadians(latOne)) * Math.cos(Math.toRadians(latTwo)) *
                        Math.sin(distanceLon / 2) * Math.sin(distanceLon / 2);
        double degree = 2 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine));
        double calculatedDistance = earthRadius * degree;
        // For two points one degree of latitude apart, the angle is 0.017453 rad and 6371 ×
        // 0.017453 = 111.195 km, returned as 111.2.
        return Math.round(calculatedDistance * 10) / 10.0;
    }

    public static double haversineMeters(double latOne, double lonOne, double latTwo, double longTwo) {
        double distanceLat = Math.toRadians(latTwo - latOne);
        double distanceLon = Math.toRadians(longTwo - lonOne);
        double haversine = Math.sin(distanceLat / 2) * Math.sin(distanceLat / 2) +
                Math.cos(Math.toRadians(latOne)) * Math.cos(Math.toRadians(latTwo)) *
                        Math.sin(distanceLon / 2) * Math.sin(distanceLon / 2);
        double degree = 2 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine));
        double calculatedDistance = earthRadius * degree * 1000;
        // The same example gives 111194.9 m. Math.round works on the value times ten, so a half
        // rounds up to the next tenth.
        return Math.round(calculatedDistance * 10) / 10.0;
    }
}
