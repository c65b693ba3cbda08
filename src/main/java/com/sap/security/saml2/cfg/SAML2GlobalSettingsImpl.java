/*
 * Reads the global_settings sheet of the global_settings node anew at each call. The control flag
 * falls back to CfgConstants.DEFAULT_CONTROL_FLAG when unset, while the timeouts and version
 * return null when unset and leave defaults to the caller. A stored non-numeric value makes
 * Integer.valueOf throw NumberFormatException.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;
import com.sap.security.saml2.cfg.util.CfgConstants;

/**
 * The global settings, read from the node and sheet "global_settings" on every call.
 */
public class SAML2GlobalSettingsImpl extends SAML2CfgObject implements SAML2GlobalSettings {
    public SAML2GlobalSettingsImpl() {
        super("global_settings", "global_settings", false);
    }

    public int getControlFlag() {
        return getInt("control_flag", CfgConstants.DEFAULT_CONTROL_FLAG);
    }

    public Integer getExpiredArtifactsCleanTimeoutInMinutes() {
        return getInteger("expired_artifacts_clean_timeout");
    }

    public Integer getExpiredAssertionsCleanTimeoutInMinutes() {
        return getInteger("expired_assertions_clean_timeout");
    }

    public Integer getExpiredIdPSessionsCleanTimeoutInMinutes() {
        return getInteger("expired_idp_sessions_clean_timeout");
    }

    public Integer getLockObtainingTimeoutInSeconds() {
        return getInteger("lock_obtaining_timeout");
    }

    public Integer getVersion() {
        return getInteger("version");
    }
}
