/*
 * Holds one endpoint, either built by a caller for writing or read back from a stored node, and
 * writes it to a fresh numbered sub-node. Type, binding and location are fixed at construction;
 * the optional fields are set through the setters before createAndWriteConfiguration runs. The
 * package constructor reads each key from an uncached node object and maps the stored binding name
 * with SAML2Binding.fromName.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgStorage;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.storage.CfgPropertySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.util.List;

/**
 * An endpoint of a trusted provider: its type (one of the TYPE_ constants), binding, location,
 * response location, index (for artifact resolution and assertion consumer endpoints), default
 * flag and HTTP destination name. Stored as one node below the provider's "endpoints" node.
 */
public class SAML2EndpointImpl implements SAML2Endpoint, SAML2EndpointSetter {
    /**
     * Stored under KEY_TYPE; checkEndpoints combines the type with the index to refuse duplicate
     * indexes within one type.
     */
    public static final String TYPE_SSO = "sso";
    public static final String TYPE_SLO = "slo";
    public static final String TYPE_ARS = "ars";
    public static final String TYPE_ACS = "acs";

    /**
     * Keys of the endpoint node's cfg sheet, shared by the reading constructor and
     * createAndWriteConfiguration so both sides use the same names.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_BINDING = "binding";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_RESPONSE_LOCATION = "response_location";
    private static final String KEY_INDEX = "index";
    private static final String KEY_DEFAULT = "default";
    private static final String KEY_DESTINATION = "destination";

    private final String type;
    private final SAML2Binding binding;
    private final String location;
    private String responseLocation;
    private Integer index;
    private boolean isDefault;
    private String destinationName;

    /**
     * Creates an endpoint to be written with setEndpoints of a trusted provider.
     */
    public SAML2EndpointImpl(String type, SAML2Binding binding, String location) {
        this.type = type;
        this.binding = binding;
        this.location = location;
    }

    SAML2EndpointImpl(SAML2CfgObject node) {
        // A missing index reads as null and a missing or empty default flag as false.
        this(node.getString(KEY_TYPE), SAML2Binding.fromName(node.getString(KEY_BINDING)), node.getString(KEY_LOCATION));
        responseLocation = node.getString(KEY_RESPONSE_LOCATION);
        index = node.getInteger(KEY_INDEX);
        isDefault = node.getBoolean(KEY_DEFAULT, false);
        destinationName = node.getString(KEY_DESTINATION);
    }

    public String getType() {
        return type;
    }

    public SAML2Binding getBinding() {
        return binding;
    }

    public String getLocation() {
        return location;
    }

    public String getResponseLocation() {
        // Falls back to the location when no response location is set; e.g. location L with no
        // response location gives L, and with response location R gives R.
        return CfgUtils.isEmpty(responseLocation) ? location : responseLocation;
    }

    public void setResponseLocation(String responseLocation) {
        this.responseLocation = responseLocation;
    }

    /**
     * Returns the index, or null for an endpoint without one.
     */
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    /**
     * Writes the endpoint as a new node below the named sub-node of the provider.
     */
    public void createAndWriteConfiguration(SAML2ModifiableProviderBase provider, String subConfigName) throws CfgStorageException {
        String path = provider.getCfgPath() + "/" + subConfigName;
        SAML2CfgStorage storage = SAML2CfgObject.getStorage();
        List<String> existing = storage.getSubNodeNames(path);
        // The candidate name starts at the count of existing sub-nodes and steps past any taken
        // name; e.g. existing 000, 001 and 003 give count 3, 003 is taken, so the endpoint goes to
        // 004.
        int number = existing.size();
        // Names are zero-padded to three digits, so numbers above 999 simply get longer names.
        while (existing.contains(String.format("%03d", number))) {
            number++;
        }
        CfgPropertySetter setter = new CfgPropertySetter();
        setter.setProperty(KEY_TYPE, type);
        setter.setProperty(KEY_BINDING, binding != null ? binding.getName() : null);
        setter.setProperty(KEY_LOCATION, location);
        setter.setProperty(KEY_RESPONSE_LOCATION, responseLocation);
        setter.setProperty(KEY_INDEX, index != null ? index.toString() : null);
        // The default flag is always written as true or false, unlike the optional fields, which
        // may be null.
        setter.setProperty(KEY_DEFAULT, String.valueOf(isDefault));
        setter.setProperty(KEY_DESTINATION, destinationName);
        // Nothing is written if listing the sub-nodes fails, because the listing comes first and
        // its CfgStorageException propagates.
        storage.write(path + "/" + String.format("%03d", number), SAML2CfgObject.SHEET_CFG, setter);
    }

    /**
     * Also used in the message when checkEndpoints refuses an endpoint.
     */
    public String toString() {
        return type + " endpoint [binding: " + (binding != null ? binding.getName() : null) + ", location: " + location
                + ", index: " + index + ", default: " + isDefault + ", destination: " + destinationName + "]";
    }
}
