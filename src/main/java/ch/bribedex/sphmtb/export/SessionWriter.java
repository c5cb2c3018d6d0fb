/*
 * Defines the steps a session exporter goes through: prepare with a stream, header, begin, each
 * location, end and footer, then close; getExtension gives the suffix for the output file.
 */
package ch.bribedex.sphmtb.export;

import android.content.Context;
import android.location.Location;

import ch.bribedex.sphmtb.content.Session;

import java.io.OutputStream;

/**
 * Interface for a standardized handler of traces export.
 */
public interface SessionWriter {
    public String getExtension();

    public void prepare(Context context, OutputStream outputStream);

    public void close();

    public void writeHeader(Session session);

    public void writeFooter();

    public void writeBeginSession(Session session, Location location);

    public void writeLocation(Location location);

    public void writeEndSession(Session session, Location location);
}
