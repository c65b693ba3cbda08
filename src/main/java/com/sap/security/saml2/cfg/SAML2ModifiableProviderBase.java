package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects changes to a trusted provider. A new provider gets its node below the parent's node
 * when it is written, named after the provider name without the URL scheme.
 */
public class SAML2ModifiableProviderBase extends SAML2ModifiableCfgObjectBase {
    private final String parentPath;
    private String providerName;

    /**
     * Starts a new provider below the parent node.
     */
    public SAML2ModifiableProviderBase(SAML2CfgObject parent, String propertySheetName) {
        super(null, propertySheetName, null);
        this.parentPath = parent.getCfgPath();
    }

    /**
     * Starts changes to the stored provider.
     */
    public SAML2ModifiableProviderBase(String cfgPath, String propertySheetName, SAML2TrustedProviderImpl originator) {
        super(cfgPath, propertySheetName, originator);
        this.parentPath = null;
    }

    /**
     * Returns the name set, else the stored provider's name.
     */
    protected String getProviderName() {
        if (providerName == null && getOriginator() != null) {
            return ((SAML2TrustedProviderImpl) getOriginator()).getName();
        }
        return providerName;
    }

    protected void setProviderName(String name) {
        providerName = name;
        setProperty(SAML2TrustedProviderImpl.KEY_NAME, name);
    }

    /**
     * Refuses endpoints without a type, a binding, or a location or destination, and two indexed
     * endpoints of one type with the same index.
     */
    protected void checkEndpoints(Collection<SAML2EndpointSetter> endpoints) throws SAML2ConfigurationException {
        if (endpoints == null) {
            return;
        }
        Set<String> indexes = new HashSet<String>();
        for (SAML2EndpointSetter setter : endpoints) {
            if (setter == null) {
                continue;
            }
            SAML2EndpointImpl endpoint = (SAML2EndpointImpl) setter;
            if (endpoint.getType() == null || endpoint.getBinding() == null
                    || (CfgUtils.isEmpty(endpoint.getLocation()) && CfgUtils.isEmpty(endpoint.getDestinationName()))) {
                throw new SAML2ConfigurationException("An endpoint needs a type, a binding and a location or destination: " + endpoint);
            }
            if (endpoint.getIndex() != null && !indexes.add(endpoint.getType() + "/" + endpoint.getIndex())) {
                throw new SAML2ConfigurationException("Two " + endpoint.getType() + " endpoints have the index " + endpoint.getIndex());
            }
        }
    }

    /**
     * Writes the collected properties, with the provider name, and returns the stored provider
     * re-read; null for a new provider, whose read object the subclass creates.
     */
    public SAML2TrustedProviderImpl writeProvider() throws SAML2ConfigurationException {
        if (getCfgPath() == null) {
            String name = getProviderName();
            if (CfgUtils.isEmpty(name)) {
                throw new SAML2ConfigurationException("A trusted provider needs a name");
            }
            setCfgPath(parentPath + "/" + newNodeName(name));
        }
        return (SAML2TrustedProviderImpl) writeCfgObject();
    }

    private String newNodeName(String name) throws SAML2ConfigurationException {
        String base = name.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceAll("[^A-Za-z0-9._-]", "_");
        try {
            List<String> existing = SAML2CfgObject.getStorage().getSubNodeNames(parentPath);
            String nodeName = base;
            for (int i = 2; existing.contains(nodeName); i++) {
                nodeName = base + "_" + i;
            }
            return nodeName;
        } catch (CfgStorageException e) {
            throw new SAML2ConfigurationException("Could not read the providers of " + parentPath, e);
        }
    }

    /**
     * Deletes the named sub-node of the provider's node.
     */
    protected void deleteSubConfiguration(String subConfigName) throws CfgStorageException {
        SAML2CfgObject.getStorage().deleteNode(getCfgPath() + "/" + subConfigName);
    }

    /**
     * Returns the stored provider, re-read.
     */
    protected SAML2UpdateableProviderBase updateOriginator() {
        SAML2TrustedProviderImpl originator = (SAML2TrustedProviderImpl) getOriginator();
        originator.update();
        return originator;
    }
}
