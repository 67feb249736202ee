package org.ralrabex.shield.utils;

import android.content.Context;

import app.knox.KnoxPhone;

/**
 * Reads the phone rules for PhoneActivity and keeps the call and SMS switches of FeaturesActivity.
 * The rule getters return the Knox phone policy's patterns, several joined with "|"; PhoneActivity
 * writes them through KnoxPhone. Their order in PhoneActivity.loadRules gives each list its row
 * type (1 incoming, 2 outgoing), mode (1 call, 2 SMS) and action (1 block, 2 allow).
 */
public class PhoneUtils {
    private final KnoxPhone phone;
    private final AppPrefs settings;

    public PhoneUtils(Context context) {
        phone = new KnoxPhone(context);
        settings = new AppPrefs(context);
    }

    /** Blocked incoming calls. */
    public String getSmsState() {
        return phone.getIncomingCallRestriction();
    }

    /** Allowed incoming calls. */
    public String getCallState() {
        return phone.getIncomingCallExceptionPatterns();
    }

    /** Blocked outgoing calls. */
    public String getSmsLog() {
        return phone.getOutgoingCallRestriction();
    }

    /** Allowed outgoing calls. */
    public String getCallLog() {
        return phone.getOutgoingCallExceptionPatterns();
    }

    /** Blocked incoming SMS. */
    public String getBlockedSms() {
        return phone.getIncomingSmsRestriction();
    }

    /** Allowed incoming SMS. */
    public String getBlockedCalls() {
        return phone.getIncomingSmsExceptionPatterns();
    }

    /** Blocked outgoing SMS. */
    public String getFilterState() {
        return phone.getOutgoingSmsRestriction();
    }

    /** Allowed outgoing SMS. */
    public String getContactsList() {
        return phone.getOutgoingSmsExceptionPatterns();
    }

    public boolean isPhoneFlag() {
        return settings.readBoolean("phoneFlag");
    }

    public void setPhoneFlag(boolean enabled) {
        settings.writeBoolean(enabled, "phoneFlag");
    }

    public boolean isCallsEnabled() {
        return settings.readBoolean("blockCalls");
    }

    public void setCallsEnabled(boolean enabled) {
        settings.writeBoolean(enabled, "blockCalls");
    }

    public boolean isNotifyEnabled() {
        return settings.readBoolean("notifyMe");
    }

    public void setNotifyEnabled(boolean enabled) {
        settings.writeBoolean(enabled, "notifyMe");
    }

    public boolean isAlertEnabled() {
        return settings.readBoolean("signalAlert");
    }

    public void setAlertEnabled(boolean enabled) {
        settings.writeBoolean(enabled, "signalAlert");
    }

    public boolean isBlockHidden() {
        return settings.readBoolean("blockHidden");
    }

    public void setBlockHidden(boolean enabled) {
        settings.writeBoolean(enabled, "blockHidden");
    }

    public boolean isBlockAnonymous() {
        return settings.readBoolean("blockAnonymous");
    }

    public void setBlockAnonymous(boolean enabled) {
        settings.writeBoolean(enabled, "blockAnonymous");
    }

    public boolean isBlockUnknown() {
        return settings.readBoolean("blockUnknown");
    }

    public void setBlockUnknown(boolean enabled) {
        settings.writeBoolean(enabled, "blockUnknown");
    }

    public boolean isSmsEnabled() {
        return settings.readBoolean("blockAllSms");
    }

    public void setSmsEnabled(boolean enabled) {
        settings.writeBoolean(enabled, "blockAllSms");
    }
}
