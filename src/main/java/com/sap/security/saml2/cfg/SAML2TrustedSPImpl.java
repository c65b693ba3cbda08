/*
 * Reads one trusted service provider's settings from its node under the "trusted_sp" sheet. To the
 * inherited settings it adds the enabled NameID formats, found by scanning the "name_id_formats"
 * sub-nodes on each call.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.util.ArrayList;
import java.util.List;

/**
 * A trusted service provider, read from its node (property sheet "trusted_sp").
 */
public class SAML2TrustedSPImpl extends SAML2TrustedProviderImpl implements SAML2TrustedSP {
    static final String CFG_PROPERTY_SHEET = "trusted_sp";

    public SAML2TrustedSPImpl(String cfgPath, SAML2LocalProvider localProvider) {
        super(cfgPath, CFG_PROPERTY_SHEET, localProvider);
    }

    public List<SAML2NameIdFormat> getNameIdFormats() {
        List<SAML2NameIdFormat> result = new ArrayList<SAML2NameIdFormat>();
        for (String path : getSubNodePaths(CFG_NODE_NAME_ID_FORMATS)) {
            // A format node without a stored "enabled" value is left out.
            if (new SAML2CfgObject(path, SHEET_CFG, false).getBoolean("enabled", false)) {
                // The last path segment must be an enum constant name: ".../name_id_formats/EMAIL"
                // gives EMAIL, and any other name makes valueOf throw IllegalArgumentException.
                result.add(SAML2NameIdFormat.valueOf(path.substring(path.lastIndexOf('/') + 1)));
            }
        }
        // The result is in sub-node order, and empty when no format is enabled.
        return result;
    }
}
