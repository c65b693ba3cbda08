package com.sap.security.saml2.cfg.nameidformat;

import com.sap.security.saml2.cfg.SAML2CfgObject;
import com.sap.security.saml2.cfg.SAML2ModifiableProviderBase;
import com.sap.security.saml2.cfg.SAML2TrustedProviderImpl;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;

/**
 * A NameID format of a trusted provider: whether the provider may use it. It is stored as the
 * node "name_id_formats/" plus the format's enum name below the provider's node.
 */
public abstract class SAML2NameIdFormatBase {
    private final SAML2NameIdFormat format;
    private final boolean enabled;

    protected SAML2NameIdFormatBase(SAML2NameIdFormat format, boolean enabled) {
        this.format = format;
        this.enabled = enabled;
    }

    /**
     * Writes the format below the provider's node.
     */
    public void createAndWriteConfiguration(SAML2ModifiableProviderBase provider) throws CfgStorageException {
        CfgPropertySetter setter = new CfgPropertySetter();
        setter.setProperty("enabled", String.valueOf(enabled));
        SAML2CfgServicesManager.getInstance().getCfgStorageInstance().write(
                provider.getCfgPath() + "/" + SAML2TrustedProviderImpl.CFG_NODE_NAME_ID_FORMATS + "/" + format.name(), SAML2CfgObject.SHEET_CFG, setter);
    }
}
