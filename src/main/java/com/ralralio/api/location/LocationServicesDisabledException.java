/*
 * Checked exception LocationService throws when a provider is disabled; its protected constructors
 * limit creation to this package and subclasses.
 */
package com.ralralio.api.location;

public class LocationServicesDisabledException extends Exception
{
    private static final long serialVersionUID = 1L;

    protected LocationServicesDisabledException(String message) {
       super(message);
    }

    protected LocationServicesDisabledException(String message, Exception cause) {
        super(message, cause);
     }

}
