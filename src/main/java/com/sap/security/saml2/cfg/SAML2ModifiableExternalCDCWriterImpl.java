/*
 * Staged, editable copy of the external CDC write-service settings under node
 * "external_cdc_writer", sheet "cfg". Each setter converts its argument and stages one property on
 * the base class. write() persists all staged values at once and records a change-log entry with
 * the old and new text.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCWriter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableExternalCDCWriter;
import com.sap.security.saml2.cfg.util.CfgConstants;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.util.List;

public class SAML2ModifiableExternalCDCWriterImpl extends SAML2ModifiableCfgObjectBase implements SAML2ModifiableExternalCDCWriter {
    /**
     * Trace location
     */
    public static final Location LOCATION = Location.getLocation(SAML2ModifiableExternalCDCWriterImpl.class);

    private SAML2ExternalCDCWriter originator;

    /**
     * Constructor.
     *
     * @throws SAML2ConfigurationException
     */
    public SAML2ModifiableExternalCDCWriterImpl(SAML2ExternalCDCWriterImpl originator) throws SAML2ConfigurationException {
        super("external_cdc_writer", "cfg", originator);

        this.originator = originator;
    }

    @Override
    public void setAdditionalIdPs(List<String> allowedAdditionalIdPs) {
        // Null is staged as a null array, cast so the String[] overload of setProperty is chosen.
        if ( allowedAdditionalIdPs == null ) {
            setProperty("allowed_additional_idps", (String[]) null);    
        } else {
            // The list is copied into an array of exactly its size, keeping the list order.
            String[] values = allowedAdditionalIdPs.toArray(new String[allowedAdditionalIdPs.size()]);
            setProperty("allowed_additional_idps", values);
        }
    }

    @Override
    public void setRedirectURLWhitelist(List<String> allowedURLs) {
        String[] values = null;
        // A null list stays a null array, as in setAdditionalIdPs.
        if ( allowedURLs != null ) {
            values = allowedURLs.toArray(new String[allowedURLs.size()]);
        }

        // Stored under the key "allowed_redirect_url".
        setProperty("allowed_redirect_url", values);
    }

    @Override
    public void setDomainRelaxationLevel(Integer relaxLevel) {
        // The Integer is staged as given, including null.
        setProperty("domain_relax_level", relaxLevel);
    }

    @Override
    public void setCDCMaxAge(Integer maxAge) {
        setProperty("cdc_max_age", maxAge);
    }

    @Override
    public SAML2ExternalCDCWriter write() throws SAML2ConfigurationException {
        // Captured before writing, so the entry shows the previous settings.
        String changeLogOldValue = originator.toString();
        // The base result is cast to the concrete writer implementation.
        SAML2ExternalCDCWriter result = (SAML2ExternalCDCWriterImpl) super.writeCfgObject();
        SimpleLogger.log(Severity.INFO, CfgConstants.CHANGE_LOG_CATEGORY, LOCATION, "ASJ.saml20_cfg.001013",
                        "SAML2 External CDC write service settings was changed. Old version: [{0}], new version: [{1}].", changeLogOldValue, result);
        return result;
    }
}
