/*
 * Staged, editable copy of the external CDC read-service settings stored under node
 * "external_cdc_reader" with property sheet "cfg". Setters stage properties on the base class.
 * write() persists them through writeCfgObject and logs the originator's old text next to the
 * result.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExternalCDCReader;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableExternalCDCReader;
import com.sap.security.saml2.cfg.util.CfgConstants;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.util.List;

public class SAML2ModifiableExternalCDCReaderImpl extends SAML2ModifiableCfgObjectBase implements SAML2ModifiableExternalCDCReader {
    /**
     * Trace location
     */
    public static final Location LOCATION = Location.getLocation(SAML2ModifiableExternalCDCReaderImpl.class);

    private SAML2ExternalCDCReader originator;
    /**
     * Constructor.
     * @throws SAML2ConfigurationException
     */
    public SAML2ModifiableExternalCDCReaderImpl(SAML2ExternalCDCReaderImpl originator) throws SAML2ConfigurationException {
        // The base object is created from the originator, with the node name and property sheet
        // used for storage.
        super("external_cdc_reader", "cfg", originator);
        
        this.originator = originator;
    }

    @Override
    public void setRedirectURLWhitelist(List<String> allowedRedirectURLs) {
        // A null list is passed on as a null array rather than an empty one.
        String[] values = null;
        if(allowedRedirectURLs != null){
            values = allowedRedirectURLs.toArray(new String[allowedRedirectURLs.size()]);
        }

        setProperty("allowed_redirect_urls", values);
    }
    
    @Override
    public SAML2ExternalCDCReader write() throws SAML2ConfigurationException{
        // The old text is captured before writing so the log shows the state prior to this change.
        String changeLogOldValue = originator.toString();
        // The base result is cast to the concrete reader implementation.
        SAML2ExternalCDCReader result = (SAML2ExternalCDCReaderImpl) super.writeCfgObject();
        SimpleLogger.log(Severity.INFO, CfgConstants.CHANGE_LOG_CATEGORY, LOCATION, "ASJ.saml20_cfg.001019", "SAML2 External CDC read service settings was changed. Old version: [{0}], new version: [{1}]..", changeLogOldValue, result);
        return result;
    }
}
