/*
 * Staged, editable copy of the global SAML2 settings, stored under node and sheet
 * "global_settings". Each setter stages one Integer property, passing null through unchanged.
 * write() persists the staged values via writeCfgObject and logs the originator's old text against
 * the new result.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableGlobalSettings;
import com.sap.security.saml2.cfg.util.CfgConstants;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

public class SAML2ModifiableGlobalSettingsImpl extends SAML2ModifiableCfgObjectBase implements SAML2ModifiableGlobalSettings {

    /**
     * SVUID Holder
     */
    private static final long serialVersionUID = 1L;

    /**
     * Trace location
     */
    public static final Location LOCATION = Location.getLocation(SAML2ModifiableGlobalSettingsImpl.class);
    
    private SAML2GlobalSettings originator;
    /**
     * Constructor.
     */
    public SAML2ModifiableGlobalSettingsImpl(SAML2GlobalSettingsImpl originator) throws SAML2ConfigurationException {
        // Node name and property sheet are both "global_settings".
        super("global_settings", "global_settings", originator);
        
        this.originator = originator;
    }

    @Override
    public void setControlFlag(Integer flag) {
        // SAML2LocalProvidersConfigImpl reads this flag, and a value of 0 makes it report
        // SERVICE_PROVIDER whatever operational mode is stored.
        setProperty("control_flag", flag);
    }

    @Override
    public void setExpiredArtifactsCleanTimeoutInMinutes(Integer timeout) {
        // Judging by the setter name, the value is in minutes, as for the next two cleanup
        // timeouts.
        setProperty("expired_artifacts_clean_timeout", timeout);
    }

    @Override
    public void setExpiredAssertionsCleanTimeoutInMinutes(Integer timeout) {
        setProperty("expired_assertions_clean_timeout", timeout);
    }

    @Override
    public void setExpiredIdPSessionsCleanTimeoutInMinutes(Integer timeout) {
        setProperty("expired_idp_sessions_clean_timeout", timeout);
    }
    
    @Override
    public void setLockObtainingTimeoutInSeconds(Integer timeout) {
        // Unlike the cleanup timeouts, this one is in seconds, going by the setter name.
        setProperty("lock_obtaining_timeout", timeout);
    }

    @Override
    public void setVersion(Integer version) {
        setProperty("version", version);
    }

    @Override
    public SAML2GlobalSettings write() throws SAML2ConfigurationException{
        // The old text is taken before writing so the change-log entry shows the previous
        // settings.
        String changeLogOldValue = originator.toString();
        // The base result is cast to the concrete global settings implementation and returned.
        SAML2GlobalSettings result = (SAML2GlobalSettingsImpl) super.writeCfgObject();
        SimpleLogger.log(Severity.INFO, CfgConstants.CHANGE_LOG_CATEGORY, LOCATION, "ASJ.saml20_cfg.001002", "SAML2 global settings was changed. Old version: [{0}], new version: [{1}].", changeLogOldValue, result);
        return result;
    }
}
