/*
 * Mutable holder for one firewall rule or log entry as displayed by FirewallLogAdapter, which
 * reads host, name, port, records, kind, action, direction and protocol. Fields are filled one by
 * one through setters. id, flags, note, detail, category, status, count, source and destination
 * have setters but no getters here.
 */
package app.firewall;

import java.util.List;

public class FirewallEntry {

    private int id;
    private String host;
    private String name;
    private int protocol;
    private String port;
    private int flags;
    private int direction;
    private String destination;
    private int kind;
    private int action;
    private String source;
    private String detail;
    private List records;
    private String note;
    private int category;
    private int status;
    private int count;

    /**
     * Never returns null: a missing host becomes an empty string, so callers can call equals on
     * the result directly, as buildPrimaryText does with "*".
     */
    public String getHost() {
        return host == null ? "" : host;
    }
    /**
     * May return null; the adapter checks for null before reading the size.
     */
    public List getRecords() {
        return records;
    }
    public String getName() {
        return name;
    }
    /**
     * Package-private and read by the adapter: for kind 1 a value of 1 selects the IPv6 label, and
     * for kind 2 zero gives the outbound label and any other value the inbound one.
     */
    int getDirection() {
        return direction;
    }
    int getProtocol(){
        return protocol;
    }
    public String getPort(){
        return port;
    }
    public int getAction() {
        return action;
    }
    public int getKind() {
        return kind;
    }
    public void setHost(String host) {
        this.host = host;
    }
    public void setRecords(List records) {
        this.records = records;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
}
