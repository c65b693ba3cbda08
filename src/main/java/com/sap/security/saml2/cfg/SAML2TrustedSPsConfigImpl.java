package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The trusted SPs of a configuration: the nodes below its "trusted_sps" node, listed when the
 * configuration is read, and those created since through SAML2ModifiableTrustedSPImpl.
 */
public class SAML2TrustedSPsConfigImpl extends SAML2CfgObject {
    private static final String CFG_NODE = "trusted_sps";
    private final SAML2ConfigImpl parent;
    private final List<SAML2TrustedSP> trustedSPs = new ArrayList<SAML2TrustedSP>();

    public SAML2TrustedSPsConfigImpl(SAML2ConfigImpl parent) {
        super(parent.getCfgPath() + "/" + CFG_NODE, SHEET_CFG, false);
        this.parent = parent;
        for (String path : parent.getSubNodePaths(CFG_NODE)) {
            trustedSPs.add(new SAML2TrustedSPImpl(path, parent.getLocalProvidersConfiguration().getLocalProvider()));
        }
    }

    public SAML2Config getParent() {
        return parent;
    }

    public synchronized Collection<SAML2TrustedSP> getAllTrustedSPs() {
        return new ArrayList<SAML2TrustedSP>(trustedSPs);
    }

    /**
     * Returns the trusted SP of that name, or null if none has it.
     */
    public synchronized SAML2TrustedSPImpl getTrustedSP(String name) {
        return (SAML2TrustedSPImpl) SAML2TrustedProviderImpl.findByName(trustedSPs, name);
    }

    /**
     * Adds a trusted SP that was just written.
     */
    synchronized void createdNewTrustedSP(SAML2TrustedSPImpl trustedSP) {
        trustedSPs.add(trustedSP);
    }
}
