/*
 * Builds the list of trusted IdPs once, in the constructor: one SAML2TrustedIdPImpl per sub-node
 * of the parent's "trusted_idps" node. Each one gets the parent's local provider for certificate
 * lookups. Lookups walk this fixed list.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The trusted IdPs of a configuration: the nodes below its "trusted_idps" node, listed when the
 * configuration is read.
 */
public class SAML2TrustedIdPsConfigImpl extends SAML2CfgObject implements SAML2TrustedIdPsConfig {
    private static final String CFG_NODE = "trusted_idps";
    private final List<SAML2TrustedIdP> trustedIdPs = new ArrayList<SAML2TrustedIdP>();

    public SAML2TrustedIdPsConfigImpl(SAML2ConfigImpl parent) {
        super(parent.getCfgPath() + "/" + CFG_NODE, SHEET_CFG, false);
        // A node added to the storage later is not seen by this instance.
        for (String path : parent.getSubNodePaths(CFG_NODE)) {
            trustedIdPs.add(new SAML2TrustedIdPImpl(path, parent.getLocalProvidersConfiguration().getLocalProvider()));
        }
    }

    public Collection<SAML2TrustedIdP> getAllTrustedIdPs() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<SAML2TrustedIdP>(trustedIdPs);
    }

    public SAML2TrustedIdP getTrustedIdP(String name) {
        // Returns the first IdP with an equal name. A null name matches none.
        return SAML2TrustedProviderImpl.findByName(trustedIdPs, name);
    }

    public SAML2TrustedIdP getDefaultTrustedIdP() {
        for (SAML2TrustedIdP trustedIdP : trustedIdPs) {
            // The cast holds because the constructor adds only SAML2TrustedIdPImpl. If several
            // IdPs are marked default, the first in list order wins.
            if (((SAML2TrustedIdPImpl) trustedIdP).isDefault()) {
                return trustedIdP;
            }
        }
        return null;
    }
}
