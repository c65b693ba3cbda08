/*
 * Stand-in for the maker's logging API (com.sap.tc.logging), which no registry serves. Only the
 * members the project calls are here, written over java.util.logging.
 */
package com.sap.tc.logging;

import java.util.logging.Logger;

/**
 * A log category: a named java.util.logging logger that messages for administrators go to.
 */
public class Category
{
    /**
     * The security category that the project's categories are made under.
     */
    public static final Category SYS_SECURITY = new Category("/System/Security");

    private final String name;

    private final Logger logger;

    private Category(String name)
    {
        this.name = name;
        this.logger = Logger.getLogger(name);
    }

    /**
     * Returns the category with the given name under the parent category.
     */
    public static Category getCategory(Category parent, String name)
    {
        return new Category(parent.name + "/" + name);
    }

    Logger getLogger()
    {
        return logger;
    }

    public String toString()
    {
        return name;
    }
}
