/*
 * Reads delimited text from a stream and returns the fields of all lines in one flat list, without
 * row boundaries. Defaults are UTF-8, a comma separator and no header line. readRows closes the
 * stream when done, so a reader can be read only once.
 */
package org.ralrabex.shield.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvReader {

    private static final Charset defaultCharset = StandardCharsets.UTF_8;

    private final InputStream stream;

    private Charset charset;

    private String separator;

    private boolean hasHeader;

    public CsvReader(final InputStream stream) {
        this.stream = stream;

        this.charset = CsvReader.defaultCharset;
        this.separator = ",";
        this.hasHeader = false;
    }

    public List readRows() {
        List rows = new ArrayList();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(this.stream, this.charset));
        boolean first = true;
        String line;
        String[] fields;
        try {
            while ((line = reader.readLine()) != null) {
                // Only the very first line can be skipped as a header.
                if (first) {
                    first = false;
                    if (this.hasHeader) {
                        // skip the first line
                        continue;
                    }
                }

                // split treats the separator as a regular expression and drops trailing empty
                // fields, so "a,b,," gives a and b, and an empty line gives one empty string.
                fields = line.split(this.separator);
                rows.addAll(Arrays.asList(fields));
            }
        } catch (IOException e) {
            // I/O errors come out unchecked with the cause in the message; the finally block still
            // closes the stream.
            throw new RuntimeException("Error in reading CSV file: " + e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                throw new RuntimeException("Error while closing input stream: " + e);
            }
        }

        LogHelper.logDebug("shieldx_csvFile", "read: " + rows.size());
        return rows;
    }

}
