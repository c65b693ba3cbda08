package com.sap.security.saml2.commons;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.commons.interfaces.services.ArtifactService;
import com.sap.security.saml2.commons.interfaces.services.ArtifactStorage;
import com.sap.security.saml2.commons.interfaces.services.CommonServices;
import com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionService;
import com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionStorage;
import com.sap.security.saml2.commons.interfaces.services.EndpointSecurityManager;
import com.sap.security.saml2.commons.interfaces.services.SAML2SignatureValidator;
import com.sap.security.saml2.commons.interfaces.services.SSO2Service;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ServicesManagerBase;
import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;

import java.util.HashMap;
import java.util.Map;

/**
 * This singleton class serves as a storage for vendor-specific Service Providers (SSO2Service, ArtifactStorage, CommonServices) and also facilitates access to services
 * used by both SP and IdP sides (ArtifactService and ConsumedAssertionService).
 * 
 */
public final class SAML2CommonServicesManager extends SAML2ServicesManagerBase {

  // Well-known adapters
  private static final String SSO2_NW_ADAPTER = "com.sap.security.saml2.commons.nwadapters.SSO2ServiceNWAdapter";
  /**
   * The adapters are loaded by class name, so renaming or moving an adapter class must be mirrored
   * in these constants.
   */
  private static final String SSO2_LJS_ADAPTER = "com.sap.security.saml2.commons.ljsadapters.SSO2ServiceLJSAdapter";
  private static final String ENDPOINT_SECURITY_MANAGER_NW_ADAPTER = "com.sap.security.saml2.commons.nwadapters.EndpointSecurityManagerNWAdapter";
  private static final String ENDPOINT_SECURITY_MANAGER_LJS_ADAPTER = "com.sap.security.saml2.commons.ljsadapters.EndpointSecurityManagerLJSAdapter";
  private static final String ARTIFACT_STORAGE_NW_ADAPTER = "com.sap.security.saml2.commons.nwadapters.ArtifactStorageNWAdapter";
  private static final String ARTIFACT_STORAGE_LJS_ADAPTER = "com.sap.security.saml2.commons.ljsadapters.ArtifactStorageLJSAdapter";
  private static final String ASSERTION_STORAGE_NW_ADAPTER = "com.sap.security.saml2.commons.nwadapters.ConsumedAssertionStorageNWAdapter";
  private static final String ASSERTION_STORAGE_LJS_ADAPTER = "com.sap.security.saml2.commons.ljsadapters.ConsumedAssertionStorageLJSAdapter";
  private static final String COMMON_SERVICES_NW_ADAPTER = "com.sap.security.saml2.commons.nwadapters.CommonServicesNWAdapter";
  private static final String COMMON_SERVICES_LJS_ADAPTER = "com.sap.security.saml2.commons.ljsadapters.CommonServicesLJSAdapter";

  /**
   * Created once at class load and shared by every caller.
   */
  private static final SAML2SignatureValidator signatureValidator = new SAML2SignatureValidatorImpl();

  // Adapter instances handed to the base class
  private final Map<Class, Object> adapterInstances = new HashMap<Class, Object>();

  /**
   * Static fields are initialized in textual order, so any static field the constructor might read
   * must be declared above this line. signatureValidator already is.
   */
  private static final SAML2CommonServicesManager INSTANCE = new SAML2CommonServicesManager();

  // Singleton services
  private ArtifactStorage artifactStorage;
  private ConsumedAssertionStorage consumedAssertionStorage;
  private ArtifactService artifactService;
  private ConsumedAssertionService assertionService;

  public static SAML2CommonServicesManager getInstance() {
    return INSTANCE;
  }

  /**
   * Cannot be instantiated directly, use {@link #getInstance()} instead.
   */
  private SAML2CommonServicesManager() {
    super();
  }

  /**
   * Only storages created through the lazy service getters are released. Either field is still
   * null if its service was never requested, hence the checks.
   */
  void destroy() {
    if (this.artifactStorage != null) {
      this.artifactStorage.destroy();
    }
    if(this.consumedAssertionStorage != null) {
      this.consumedAssertionStorage.destroy();
    }
  }

  @Override
  protected Object instantiateClass(final String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    // Class.forName resolves the name through this class's defining class loader. newInstance
    // needs an accessible no-argument constructor.
    return Class.forName(className).newInstance();
  }

  @Override
  protected Map<Class, Object> getAdapterInstances() {
    // Returns the live map, not a copy, so the base class reads and writes this manager's
    // registrations through it.
    return this.adapterInstances;
  }

  /**
   * Returns an instance of the <code>SSO2Service</code>.
   * 
   * @return an instance of <code>SSO2Service</code>
   * @throws com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException
   *           is thrown in case services cannot be instantiated
   */
  public SSO2Service getSSO2ServiceInstance() throws SAML2ServiceInstantiationException {
    // Both well-known adapter class names are handed to the base class, which decides which one
    // applies.
    return instantiateService(SSO2Service.class, SSO2_NW_ADAPTER, SSO2_LJS_ADAPTER);
  }

  /**
   * Returns an instance of the <code>EndpointSecurityManager</code>.
   *
   * @return an instance of <code>EndpointSecurityManager</code>
   * @throws com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException
   *           in case the instance cannot be created
   */
  public EndpointSecurityManager getEndpointSecurityManagerInstance() throws SAML2ServiceInstantiationException {
    return instantiateService(EndpointSecurityManager.class, ENDPOINT_SECURITY_MANAGER_NW_ADAPTER,
        ENDPOINT_SECURITY_MANAGER_LJS_ADAPTER);
  }

  /**
   * Returns an instance of the <code>ArtifactStorage</code>.
   * 
   * @return the artifact storage instance
   * @throws com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException
   *           in case the service could not be instantiated
   */
  private ArtifactStorage getArtifactStorageInstance() throws SAML2ServiceInstantiationException {
    // Kept private so the storage is only reached through getArtifactServiceInstance(), which runs
    // init() before use.
    return instantiateService(ArtifactStorage.class, ARTIFACT_STORAGE_NW_ADAPTER, ARTIFACT_STORAGE_LJS_ADAPTER);
  }
  
  /**
   * Kept private for the same reason: getConsumedAssertionService() runs init() before handing out
   * the storage.
   */
  private ConsumedAssertionStorage getConsumedAssertionStorageInstance() throws SAML2ServiceInstantiationException {
    return instantiateService(ConsumedAssertionStorage.class, ASSERTION_STORAGE_NW_ADAPTER, ASSERTION_STORAGE_LJS_ADAPTER);
  }
  
  /**
   * Returns an instance of the <code>CommonServices</code> interface.
   * 
   * @return an instance of common services
   * @throws com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException
   *           is thrown in case services cannot be instantiated
   */
  public CommonServices getCommonServicesInstance() throws SAML2ServiceInstantiationException {
    return instantiateService(CommonServices.class, COMMON_SERVICES_NW_ADAPTER, COMMON_SERVICES_LJS_ADAPTER);
  }

  /**
   * Register an adapter for the <code>SSO2Service</code> service.
   * 
   * @param adapterInstance
   *          an instance of the adapter that is to be installed
   * @throws com.sap.security.saml2.lib.common.SAML2Exception
   *           is thrown in case registration fails for whatever reason
   */
  public void registerSSO2Service(final SSO2Service adapterInstance) throws SAML2Exception {
    registerServiceAdapter(SSO2Service.class, adapterInstance);
  }

  /**
   * Register an adapter for the <code>EndpointSecurityManager</code> service.
   *
   * @param adapterInstance
   *          an instance of the adapter that is to be installed
   * @throws com.sap.security.saml2.lib.common.SAML2Exception
   *           is thrown in case registration fails for whatever reason
   */
  public void registerEndpointSecurityManager(final EndpointSecurityManager adapterInstance) throws SAML2Exception {
    registerServiceAdapter(EndpointSecurityManager.class, adapterInstance);
  }

  /**
   * Register an adapter for the <code>ArtifactStorage</code> service.
   * 
   * @param adapterInstance
   *          an instance of the adapter that is to be installed
   * @throws com.sap.security.saml2.lib.common.SAML2Exception
   *           is thrown in case registration fails for whatever reason
   */
  public void registerArtifactStorage(final ArtifactStorage adapterInstance) throws SAML2Exception {
    registerServiceAdapter(ArtifactStorage.class, adapterInstance);
  }
  
  public void registerConsumedAssertionStorage(final ConsumedAssertionStorage adapterInstance) throws SAML2Exception {
    registerServiceAdapter(ConsumedAssertionStorage.class, adapterInstance);
  }

  /**
   * Register an adapter for the <code>CommonServices</code> service
   * 
   * @param adapterInstance
   *          an instance of the adapter that is to be installed
   * @throws com.sap.security.saml2.lib.common.SAML2Exception
   *           is thrown in case registration fails for whatever reason
   */
  public void registerCommonServices(final CommonServices adapterInstance) throws SAML2Exception {
    registerServiceAdapter(CommonServices.class, adapterInstance);
  }

  /**
   * Unregister <code>SSO2Service</code>.
   * 
   * @param adapterInstance
   *          an adapter instance to be unregistered
   */
  public void unregisterSSO2Service(final SSO2Service adapterInstance) {
    unregisterServiceAdapter(SSO2Service.class, adapterInstance);
  }

  /**
   * Unregister <code>EndpointSecurityManager</code>.
   *
   * @param adapterInstance
   *          an adapter instance to be unregistered
   */
  public void unregisterEndpointSecurityManager(final EndpointSecurityManager adapterInstance) {
    unregisterServiceAdapter(EndpointSecurityManager.class, adapterInstance);
  }

  /**
   * Unregister <code>ArtifactStorage</code>.
   * 
   * @param adapterInstance
   *          an adapter instance to be unregistered
   */
  public void unregisterArtifactStorage(final ArtifactStorage adapterInstance) {
    unregisterServiceAdapter(ArtifactStorage.class, adapterInstance);
  }
  
  public void unregisterConsumedAssertionStorage(final ConsumedAssertionStorage adapterInstance) {
    unregisterServiceAdapter(ConsumedAssertionStorage.class, adapterInstance);
  }

  /**
   * Unregister <code>CommonServices</code>.
   * 
   * @param adapterInstance
   *          an adapter instance to be unregistered
   */
  public void unregisterCommonServices(final CommonServices adapterInstance) {
    unregisterServiceAdapter(CommonServices.class, adapterInstance);
  }
  
  /**
   * Synchronized so concurrent first callers create and init the storage only once. If init fails,
   * artifactService stays null and the next call starts over with a fresh storage instance.
   */
  public synchronized ArtifactService getArtifactServiceInstance() {
    if (this.artifactService == null) {
      // The storage is kept in a field, not only passed to the service, so that destroy() can
      // release it.
      this.artifactStorage = getArtifactStorageInstance();
      
      try {
        artifactStorage.init();
      } catch (SAML2ConfigurationException e) {
        // This method declares no throws clause, so SAML2ServiceInstantiationException must be
        // unchecked. Both failure kinds reach callers wrapped in it with the same message.
        throw new SAML2ServiceInstantiationException("Could not initialize artifact storage", e);
      } catch (SAML2Exception e) {
        throw new SAML2ServiceInstantiationException("Could not initialize artifact storage", e);
      }
      
      // The service is created only after the storage's init() returned, so it never sees an
      // uninitialized storage.
      this.artifactService = new ArtifactServiceImpl(this.artifactStorage);
    }

    return this.artifactService;
  }
  
  /**
   * Same lazy, synchronized pattern as getArtifactServiceInstance. A failed init leaves
   * assertionService null, so the next call retries.
   */
  public synchronized ConsumedAssertionService getConsumedAssertionService() {
    if (this.assertionService == null) {
      this.consumedAssertionStorage = getConsumedAssertionStorageInstance();
      
      try {
        consumedAssertionStorage.init();
      } catch (SAML2ConfigurationException e) {
        throw new SAML2ServiceInstantiationException("Could not initialize consumed assertion storage", e);
      } catch (SAML2Exception e) {
        throw new SAML2ServiceInstantiationException("Could not initialize consumed assertion storage", e);
      }
      
      // Created only after consumedAssertionStorage.init() succeeded.
      this.assertionService = new ConsumedAssertionServiceImpl(this.consumedAssertionStorage);
    }

    return this.assertionService;
  }
  
  /**
   * Every call returns the same validator instance.
   */
  public SAML2SignatureValidator getSignatureValidator() {
    return signatureValidator;
  }
  
}
