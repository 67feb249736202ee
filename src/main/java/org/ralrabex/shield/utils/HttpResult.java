/*
 * Mutable record of one HTTP reply, holding its status, body, headers and the request URL and
 * parameters, all filled through setters. decodeBody removes non-ASCII characters before decoding
 * the body with TextCodec. If decoding fails it logs the request details and returns "-".
 * isSuccess and isValidResponse judge a reply by its status and body length.
 */
package org.ralrabex.shield.utils;

import codec.TextCodec;

import java.io.File;
import java.net.HttpURLConnection;

public class HttpResult {
    private int statusCode;
    private String body;
    private String responseMessage;
    private String url;
    private String cfCache;
    private int contentLength;
    private String extraInfo;
    private String params;
    private File file;

    public static String stripNonAscii(String input) {
        // Removes every character outside code points 0 to 127, so "aé1" becomes "a1".
        return input.replaceAll("[^\\x00-\\x7F]", "");
    }

    public String getCfCache() {
        return cfCache;
    }

    public int getContentLength() {
        return contentLength;
    }

    public File getFile() {
        return file;
    }
    public String getParams() {
        return params;
    }

    public String decodeBody() {
        String result = "";

        try {
            String decoded = stripNonAscii(this.body);
            // The body has already been reduced to ASCII here, so only TextCodec's own
            // IllegalArgumentException is expected and handled.
            result = TextCodec.decode(decoded);
        } catch (java.lang.IllegalArgumentException e) {
            LogHelper.logError("shieldx_networkReply",  "NON-ASCII in: " + getUrl() + " Params: " + getParams() + "Code: " + getStatusCode() + " Length: " +
                            getContentLength() + " CF-Cache: " + getCfCache() + "ResponseMessage: " + getResponseMessage());
            result = "-";
        }

        return  result;
    }
    public int getStatusCode() {
        return statusCode;
    }
    public String getResponseMessage() {
        return responseMessage;
    }
    public String getUrl() {
        // A null URL is replaced with "-" and stored, so later calls and the log line in
        // decodeBody see "-".
        if (url == null) {
            url = "-";
        }

        return url;
    }

    public void setCfCache(String cfCache) {
        this.cfCache = cfCache;

    }
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;

    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }
    public void setFile(File file) {
        this.file = file;
    }
    public void setParams(String params) {
        this.params = params;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public boolean isSuccess() {
        LogHelper.logDebug("shieldx_networkReply", "Response Code: "  + this.statusCode);
        // Codes from 200 to 399 pass, so a 302 counts as success and a 404 does not.
        return this.statusCode >= HttpURLConnection.HTTP_OK && this.statusCode < 400;
    }

    public boolean isValidResponse(int responseLength) {
        LogHelper.logDebug("shieldx_networkReply", "Response Length: " + this.body.length());
        // The length check comes first. With responseLength 10, a nine-character body returns
        // false without looking at the status.
        if (this.body.length() >= responseLength) {
            return this.isSuccess();
        }

        return false;
    }

}
