/*
 * Builds DriverPropertyInfo entries in the order addProperty is called, for the package to read
 * from properties.
 */
package com.obvivio.jdbc.sqlserverbase;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the connection properties a connection describes, with their defaults and choices.
 */
public class PropertyCollector
{
    final List<DriverPropertyInfo> properties = new ArrayList<DriverPropertyInfo>();

    public void addProperty(String name, String description, String defaultValue, String[] choices,
        boolean required)
    {
        // Each call adds a new entry even if the name repeats; choices is stored as the same array
        // reference.
        DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
        info.description = description;
        info.choices = choices;
        info.required = required;
        properties.add(info);
    }
}
