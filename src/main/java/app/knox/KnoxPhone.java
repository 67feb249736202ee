/*
 * Wraps the Knox PhoneRestrictionPolicy for calls, SMS, MMS, RCS and caller ID. It offers read
 * queries, allow/deny switches, number-pattern restrictions and exception patterns, and count
 * limits with counter resets. The constructor fetches the device manager and the policy after
 * KnoxBase has run, and each method then works through that single phonePolicy field. Many
 * versioned calls are guarded by checkApiLevel with the minimum level for that API, while the
 * pattern, limit and reset methods call the policy directly. Results are flattened to booleans or
 * strings, and a failure becomes false, true or the literal "Error" depending on the method.
 */
package app.knox;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

public class KnoxPhone extends KnoxBase {

    /**
     * Both fields are set once in the constructor, whether or not knoxActive is true, and are
     * never refreshed afterwards.
     */
    EnterpriseDeviceManager deviceManager;
    PhoneRestrictionPolicy phonePolicy;

    public KnoxPhone(Context context) {
        super(context);
        deviceManager = EnterpriseDeviceManager.getInstance(this.context);
        phonePolicy = deviceManager.getPhoneRestrictionPolicy();
    }

    /**
     * Needs API level 24. Below that level, or on a SecurityException, RCS is reported as not
     * allowed. The first argument 1 is the same value setRcsEnabled passes, so both methods
     * address the same RCS setting.
     */
    public boolean isRcsAllowed() {
        try {
            if (checkApiLevel(24)) {
                return phonePolicy.isRCSEnabled(1);
            }
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "isAllowedRCS: ", ex);
        }
        return false;
    }

    /**
     * Any exception is caught here, not only SecurityException. It is logged through
     * logErrorSilently and the answer becomes false, the same as below level 6.
     */
    public boolean isCallerIdDisplayAllowed() {
        try {
            if (checkApiLevel(6)) {
                return phonePolicy.isCallerIDDisplayAllowed();
            }
        } catch (Exception ex) {
            logger.logErrorSilently("shieldx_knox_phone", "allowCallerIDDisplay: " + ex);
        }
        return false;
    }

    /**
     * Unlike the readers around it, this has no level check and defaults to true on a
     * SecurityException, so a refused read reports copying as allowed.
     */
    public boolean isCopyContactToSimAllowed() {
        try {
            return phonePolicy.isCopyContactToSimAllowed();
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "isCopyContactToSimAllowed: ", ex);
            return true;
        }
    }

    /**
     * Requires level 2, like the other three SMS/MMS readers below. Each returns false when the
     * level is too low or a call fails, so false here does not always mean the policy blocks MMS.
     */
    public boolean isIncomingMmsAllowed() {
        try {
            if (checkApiLevel(2)) {
                return phonePolicy.isIncomingMmsAllowed();
            }
        } catch (Exception ex) {
            logger.logErrorSilently("shieldx_knox_phone", "allowIncomingMms: " + ex);
        }
        return false;
    }

    /**
     * Same level-2 gate and false default as isIncomingMmsAllowed.
     */
    public boolean isIncomingSmsAllowed() {
        try {
            if (checkApiLevel(2)) {
                return phonePolicy.isIncomingSmsAllowed();
            }
        } catch (Exception ex) {
            logger.logErrorSilently("shieldx_knox_phone", "allowIncomingSms: " + ex);
        }
        return false;
    }

    /**
     * Same level-2 gate and false default as the incoming readers above.
     */
    public boolean isOutgoingMmsAllowed() {
        try {
            if (checkApiLevel(2)) {
                return phonePolicy.isOutgoingMmsAllowed();
            }
        } catch (Exception ex) {
            logger.logErrorSilently("shieldx_knox_phone", "allowOutgoingMms: " + ex);
        }
        return false;
    }

    /**
     * Last of the four level-2 readers. An exception of any type is logged silently and gives
     * false.
     */
    public boolean isOutgoingSmsAllowed() {
        try {
            if (checkApiLevel(2)) {
                return phonePolicy.isOutgoingSmsAllowed();
            }
        } catch (Exception ex) {
            logger.logErrorSilently("shieldx_knox_phone", "allowOutgoingSms: " + ex);
        }
        return false;

    }

    /**
     * The only remove method with a level gate, which is level 11. Only SecurityException is
     * caught, so other runtime exceptions from the policy reach the caller.
     */
    public boolean removeIncomingCallExceptionPattern() {
        if (checkApiLevel(11)) {
            try {
                if (phonePolicy.removeIncomingCallExceptionPattern()) {
                    logger.logDebug("shieldx_knox_phone", "success removing incoming call exception pattern");
                    return true;
                } else {
                    logger.logWarning("shieldx_knox_phone", "failed removing incoming call exception pattern");
                }
            } catch (SecurityException ex) {
                logger.logException("shieldx_knox_phone", "removeIncomingCallExceptionPattern", ex);
            }
        }
        return false;
    }

    /**
     * No level check. Returns true only when the policy confirms the removal, and false both when
     * the policy declines and on a SecurityException.
     */
    public boolean removeIncomingCallRestriction() {
        try {
            if (phonePolicy.removeIncomingCallRestriction()) {
                logger.logDebug("shieldx_knox_phone", "success removing incoming call restriction");
                return true;
            } else {
                logger.logWarning("shieldx_knox_phone", "failed removing incoming call restriction");
            }
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "removeIncommingCallRestriction", ex);
        }
        return false;
    }

    /**
     * Same true/false rule as removeIncomingCallRestriction, applied to the incoming SMS exception
     * patterns.
     */
    public boolean removeIncomingSmsExceptionPattern() {
        try {
            if (phonePolicy.removeIncomingSmsExceptionPattern()) {
                logger.logDebug("shieldx_knox_phone", "success removing incoming sms restriction");
                return true;
            } else {
                logger.logWarning("shieldx_knox_phone", "failed removing incoming sms restriction");
            }
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "removeIncomingSmsExceptionPattern", ex);
        }
        return false;
    }

    /**
     * Clears the incoming SMS restriction patterns. A refusal and a SecurityException both give
     * false, and only the log shows which one happened.
     */
    public boolean removeIncomingSmsRestriction() {
        try {
            if (phonePolicy.removeIncomingSmsRestriction()) {
                logger.logDebug("shieldx_knox_phone", "success removing incoming sms restriction");
                return true;
            } else {
                logger.logWarning("shieldx_knox_phone", "failed removing incoming sms restriction");
            }
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", " removeIncomingSmsRestriction ", ex);
        }
        return false;
    }

    /**
     * A SecurityException is logged only at warning level and yields false, the same result as a
     * refused reset.
     */
    public boolean resetCallsCount() {
        try {
            if (phonePolicy.resetCallsCount()) {
                logger.logDebug("shieldx_knox_phone", "success resetting Calls used quota");
                return true;
            } else {
                logger.logWarning("shieldx_knox_phone", "failed resetting Cals used quota");
            }
        } catch (SecurityException ex) {
            logger.logWarning("shieldx_knox_phone", "SecurityException: " + ex);
        }
        return false;

    }

    /**
     * Same handling as resetCallsCount, applied to the SMS counter.
     */
    public boolean resetSmsCount() {
        try {
            if (phonePolicy.resetSmsCount()) {
                logger.logDebug("shieldx_knox_phone", "success resetting SMS used quota");
                return true;
            } else {
                logger.logWarning("shieldx_knox_phone", "failed resetting SMs used quota");
            }
        } catch (SecurityException ex) {
            logger.logWarning("shieldx_knox_phone", "SecurityException: " + ex);
        }
        return false;
    }

    /**
     * Works in two steps, in order: enableLimitNumberOfCalls(true) must succeed before
     * setLimitOfIncomingCalls runs, so if enabling returns false the limit is never sent. The
     * three arguments are passed through unchanged with no range check here; for example, (10, 1,
     * 60) reaches the policy as 10, 1, 60. setOutgoingCallLimits uses the same enable call, so
     * either method switches on call limiting.
     */
    public boolean setIncomingCallLimits(int maxCount, int quotaPeriodDays, int intervalPeriodMinutes) {
        try {
            if (phonePolicy.enableLimitNumberOfCalls(true)) {
                if (phonePolicy.setLimitOfIncomingCalls(maxCount, quotaPeriodDays, intervalPeriodMinutes)){
                    logger.logDebug("shieldx_knox_phone", "success setting incoming call limits");
                    return true;
                } else {
                    logger.logWarning("shieldx_knox_phone", "failure setting incoming call limits");
                }

            } else {
                logger.logWarning("shieldx_knox_phone", "failure enabling incoming call limits");
            }
        } catch (SecurityException ex) {
            logger.logWarning("shieldx_knox_phone", "SecurityException: " + ex);
        }
        return false;


    }

    /**
     * Same two-step order as setIncomingCallLimits, but the switch is enableLimitNumberOfSms,
     * which setOutgoingSmsLimits also turns on.
     */
    public boolean setIncomingSmsLimits(int maxCount, int quotaPeriodDays, int intervalPeriodMinutes) {
        try {
            if (phonePolicy.enableLimitNumberOfSms(true)) {
                if (phonePolicy.setLimitOfIncomingSms(maxCount, quotaPeriodDays, intervalPeriodMinutes)) {
                    logger.logDebug("shieldx_knox_phone", "success setting incoming SMS limits");
                    return true;
                } else {
                    logger.logWarning("shieldx_knox_phone", "failure setting incoming SMS limits");
                }
            } else {
                logger.logWarning("shieldx_knox_phone", "failure enabling SMS limits");
            }
        } catch (SecurityException ex) {
            logger.logWarning("shieldx_knox_phone", "SecurityException: " + ex);
        }
        return false;
    }

    /**
     * Re-enables call limiting before sending the outgoing limit. Calling it after
     * setIncomingCallLimits repeats the enable step, which is harmless to the result here because
     * only a false return stops the method.
     */
    public boolean setOutgoingCallLimits(int maxCount, int quotaPeriodDays, int intervalPeriodMinutes) {
        try {
            if (phonePolicy.enableLimitNumberOfCalls(true)) {
                if (phonePolicy.setLimitOfOutgoingCalls(maxCount, quotaPeriodDays, intervalPeriodMinutes)) {
                    logger.logDebug("shieldx_knox_phone", "success setting outgoing call limits");
                    return true;
                } else {
                    logger.logWarning("shieldx_knox_phone", "failure setting outgoing call limits");
                }
            } else {
                logger.logWarning("shieldx_knox_phone", "failure enabling outgoing call limits");
            }
        } catch (SecurityException ex) {
            logger.logWarning("shieldx_knox_phone", "SecurityException: " + ex);
        }
        return false;

    }

    /**
     * Outgoing counterpart of setIncomingSmsLimits. A false from either step is logged as a
     * warning and returned.
     */
    public boolean setOutgoingSmsLimits(int maxCount, int quotaPeriodDays, int intervalPeriodMinutes) {
        try {
            if (phonePolicy.enableLimitNumberOfSms(true)) {
                if (phonePolicy.setLimitOfOutgoingSms(maxCount, quotaPeriodDays, intervalPeriodMinutes)) {
                    logger.logDebug("shieldx_knox_phone", "success setting outgoing SMS limits");
                    return true;
                } else {
                    logger.logWarning("shieldx_knox_phone", "failure setting outgoing SMS limits");
                }
            } else {
                logger.logWarning("shieldx_knox_phone", "failure enabling SMS limits");
            }
        } catch (SecurityException ex) {
            logger.logWarning("shieldx_knox_phone", "SecurityException: " + ex);
        }
        return false;
    }


    /**
     * The pattern is passed as given, with no format check. False covers both a policy refusal and
     * a SecurityException.
     */
    public boolean addIncomingCallExceptionPattern(String exceptionPattern) {
        try {
            if (phonePolicy.addIncomingCallExceptionPattern(exceptionPattern)) {
                logger.logDebug("shieldx_knox_phone", "success adding incoming call exception pattern");
                return true;
            } else {
                logger.logWarning("shieldx_knox_phone", "failed adding incoming call exception pattern");
            }
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "addIncomingCallExceptionPattern", ex);
        }
        return false;

    }


    /**
     * No API-level gate. The pattern string goes to the policy unchanged, and success needs the
     * policy to return true.
     */
    public boolean addIncomingCallRestriction(String phoneNbrPattern) {
        try {
            if (phonePolicy.addIncomingCallRestriction(phoneNbrPattern)) {
                logger.logDebug("shieldx_knox_phone", "success adding incoming call restriction");
                return true;
            } else {
                logger.logWarning("shieldx_knox_phone", "failed adding incoming call restriction");
            }
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "addPhoneRestriction", ex);
        }
        return false;
    }

    /**
     * Same rules as addIncomingCallExceptionPattern, applied to incoming SMS.
     */
    public boolean addIncomingSmsExceptionPattern(String exceptionPattern) {
        try {
            if (phonePolicy.addIncomingSmsExceptionPattern(exceptionPattern)) {
                logger.logDebug("shieldx_knox_phone", "success adding incoming sms exception pattern");
                return true;
            } else {
                logger.logWarning("shieldx_knox_phone", "failed adding incoming sms exception pattern");
            }
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "addIncomingSmsExceptionPattern", ex);
        }
        return false;
    }

    /**
     * Same rules as addIncomingCallRestriction, applied to incoming SMS.
     */
    public boolean addIncomingSmsRestriction(String phoneNbrPattern) {
        try {
            if (phonePolicy.addIncomingSmsRestriction(phoneNbrPattern)) {
                logger.logDebug("shieldx_knox_phone", "success adding incoming sms restriction");
                return true;
            } else {
                logger.logWarning("shieldx_knox_phone", "failed adding incoming sms restriction");
            }
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "addIncomingSmsRestriction", ex);
        }
        return false;
    }

    /**
     * Below level 6 nothing is sent, and false is returned after a warning. Any exception is
     * caught. Success is also logged at warning level together with the new value, as in the other
     * allow setters.
     */
    public boolean setCallerIdDisplayAllowed(boolean allow) {
        try {
            if (checkApiLevel(6)) {
                if (phonePolicy.allowCallerIDDisplay(allow)) {
                    logger.logWarning("shieldx_knox_phone", "allowCallerIDDisplay: " + allow);
                    return true;
                } else {
                    logger.logWarning("shieldx_knox_phone", "Failed to set allowCallerIDDisplay: " + allow);
                }

            } else {
                logger.logWarning("shieldx_knox_phone", "Knox Level Not High Enough");
            }
        } catch (Exception ex) {
            logger.logErrorSilently("shieldx_knox_phone", "allowCallerIDDisplay: " + ex);
        }
        return false;
    }

    /**
     * No level check. On SecurityException this returns false, since nothing was changed.
     */
    public boolean setCopyContactToSimAllowed(boolean allow) {
        try {
            return phonePolicy.allowCopyContactToSim(allow);
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", " allowCopyContactToSim : ", ex);
            return false;
        }
    }

    /**
     * Each of the four SMS/MMS allow setters needs level 2 and returns true only when the policy
     * accepts the given value. Passing false asks the policy to disallow that direction.
     */
    public boolean setIncomingMmsAllowed(boolean allow) {
        try {
            if (checkApiLevel(2)) {
                if (phonePolicy.allowIncomingMms(allow)) {
                    logger.logWarning("shieldx_knox_phone", "allowIncomingMms: " + allow);
                    return true;
                } else {
                    logger.logWarning("shieldx_knox_phone", "Failed to set allowIncomingMms: " + allow);
                }
            } else {
                logger.logWarning("shieldx_knox_phone", "Knox Level Not High Enough");
            }
        } catch (Exception ex) {
            logger.logErrorSilently("shieldx_knox_phone", "allowIncomingMms: " + ex);
        }
        return false;
    }

    /**
     * Same level-2 gate and logging pattern as setIncomingMmsAllowed.
     */
    public boolean setIncomingSmsAllowed(boolean allow) {
        try {
            if (checkApiLevel(2)) {
                if (phonePolicy.allowIncomingSms(allow)) {
                    logger.logWarning("shieldx_knox_phone", "allowIncomingSms: " + allow);
                    return true;
                } else {
                    logger.logWarning("shieldx_knox_phone", "Failed to set allowIncomingSms: " + allow);
                }

            } else {
                logger.logWarning("shieldx_knox_phone", "Knox Level Not High Enough");
            }
        } catch (Exception ex) {
            logger.logErrorSilently("shieldx_knox_phone", "allowIncomingSms: " + ex);
        }
        return false;
    }

    /**
     * Same rules as the other level-2 allow setters. A false from the policy is logged with the
     * requested value.
     */
    public boolean setOutgoingMmsAllowed(boolean allow) {
        try {
            if (checkApiLevel(2)) {
                if (phonePolicy.allowOutgoingMms(allow)) {
                    logger.logWarning("shieldx_knox_phone", "allowOutgoingMms: " + allow);
                    return true;
                } else {
                    logger.logWarning("shieldx_knox_phone", "Failed to set allowOutgoingMms: " + allow);
                }
            } else {
                logger.logWarning("shieldx_knox_phone", "Knox Level Not High Enough");
            }
        } catch (Exception ex) {
            logger.logErrorSilently("shieldx_knox_phone", "allowOutgoingMms: " + ex);
        }
        return false;
    }

    /**
     * Last of the level-2 allow setters. Any exception is logged silently and gives false.
     */
    public boolean setOutgoingSmsAllowed(boolean allow) {
        try {
            if (checkApiLevel(2)) {
                if (phonePolicy.allowOutgoingSms(allow)) {
                    logger.logWarning("shieldx_knox_phone", "allowOutgoingSms: " + allow);
                    return true;
                } else {
                    logger.logWarning("shieldx_knox_phone", "Failed to set allowOutgoingSms: " + allow);
                }
            } else {
                logger.logWarning("shieldx_knox_phone", "Knox Level Not High Enough");
            }
        } catch (Exception ex) {
            logger.logErrorSilently("shieldx_knox_phone", "allowOutgoingSms: " + ex);
        }
        return false;
    }

    /**
     * Only SecurityException is caught. Neither a zero nor a nonzero result is logged; for
     * example, a result of 1 gives false with nothing in the log.
     */
    public boolean setRcsEnabled(boolean allow) {
        try {
            if (checkApiLevel(24)) {
                // a result of 0 means the policy was applied
                if (phonePolicy.setRCSEnabled(1, allow) == 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                logger.logWarning("shieldx_knox_phone", "Knox Level Not High Enough");
            }
        } catch (SecurityException ex) {
            logger.logErrorSilently("shieldx_knox_phone", "allowRCS: " + ex);
        }
        return false;

    }

    /**
     * Returns the policy's verdict for phoneNbr. False means either that the policy refused the
     * call or that a SecurityException occurred, which is logged separately.
     */
    public boolean canIncomingCall(String phoneNbr) {
        try {
            if (phonePolicy.canIncomingCall(phoneNbr)) {
                logger.logDebug("shieldx_knox_phone", "Yes can receive call");
                return true;
            } else {
                logger.logWarning("shieldx_knox_phone", "No can't receive call");
            }
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "canIncomingCall", ex);
        }
        return false;
    }

    /**
     * Returns the literal string "Error" on a SecurityException instead of null or an exception.
     * Callers that display or parse the result must check for that value first, and the getters
     * from here to the end of the class follow the same rule.
     */
    public String getIncomingCallExceptionPatterns() {
        try {
            return phonePolicy.getIncomingCallExceptionPatterns();
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "getIncomingCallExceptionPatterns", ex);
            return "Error";
        }
    }

    /**
     * Passes true to the policy's restriction getter, as the other restriction getters below do.
     */
    public String getIncomingCallRestriction() {
        try {
            return phonePolicy.getIncomingCallRestriction(true);
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "getIncomingCallRestriction", ex);
            return "Error";
        }
    }

    /**
     * Same "Error" fallback as getIncomingCallExceptionPatterns.
     */
    public String getIncomingSmsExceptionPatterns() {
        try {
            return phonePolicy.getIncomingSmsExceptionPatterns();
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "getIncomingSmsExceptionPatterns", ex);
            return "Error";
        }

    }

    /**
     * Same true argument and "Error" fallback as getIncomingCallRestriction.
     */
    public String getIncomingSmsRestriction() {
        try {
            return phonePolicy.getIncomingSmsRestriction(true);
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "getIncomingSmsRestriction", ex);
            return "Error";
        }
    }

    /**
     * No level check. A SecurityException becomes "Error".
     */
    public String getOutgoingCallExceptionPatterns() {
        try {
            return phonePolicy.getOutgoingCallExceptionPatterns();
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "getOutgoingCallExceptionPatterns", ex);
            return "Error";
        }
    }

    /**
     * Outgoing counterpart of getIncomingCallRestriction, with the same true argument.
     */
    public String getOutgoingCallRestriction() {
        try {
            return phonePolicy.getOutgoingCallRestriction(true);
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "getOutgoingCallRestriction", ex);
            return "Error";
        }
    }

    /**
     * Same fallback rule, applied to the outgoing SMS exception patterns.
     */
    public String getOutgoingSmsExceptionPatterns() {
        try {
            return phonePolicy.getOutgoingSmsExceptionPatterns();
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "getOutgoingSmsExceptionPatterns", ex);
            return "Error";
        }
    }

    /**
     * Last of the string getters. It passes true and returns "Error" on a SecurityException.
     */
    public String getOutgoingSmsRestriction() {
        try {
            return phonePolicy.getOutgoingSmsRestriction(true);
        } catch (SecurityException ex) {
            logger.logException("shieldx_knox_phone", "getOutgoingSmsRestriction", ex);
            return "Error";
        }
    }
}
