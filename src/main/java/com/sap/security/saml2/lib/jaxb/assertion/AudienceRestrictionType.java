/*
 * Holds the Audience values of a saml:AudienceRestriction; the list is empty, not null, when none
 * are given, and is handed out directly.
 */
package com.sap.security.saml2.lib.jaxb.assertion;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * The saml:AudienceRestriction condition: its audiences.
 */
public class AudienceRestrictionType
{
    @XmlElement(name = "Audience")
    private List<String> audiences = new ArrayList<String>();

    public List<String> getAudience()
    {
        return audiences;
    }
}
