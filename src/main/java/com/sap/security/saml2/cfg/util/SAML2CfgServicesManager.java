package com.sap.security.saml2.cfg.util;

import com.sap.security.saml2.cfg.interfaces.services.HTTPDestinationService;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgKeystoreService;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgSecurityChecker;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgStorage;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ServicesManagerBase;
import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Class used for management of the services adapters providing access to the administrative services available in the SAML2 configuration library.
 * <p>It allows the default adapter instances to be instantiated and to be replaced (registered) with custom ones.
  <p>As this class is singleton, to retrieve its instance use the getInstance method. 
 * 
 */
public final class SAML2CfgServicesManager extends SAML2ServicesManagerBase
{
   /**
    * Default adapters are named as strings and loaded by reflection, so a renamed or moved adapter
    * class fails only at run time, inside instantiateService. Each service has one NW and one LJS
    * class name.
    */
   private static final String CFG_SECURITY_CHECKER_NW_ADAPTER = 
      "com.sap.security.saml2.cfg.nwadapters.SAML2CfgSecurityCheckerNWAdapter";

   private static final String CFG_SECURITY_CHECKER_LJS_ADAPTER = 
      "com.sap.security.saml2.cfg.ljsadapters.SAML2CfgSecurityCheckerLJSAdapter";

   private static final String CFG_KEYSTORE_SERVICE_NW_ADAPTER = 
      "com.sap.security.saml2.cfg.nwadapters.SAML2CfgKeystoreServiceNWAdapter";

   private static final String CFG_KEYSTORE_SERVICE_LJS_ADAPTER = 
      "com.sap.security.saml2.cfg.ljsadapters.SAML2CfgKeystoreServiceLJSAdapter";

   private static final String CFG_STORAGE_NW_ADAPTER = 
      "com.sap.security.saml2.cfg.nwadapters.SAML2CfgStorageNWAdapter";

   private static final String CFG_STORAGE_LJS_ADAPTER = 
      "com.sap.security.saml2.cfg.ljsadapters.filestorage.SAML2CfgFileStorageAdapter";

   private static final String HTTP_DESTINATIONS_NW_ADAPTER = 
      "com.sap.security.saml2.cfg.nwadapters.HTTPDestinationServiceNWAdapter";

   private static final String HTTP_DESTINATIONS_LJS_ADAPTER = 
      "com.sap.security.saml2.cfg.ljsadapters.HTTPDestinationServiceLJSAdapter";
   
   /**
    * Holds the adapters that are registered or already created, keyed by the service interface
    * Class. The getter, register and unregister methods of one service must all pass the same
    * interface literal, or they address different entries.
    */
   private final Map<Class, Object> adapterInstances = new HashMap();
   
   /**
    * Created eagerly during class initialization, which the JVM runs once, so getInstance needs no
    * lazy-initialization lock.
    */
   private static final SAML2CfgServicesManager INSTANCE = new SAML2CfgServicesManager();
   
   public static SAML2CfgServicesManager getInstance()
   {
      return INSTANCE;
   }
   
   /**
    * Private so that INSTANCE stays the only object and all callers share one adapter map.
    */
   private SAML2CfgServicesManager()
   {}
   
   /**
    * Loads through this class's own class loader. The adapter needs an accessible no-argument
    * constructor: a missing class surfaces as ClassNotFoundException, and a missing or
    * inaccessible constructor surfaces as InstantiationException or IllegalAccessException.
    */
   protected Object instantiateClass(String className)
      throws InstantiationException,
        IllegalAccessException,
        ClassNotFoundException
   {
      return Class.forName(className).newInstance();
   }
   
   /**
    * Returns the live map, not a copy, so changes made through it change this manager's
    * registrations.
    */
   protected Map<Class, Object> getAdapterInstances()
   {
      return adapterInstances;
   }
   
   /**
    * Gets an instance of a configuration security checking service. If none has been registered by the user,
    * one of the default adapters is instantiated.
    * @return An instance of a security checker service
    * @throws SAML2ServiceInstantiationException Thrown if an adapter was not found or could not be instantiated.
    */
   public SAML2CfgSecurityChecker getCfgSecurityCheckerInstance()
      throws SAML2ServiceInstantiationException
   {
      // Both default names are passed, NW first and then LJS, and the base class decides which one
      // applies. The other three getters follow the same pattern.
      return this.instantiateService(
         SAML2CfgSecurityChecker.class,
         SAML2CfgServicesManager.CFG_SECURITY_CHECKER_NW_ADAPTER,
         SAML2CfgServicesManager.CFG_SECURITY_CHECKER_LJS_ADAPTER);
   }
   
   /**
    * Gets an instance of a configuration keystore service access service. 
    * If none has been registered by the user,
    * one of the default adapters is instantiated.
    * @return An instance of a keystore service
    * @throws SAML2ServiceInstantiationException Thrown if an adapter was not found or could not be instantiated.
    */
   public SAML2CfgKeystoreService getCfgKeystoreServiceInstance()
      throws SAML2ServiceInstantiationException
   {
      return this.instantiateService(
         SAML2CfgKeystoreService.class,
         SAML2CfgServicesManager.CFG_KEYSTORE_SERVICE_NW_ADAPTER,
         SAML2CfgServicesManager.CFG_KEYSTORE_SERVICE_LJS_ADAPTER);
   }
   
   /**
    * Gets an instance of a service used for configuration storage. 
    * If none has been registered by the user,
    * one of the default adapters is instantiated.
    * @return An instance of a configuration storage service
    * @throws SAML2ServiceInstantiationException Thrown if an adapter was not found or could not be instantiated.
    */
   public SAML2CfgStorage getCfgStorageInstance()
      throws SAML2ServiceInstantiationException
   {
      return this.instantiateService(
         SAML2CfgStorage.class,
         SAML2CfgServicesManager.CFG_STORAGE_NW_ADAPTER,
         SAML2CfgServicesManager.CFG_STORAGE_LJS_ADAPTER);
   }
   
   /**
    * Gets an instance of a service used for access to HTTP destinations. 
    * If none has been registered by the user,
    * one of the default adapters is instantiated.
    * @return An instance of an HTTP destinations access service
    * @throws SAML2ServiceInstantiationException Thrown if an adapter was not found or could not be instantiated.
    */
   public HTTPDestinationService getHTTPDestinationServiceInstance()
      throws SAML2ServiceInstantiationException
   {
      return this.instantiateService(
         HTTPDestinationService.class,
         SAML2CfgServicesManager.HTTP_DESTINATIONS_NW_ADAPTER,
         SAML2CfgServicesManager.HTTP_DESTINATIONS_LJS_ADAPTER);
   }
   
   /**
    * Registers an implementation of a SAML2 configuration security checker service. All subsequent calls
    * to getCfgSecurityCheckerInstance will return this instance. 
    * @param instance The custom implementation object to be registered.
    * @throws SAML2Exception Thrown if the adapter could not be registered.
    */
   public void registerCfgSecurityChecker(SAML2CfgSecurityChecker instance) throws SAML2Exception
   {
      // The key is the interface Class, not the runtime class of the instance, so
      // getCfgSecurityCheckerInstance finds the registered object whatever its concrete type.
      this.registerServiceAdapter(SAML2CfgSecurityChecker.class, instance);
   }
   
   /**
    * Registers an implementation of a SAML2 keystore service. All subsequent calls
    * to getCfgKeystoreServiceInstance will return this instance. 
    * @param instance The custom implementation object to be registered.
    * @throws SAML2Exception Thrown if the adapter could not be registered.
    */
   public void registerCfgKeystoreService(SAML2CfgKeystoreService instance) throws SAML2Exception
   {
      this.registerServiceAdapter(SAML2CfgKeystoreService.class, instance);
   }
   
   /**
    * Registers an implementation of a SAML2 configuration storage service. All subsequent calls
    * to getCfgStorageInstance will return this instance. 
    * @param instance The custom implementation object to be registered.
    * @throws SAML2Exception Thrown if the adapter could not be registered.
    */
   public void registerCfgStorage(SAML2CfgStorage instance) throws SAML2Exception
   {
      this.registerServiceAdapter(SAML2CfgStorage.class, instance);
   }
   
   /**
    * Registers an implementation of a SAML2 HTTP destinations access service. All subsequent calls
    * to getHTTPDestinationServiceInstance will return this instance. 
    * @param instance The custom implementation object to be registered.
    * @throws SAML2Exception Thrown if the adapter could not be registered.
    */
   public void registerHTTPDestinationService(HTTPDestinationService instance) throws SAML2Exception
   {
      this.registerServiceAdapter(HTTPDestinationService.class, instance);
   }
   
   /**
    * Unregisters a custom implementation of a SAML2 configuration security checker service so that the default one will be used 
    * when obtaining the instance.
    * @param instance The custom implementation object to be unregistered.
    */
   public void unregisterCfgSecurityChecker(SAML2CfgSecurityChecker instance)
   {
      this.unregisterServiceAdapter(SAML2CfgSecurityChecker.class, instance);
   } 
   
   /**
    * Unregisters a custom implementation of a SAML2 keystore service so that the default one will be used 
    * when obtaining the instance.
    * @param instance The custom implementation object to be unregistered.
    */
   public void unregisterCfgKeystoreService(SAML2CfgKeystoreService instance)
   {
      this.unregisterServiceAdapter(SAML2CfgKeystoreService.class, instance);
   }
   
   /**
    * Unregisters a custom implementation of a SAML2 configuration storage service so that the default one will be used 
    * when obtaining the instance.
    * @param instance The custom implementation object to be unregistered.
    */
   public void unregisterCfgStorage(SAML2CfgStorage instance)
   {
      this.unregisterServiceAdapter(SAML2CfgStorage.class, instance);
   }
   
   /**
    * Unregisters a custom implementation of a SAML2 HTTP destinations access service so that the default one will be used 
    * when obtaining the instance.
    * @param instance The custom implementation object to be unregistered.
    */
   public void unregisterHTTPDestinationService(HTTPDestinationService instance)
   {
      this.unregisterServiceAdapter(HTTPDestinationService.class, instance);
   }
}
