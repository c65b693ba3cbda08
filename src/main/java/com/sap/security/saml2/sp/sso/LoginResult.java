/*
 * Holds what Response validation finds out about the user, for SAML2LoginModule to read
 * afterwards. The login module makes a new one in each login() and hands it to
 * ConfigurationManager and ResponseValidationService. commit() then reads the NameID value, IdP
 * name and session index to build the principal, and logs the audit data. The throw helpers end a
 * login with a LoginFailedException, BadCredentialsException or NameIdMappingFailedException; the
 * forms that take a cause attach it with initCause.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.commons.IdPProxyContext;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.sp.sso.exception.BadCredentialsException;
import com.sap.security.saml2.sp.sso.exception.LoginFailedException;
import com.sap.security.saml2.sp.sso.exception.NameIdMappingFailedException;

import java.util.Date;

/**
 * Collects what the validation of a SAML 2.0 response finds out about the user, and raises the
 * login exceptions the validation ends with.
 */
class LoginResult
{
    /**
     * Name of the trusted IdP; commit() passes it as the second argument of the SAML2Principal.
     */
    private String idpName;

    /**
     * NameID value of the subject; commit() passes it as the principal's first argument.
     */
    private String principalNameId;

    private String principalNameIdFormat;

    private String nameIdSPProvidedId;

    private String subjectNameIdSPNameQualifier;

    private String subjectNameIdNameQualifier;

    private String authenticationContext;

    /**
     * Session index from the assertion; commit() passes it as the third argument of the
     * SAML2Principal.
     */
    private String sessionIndex;

    private Date sessionNotOnOrAfter;

    private Date subjectConfirmationNotOnOrAfter;

    private String clusterWideClientID;

    /**
     * Kept apart from auditData's attributes: setting this field leaves AuditData.attrValues
     * untouched, so the audit log shows only what setAttrValues received.
     */
    private AttributeValues assertionAttributes;

    private IdPProxyContext idpProxyContext;

    /**
     * Made with the result and never replaced, so the object from getAuditData stays the one that
     * commit() logs.
     */
    private final AuditData auditData = new AuditData();

    void throwLoginFailedException(String message) throws LoginFailedException
    {
        throw new LoginFailedException(message);
    }

    void throwLoginFailedException(String message, Throwable cause) throws LoginFailedException
    {
        // The cause is attached after construction, so the underlying error stays in the stack
        // trace the host sees.
        LoginFailedException e = new LoginFailedException(message);
        e.initCause(cause);
        throw e;
    }

    void throwBadCredentialException(String message) throws BadCredentialsException
    {
        throw new BadCredentialsException(message);
    }

    void throwBadCredentialException(String message, Throwable cause) throws BadCredentialsException
    {
        BadCredentialsException e = new BadCredentialsException(message);
        e.initCause(cause);
        throw e;
    }

    void throwNameIDMappingFailedException(String message, Throwable cause) throws NameIdMappingFailedException
    {
        // Used when the NameID cannot be mapped to a user; the cause keeps the mapping error.
        NameIdMappingFailedException e = new NameIdMappingFailedException(message);
        e.initCause(cause);
        throw e;
    }

    /**
     * Returns the record of the login for the audit log.
     */
    AuditData getAuditData()
    {
        return auditData;
    }

    String getIdpName()
    {
        return idpName;
    }

    void setIdpName(String idpName)
    {
        this.idpName = idpName;
    }

    String getPrincipalNameId()
    {
        return principalNameId;
    }

    void setPrincipalNameId(String principalNameId)
    {
        this.principalNameId = principalNameId;
    }

    void setPrincipalNameIdFormat(String principalNameIdFormat)
    {
        this.principalNameIdFormat = principalNameIdFormat;
    }

    void setNameIdSPProvidedId(String nameIdSPProvidedId)
    {
        this.nameIdSPProvidedId = nameIdSPProvidedId;
    }

    void setSubjectNameIdSPNameQualifier(String subjectNameIdSPNameQualifier)
    {
        this.subjectNameIdSPNameQualifier = subjectNameIdSPNameQualifier;
    }

    void setSubjectNameIdNameQualifier(String subjectNameIdNameQualifier)
    {
        this.subjectNameIdNameQualifier = subjectNameIdNameQualifier;
    }

    void setAuthenticationContext(String authenticationContext)
    {
        this.authenticationContext = authenticationContext;
    }

    String getSessionIndex()
    {
        return sessionIndex;
    }

    void setSessionIndex(String sessionIndex)
    {
        this.sessionIndex = sessionIndex;
    }

    void setSessionNotOnOrAfter(Date sessionNotOnOrAfter)
    {
        this.sessionNotOnOrAfter = sessionNotOnOrAfter;
    }

    void setSubjectConfirmationNotOnOrAfter(Date subjectConfirmationNotOnOrAfter)
    {
        this.subjectConfirmationNotOnOrAfter = subjectConfirmationNotOnOrAfter;
    }

    void setClusterWideClientID(String clusterWideClientID)
    {
        this.clusterWideClientID = clusterWideClientID;
    }

    void setAssertionAttributes(AttributeValues assertionAttributes)
    {
        this.assertionAttributes = assertionAttributes;
    }

    void setIdpProxyContext(IdPProxyContext idpProxyContext)
    {
        this.idpProxyContext = idpProxyContext;
    }

    /**
     * The part of a login that goes to the audit log: the attributes the assertion carried.
     */
    static class AuditData
    {
        private AttributeValues attrValues;

        void setAttrValues(AttributeValues attrValues)
        {
            this.attrValues = attrValues;
        }

        /**
         * commit() logs this text; it reads "attributes: null" until setAttrValues is called.
         */
        public String toString()
        {
            return "attributes: " + attrValues;
        }
    }
}
