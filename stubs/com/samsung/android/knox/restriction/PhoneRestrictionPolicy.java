// Stand-in for the Knox SDK's PhoneRestrictionPolicy: keeps the stand-in device's call/SMS/MMS
// permissions, limits and number patterns (regular expressions; added patterns are joined with
// "|"). A number may ring when it matches no restriction pattern or matches an exception pattern.
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PhoneRestrictionPolicy {
    private static final String IN_CALL = "inCall", IN_SMS = "inSms", OUT_CALL = "outCall", OUT_SMS = "outSms";

    private final Map<String, Boolean> allowed = new HashMap<>();
    private final Map<String, String> restrictions = new HashMap<>();
    private final Map<String, String> exceptions = new HashMap<>();
    private final Map<String, int[]> limits = new HashMap<>();
    private final Map<Integer, Boolean> rcs = new HashMap<>();
    private int callCount;
    private int smsCount;
    private final EnterpriseDeviceManager device;

    public PhoneRestrictionPolicy(EnterpriseDeviceManager device) {
        this.device = device;
    }

    private synchronized boolean set(String key, boolean allow) {
        device.checkLicense();
        allowed.put(key, allow);
        return true;
    }

    private synchronized boolean get(String key) {
        device.checkLicense();
        return allowed.getOrDefault(key, true);
    }

    private synchronized boolean addPattern(Map<String, String> patterns, String key, String pattern) {
        device.checkLicense();
        if (pattern == null || pattern.isEmpty()) {
            return false;
        }
        try {
            Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            return false;
        }
        String old = patterns.get(key);
        patterns.put(key, old == null ? pattern : old + "|" + pattern);
        return true;
    }

    private synchronized String getPattern(Map<String, String> patterns, String key) {
        device.checkLicense();
        return patterns.getOrDefault(key, "");
    }

    private synchronized boolean removePattern(Map<String, String> patterns, String key) {
        device.checkLicense();
        patterns.remove(key);
        return true;
    }

    private synchronized boolean setLimit(String key, int byDay, int byWeek, int byMonth) {
        device.checkLicense();
        if (byDay < 0 || byWeek < 0 || byMonth < 0) {
            return false;
        }
        limits.put(key, new int[]{byDay, byWeek, byMonth});
        return true;
    }

    public boolean canIncomingCall(String number) {
        device.checkLicense();
        if (number == null) {
            return false;
        }
        String restriction = getPattern(restrictions, IN_CALL);
        String exception = getPattern(exceptions, IN_CALL);
        return restriction.isEmpty() || !number.matches(restriction)
                || (!exception.isEmpty() && number.matches(exception));
    }

    public boolean addIncomingCallRestriction(String pattern) {
        return addPattern(restrictions, IN_CALL, pattern);
    }

    public boolean addIncomingSmsRestriction(String pattern) {
        return addPattern(restrictions, IN_SMS, pattern);
    }

    public boolean addIncomingCallExceptionPattern(String pattern) {
        return addPattern(exceptions, IN_CALL, pattern);
    }

    public boolean addIncomingSmsExceptionPattern(String pattern) {
        return addPattern(exceptions, IN_SMS, pattern);
    }

    public boolean removeIncomingCallRestriction() {
        return removePattern(restrictions, IN_CALL);
    }

    public boolean removeIncomingSmsRestriction() {
        return removePattern(restrictions, IN_SMS);
    }

    public boolean removeIncomingCallExceptionPattern() {
        return removePattern(exceptions, IN_CALL);
    }

    public boolean removeIncomingSmsExceptionPattern() {
        return removePattern(exceptions, IN_SMS);
    }

    public String getIncomingCallRestriction(boolean allAdmins) {
        return getPattern(restrictions, IN_CALL);
    }

    public String getIncomingSmsRestriction(boolean allAdmins) {
        return getPattern(restrictions, IN_SMS);
    }

    public String getOutgoingCallRestriction(boolean allAdmins) {
        return getPattern(restrictions, OUT_CALL);
    }

    public String getOutgoingSmsRestriction(boolean allAdmins) {
        return getPattern(restrictions, OUT_SMS);
    }

    public String getIncomingCallExceptionPatterns() {
        return getPattern(exceptions, IN_CALL);
    }

    public String getIncomingSmsExceptionPatterns() {
        return getPattern(exceptions, IN_SMS);
    }

    public String getOutgoingCallExceptionPatterns() {
        return getPattern(exceptions, OUT_CALL);
    }

    public String getOutgoingSmsExceptionPatterns() {
        return getPattern(exceptions, OUT_SMS);
    }

    public boolean enableLimitNumberOfCalls(boolean enable) {
        return set("limitCalls", enable);
    }

    public boolean enableLimitNumberOfSms(boolean enable) {
        return set("limitSms", enable);
    }

    public boolean setLimitOfIncomingCalls(int byDay, int byWeek, int byMonth) {
        return setLimit(IN_CALL, byDay, byWeek, byMonth);
    }

    public boolean setLimitOfOutgoingCalls(int byDay, int byWeek, int byMonth) {
        return setLimit(OUT_CALL, byDay, byWeek, byMonth);
    }

    public boolean setLimitOfIncomingSms(int byDay, int byWeek, int byMonth) {
        return setLimit(IN_SMS, byDay, byWeek, byMonth);
    }

    public boolean setLimitOfOutgoingSms(int byDay, int byWeek, int byMonth) {
        return setLimit(OUT_SMS, byDay, byWeek, byMonth);
    }

    public synchronized boolean resetCallsCount() {
        device.checkLicense();
        callCount = 0;
        return true;
    }

    public synchronized boolean resetSmsCount() {
        device.checkLicense();
        smsCount = 0;
        return true;
    }

    public boolean allowCallerIDDisplay(boolean allow) {
        return set("callerId", allow);
    }

    public boolean isCallerIDDisplayAllowed() {
        return get("callerId");
    }

    public boolean allowCopyContactToSim(boolean allow) {
        return set("copyContactToSim", allow);
    }

    public boolean isCopyContactToSimAllowed() {
        return get("copyContactToSim");
    }

    public boolean allowIncomingMms(boolean allow) {
        return set("inMms", allow);
    }

    public boolean isIncomingMmsAllowed() {
        return get("inMms");
    }

    public boolean allowOutgoingMms(boolean allow) {
        return set("outMms", allow);
    }

    public boolean isOutgoingMmsAllowed() {
        return get("outMms");
    }

    public boolean allowIncomingSms(boolean allow) {
        return set(IN_SMS, allow);
    }

    public boolean isIncomingSmsAllowed() {
        return get(IN_SMS);
    }

    public boolean allowOutgoingSms(boolean allow) {
        return set(OUT_SMS, allow);
    }

    public boolean isOutgoingSmsAllowed() {
        return get(OUT_SMS);
    }

    /** 0 when applied. */
    public synchronized int setRCSEnabled(int feature, boolean enable) {
        device.checkLicense();
        rcs.put(feature, enable);
        return 0;
    }

    public synchronized boolean isRCSEnabled(int feature) {
        device.checkLicense();
        return rcs.getOrDefault(feature, true);
    }
}
