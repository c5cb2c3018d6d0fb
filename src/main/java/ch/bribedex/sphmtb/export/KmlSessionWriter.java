/*
 * Writes a recorded session as a KML document with a Google Earth gx:Track, printing the XML line
 * by line to a stream. The calls must come in this order: prepare, writeHeader, writeBeginSession,
 * writeLocation once per point, writeEndSession, writeFooter, then close, since each method opens
 * elements that a later one closes. writeHeader opens the Document and defines the track, start
 * and end styles that later placemarks reference by id. All write methods share the one
 * PrintWriter and do nothing while it is null, that is before prepare and after close.
 */
package ch.bribedex.sphmtb.export;

import android.content.Context;
import android.location.Location;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.content.Session;
import ch.bribedex.sphmtb.util.StringUtils;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Produces KML files. Currently the format is "gx:Track" aka "Google Earth
 * Track extension 2.2".
 */
public class KmlSessionWriter implements SessionWriter {
    /** The writer we have to work to */
    private PrintWriter printWriter;
    /** The context used to read localized strings */
    private Context context;

    /** The normal track-icon. */
    private static final String TRACK_ICON = "http://earth.google.com/images/kml-icons/track-directional/track-0.png";

    /** Small arrow pos right */
    private static final int ICON_X_POS = 32;
    /** Small arrow pos top */
    private static final int ICON_Y_POS = 1;

    /** The name of the starting point's style */
    private static final String START_STYLE = "start";

    /** The name of the ending point's style */
    private static final String END_STYLE = "end";

    /** The normal start icon */
    private static final String START_ICON = "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png";
    /** The normal end icon */
    private static final String END_ICON = "http://maps.google.com/mapfiles/kml/paddle/red-circle.png";

    /**
     * Id of the line and icon style defined in writeHeader; the multitrack refers to it as
     * "#track".
     */
    private static final String TRACK_STYLE = "track";

    /**
     * File suffix for the exported file, without a leading dot.
     */
    public String getExtension() {
        return "kml";
    }

    /**
     * Initializes the writer.
     *
     * @param context
     *            android application component to be used
     * @param outputStream
     *            the stream to write to
     */
    public void prepare(Context context, OutputStream outputStream) {
        // Each call replaces the writer without flushing the previous one, so prepare once per
        // export.
        this.printWriter = new PrintWriter(outputStream);
        this.context = context;
    }

    /**
     * Closes the writer, if one is open.
     */
    public void close() {
        // Only flushes and drops the writer; the underlying stream is not closed here, so the
        // caller must close it. A second call is a no-op.
        if (this.printWriter != null) {
            this.printWriter.flush();
            this.printWriter = null;
        }
    }

    /**
     * Header with some common styles.
     */
    public void writeHeader(Session session) {
        // Opens the kml root and Document elements, which stay open until writeFooter.
        if (this.printWriter != null) {
            this.printWriter.println("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
            this.printWriter
                    .println("<n0:kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:n0=\"http://www.opengis.net/kml/2.2\">");
            this.printWriter.println("\t<Document>");
            this.printWriter.println("\t\t<description>SportPlusHealth</description>");
            // The session name goes through formatCData so text such as "&" or "<" in it cannot
            // break the XML.
            this.printWriter.println("\t\t<name>" + StringUtils.formatCData(session.getSessionName()) + "</name>");
            this.printWriter.println("\t\t<Style id=\"" + TRACK_STYLE + "\">");
            this.printWriter.println("\t\t\t<LineStyle><color>FFF09614</color><width>7</width></LineStyle>");
            this.printWriter.println("\t\t\t<IconStyle>");
            this.printWriter.println("\t\t\t\t<scale>1.3</scale>");
            this.printWriter.println("\t\t\t\t<Icon><href>" + TRACK_ICON + "</href></Icon>");
            // The hotspot is the point of the icon, in pixels, that is anchored on the coordinate;
            // the same offset is used for all three styles.
            this.printWriter.println("\t\t\t\t<hotSpot x=\"" + ICON_X_POS + "\" y=\"" + ICON_Y_POS + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
            this.printWriter.println("\t\t\t</IconStyle>");
            this.printWriter.println("\t\t</Style>");
            this.printWriter.println("\t\t<Style id=\"" + START_STYLE + "\"><IconStyle>");
            this.printWriter.println("\t\t\t<scale>1.3</scale>");
            this.printWriter.println("\t\t\t<Icon><href>" + START_ICON + "</href></Icon>");
            this.printWriter.println("\t\t\t<hotSpot x=\"" + ICON_X_POS + "\" y=\"" + ICON_Y_POS + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
            this.printWriter.println("\t\t</IconStyle></Style>");
            this.printWriter.println("\t\t<Style id=\"" + END_STYLE + "\"><IconStyle>");
            this.printWriter.println("\t\t\t<scale>1.3</scale>");
            this.printWriter.println("\t\t\t<Icon><href>" + END_ICON + "</href></Icon>");
            this.printWriter.println("\t\t\t<hotSpot x=\"" + ICON_X_POS + "\" y=\"" + ICON_Y_POS + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
            this.printWriter.println("\t\t</IconStyle></Style>");
        }
    }

    public void writeBeginSession(Session session, Location location) {
        if (this.printWriter != null) {
            // The label is uppercased with the device's configured locale, so locale-specific case
            // rules apply to the localized text.
            String deptTxt = this.context.getString(R.string.various_departure)
                    .toUpperCase(this.context.getResources().getConfiguration().locale);
            this.printWriter.println("\t\t<Placemark>");
            this.printWriter.println("\t\t\t<name>" + StringUtils.formatCData(deptTxt) + "</name>");
            this.printWriter.println("\t\t\t<TimeStamp><when>" + StringUtils.formatDateTimeIso8601(location.getTime() * 1000)
                    + "</when></TimeStamp>");
            this.printWriter.println("\t\t\t<styleUrl>#" + START_STYLE + "</styleUrl>");
            this.printWriter.println("\t\t\t<Point>");
            // Point coordinates use commas, e.g. longitude 7.5, latitude 46.9 and altitude 540.0
            // give "7.5,46.9,540.0".
            this.printWriter.println("\t\t\t\t<coordinates>" + formatLocation(location, ",") + "</coordinates>");
            this.printWriter.println("\t\t\t</Point>");
            this.printWriter.println("\t\t</Placemark>");
            // This placemark, the MultiTrack and the gx:Track stay open so that writeLocation can
            // append points; writeEndSession closes all three.
            this.printWriter.println("\t\t<Placemark id=\"tour\">");
            this.printWriter.println("\t\t\t<description><![CDATA[]]></description>");
            this.printWriter.println("\t\t\t<gx:MultiTrack>");
            // clampToGround makes viewers draw the track on the terrain, so any altitude in the
            // points is not used for display.
            this.printWriter.println("\t\t\t\t<altitudeMode>clampToGround</altitudeMode>");
            this.printWriter.println("\t\t\t\t<styleUrl>#" + TRACK_STYLE + "</styleUrl>");
            this.printWriter.println("\t\t\t\t<gx:Track>");
        }
    }

    public void writeLocation(Location location) {
        if (this.printWriter != null) {
            // Inside gx:Track the coordinate is space separated, e.g. "7.5 46.9 540.0", unlike the
            // comma form in Point.
            this.printWriter.println("\t\t\t\t\t<gx:coord>" + formatLocation(location, " ") + "</gx:coord>");
            this.printWriter.println("\t\t\t\t\t<when>" + StringUtils.formatDateTimeIso8601(location.getTime() * 1000) + "</when>");
        }
    }

    public void writeEndSession(Session session, Location location) {
        if (this.printWriter != null) {
            // Closes, innermost first, the three elements that writeBeginSession left open.
            this.printWriter.println("\t\t\t\t</gx:Track>");
            // With interpolate 0, separate tracks in the MultiTrack are not joined by a connecting
            // line.
            this.printWriter.println("\t\t\t\t<interpolate>0</interpolate>");
            this.printWriter.println("\t\t\t</gx:MultiTrack>");
            this.printWriter.println("\t\t\t<name></name>");
            this.printWriter.println("\t\t\t<gx:balloonVisibility>0</gx:balloonVisibility>");
            this.printWriter.println("\t\t\t<visibility>1</visibility>");
            this.printWriter.println("\t\t</Placemark>");

            // Built the same way as the departure label, so the same locale rule applies.
            String arrTxt = this.context.getString(R.string.various_arrival)
                    .toUpperCase(this.context.getResources().getConfiguration().locale);
            this.printWriter.println("\t\t<Placemark>");
            this.printWriter.println("\t\t\t<name>" + StringUtils.formatCData(arrTxt) + "</name>");
            this.printWriter.println("\t\t\t<TimeStamp><when>" + StringUtils.formatDateTimeIso8601(location.getTime() * 1000)
                    + "</when></TimeStamp>");
            this.printWriter.println("\t\t\t<styleUrl>#" + END_STYLE + "</styleUrl>");
            this.printWriter.println("\t\t\t<Point>");
            this.printWriter.println("\t\t\t\t<coordinates>" + formatLocation(location, ",") + "</coordinates>");
            this.printWriter.println("\t\t\t</Point>");
            this.printWriter.println("\t\t</Placemark>");
        }
    }

    public void writeFooter() {
        if (this.printWriter != null) {
            // Closes the Document and root opened in writeHeader; the output is only well-formed
            // if writeEndSession ran before this.
            this.printWriter.println("\t</Document>");
            this.printWriter.println("</n0:kml>");
        }
    }

    /**
     * Format location for kml.
     *
     * @param location
     *            the location to be formatted
     * @param separator
     *            the separator to be used
     * @return the formatted location
     */
    private String formatLocation(Location location, String separator) {
        // Longitude comes first, as KML expects, then latitude; altitude is appended only when the
        // location has one. Without altitude the result is "7.5,46.9".
        StringBuffer sb = new StringBuffer();
        sb.append(location.getLongitude() + separator + location.getLatitude());

        if (location.hasAltitude()) {
            sb.append(separator + location.getAltitude());
        }
        return sb.toString();
    }
}
