/*
 * Fetches directions as XML from the public Directions web service and turns them into a list of
 * map points. fetchDirections builds the request from two coordinates and a travel mode, sends it
 * with a new HTTP client and parses the body into a DOM Document, or returns null on any failure.
 * parseSteps walks each step element of that Document, using indexOfNode to find children by name
 * and decodePolyline to expand each step's encoded path. parseSteps needs a non-null Document.
 */
package com.jalralin.driver.util;

import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectionsClient {

    /**
     * Coordinates are appended with Java's default double formatting, so 55.75 and 37.61 give
     * origin=55.75,37.61, and mode is appended as given. Every exception is printed and swallowed,
     * so null means nothing could be fetched or parsed.
     */
    public Document fetchDirections(LatLng startLatLng, LatLng endLatLng, String mode) {
        Document doc = null;
        String url = "http://maps.googleapis.com/maps/api/directions/xml?" +
                "origin=" + startLatLng.latitude + "," + startLatLng.longitude + "&" +
                "destination=" + endLatLng.latitude + "," + endLatLng.longitude + "&" +
                "sensor=false&units=metric&mode=" + mode;

        HttpClient xmlClient = new DefaultHttpClient();
        InputStream in = null;
        try {
            cz.msebera.android.httpclient.protocol.BasicHttpContext responseHandler = new cz.msebera.android.httpclient.protocol.BasicHttpContext();
            in = xmlClient.execute(new HttpPost(url), responseHandler).getEntity().getContent();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Some parsers do not support this feature; the exception is ignored and parsing goes
            // on with the factory defaults.
            try {
                // Reject DOCTYPE declarations so no external entities are resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            doc = factory.newDocumentBuilder().parse(in);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // in stays null when execute or getContent failed, so there is nothing to close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            xmlClient.getConnectionManager().shutdown();
        }

        return doc;
    }

    /**
     * Per step, adds start_location, then each decoded polyline point, then end_location, so
     * neighbouring entries can repeat a coordinate. No step elements gives an empty list. If a
     * step lacks a named child, indexOfNode gives -1, item returns null, and a
     * NullPointerException leaves this method.
     */
    public ArrayList parseSteps(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        NodeList stepArr = doc.getElementsByTagName("step");

        if (stepArr.getLength() > 0) {
            for (int iStep = 0; iStep < stepArr.getLength(); iStep++) {
                Node node = stepArr.item(iStep);
                NodeList childNodes = node.getChildNodes();

                Node locNode = childNodes.item(indexOfNode(childNodes, "start_location"));
                NodeList locChildNodes = locNode.getChildNodes();
                double lat = Double.parseDouble(locChildNodes.item(indexOfNode(locChildNodes, "lat")).getTextContent());
                double lng = Double.parseDouble(locChildNodes.item(indexOfNode(locChildNodes, "lng")).getTextContent());
                points.add(new LatLng(lat, lng));

                Node polylineNode = childNodes.item(indexOfNode(childNodes, "polyline"));
                NodeList polylineChildNodes = polylineNode.getChildNodes();
                ArrayList<LatLng> step = decodePolyline(polylineChildNodes.item(indexOfNode(polylineChildNodes, "points")).getTextContent());
                for (int iPoint = 0; iPoint < step.size(); iPoint++) {
                    points.add(new LatLng(step.get(iPoint).latitude, step.get(iPoint).longitude));
                }

                Node endNode = childNodes.item(indexOfNode(childNodes, "end_location"));
                NodeList endChildNodes = endNode.getChildNodes();
                lat = Double.parseDouble(endChildNodes.item(indexOfNode(endChildNodes, "lat")).getTextContent());
                lng = Double.parseDouble(endChildNodes.item(indexOfNode(endChildNodes, "lng")).getTextContent());
                points.add(new LatLng(lat, lng));
            }
        }

        return points;
    }

    /**
     * Matches direct children by exact name and returns the first index, or -1; whitespace text
     * nodes are named #text, so they never match.
     */
    private int indexOfNode(NodeList nodes, String name) {

        for (int n = 0; n < nodes.getLength(); n++) {
            if (nodes.item(n).getNodeName().equals(name))
                return n;
        }

        return -1;
    }

    // Decodes an encoded polyline string into a list of points
    private ArrayList decodePolyline(String polyline) {
        // Each point is two signed deltas, latitude then longitude; lat and lng keep running sums
        // in units of 0.00001 degrees.
        ArrayList<LatLng> points = new ArrayList<>();
        int idx = 0;
        int len = polyline.length();
        int lat = 0;
        int lng = 0;
        int b;

        while (idx < len) {
            int res = 0;
            int shift = 0;

            // A character minus 63 gives six bits: the low five are data at growing 5-bit offsets,
            // and the 32 bit means another chunk follows. 'A' (65) gives b = 2, so res = 2 and the
            // loop ends.
            do {
                b = polyline.charAt(idx++) - 63;
                res |= (b & 31) << shift;
                shift += 5;
            } while (b >= 32);
            // The lowest bit is the sign: res = 2 gives +1, while '@' gives res = 1, which becomes
            // ~0 = -1.
            int latchr = (res & 1) != 0 ? ~(res >> 1) : res >> 1;
            lat += latchr;

            int res2 = 0;
            int shift2 = 0;

            do {
                b = polyline.charAt(idx++) - 63;
                res2 |= (b & 31) << shift2;
                shift2 += 5;
            } while (b >= 32);
            int lngchr = (res2 & 1) != 0 ? ~(res2 >> 1) : res2 >> 1;
            lng += lngchr;
            // A running sum of 3850000 becomes 38.5 degrees.
            points.add(new LatLng(lat / 100000D, lng / 100000D));
        }

        return points;
    }

}//public class DirectionsClient
