package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;

import java.util.Map;

/**
 * Hands out service adapters. A registered adapter, or one created before, wins. Otherwise the
 * application server's (NW) adapter class is loaded, and when that class is absent the
 * lightweight (LJS) one. The subclass names the classes, loads them and keeps the instances.
 */
public abstract class SAML2ServicesManagerBase
{
    protected SAML2ServicesManagerBase()
    {
    }

    /**
     * Creates an instance of the named class.
     */
    protected abstract Object instantiateClass(String className)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException;

    /**
     * Returns the live map of adapter instances, keyed by service interface.
     */
    protected abstract Map<Class, Object> getAdapterInstances();

    /**
     * Returns the adapter for the service interface, creating the default one if none is there.
     *
     * @throws SAML2ServiceInstantiationException if neither default class can be loaded or created
     */
    protected synchronized <T> T instantiateService(Class<T> serviceInterface, String nwAdapterClassName,
            String ljsAdapterClassName) throws SAML2ServiceInstantiationException
    {
        Map<Class, Object> adapters = getAdapterInstances();
        Object adapter = adapters.get(serviceInterface);
        if (adapter == null) {
            try {
                try {
                    adapter = instantiateClass(nwAdapterClassName);
                } catch (ClassNotFoundException e) {
                    adapter = instantiateClass(ljsAdapterClassName);
                }
            } catch (Exception e) {
                throw new SAML2ServiceInstantiationException("Could not instantiate an adapter for "
                        + serviceInterface.getName(), e);
            }
            if (!serviceInterface.isInstance(adapter)) {
                throw new SAML2ServiceInstantiationException("Adapter " + adapter.getClass().getName()
                        + " does not implement " + serviceInterface.getName(), null);
            }
            adapters.put(serviceInterface, adapter);
        }
        return serviceInterface.cast(adapter);
    }

    /**
     * Registers the adapter for the service interface in place of any other.
     *
     * @throws SAML2Exception if the adapter is null or does not implement the interface
     */
    protected synchronized void registerServiceAdapter(Class serviceInterface, Object adapterInstance)
            throws SAML2Exception
    {
        if (adapterInstance == null || !serviceInterface.isInstance(adapterInstance)) {
            throw new SAML2Exception("Cannot register " + adapterInstance + " as an adapter for "
                    + serviceInterface.getName());
        }
        getAdapterInstances().put(serviceInterface, adapterInstance);
    }

    /**
     * Removes the adapter of the service interface if it is the given one, so that the default
     * adapter is created next time.
     */
    protected synchronized void unregisterServiceAdapter(Class serviceInterface, Object adapterInstance)
    {
        Map<Class, Object> adapters = getAdapterInstances();
        if (adapterInstance != null && adapters.get(serviceInterface) == adapterInstance) {
            adapters.remove(serviceInterface);
        }
    }
}
