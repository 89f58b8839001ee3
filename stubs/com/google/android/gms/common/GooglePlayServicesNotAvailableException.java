// Stand-in for Google Play services (not the vendor's code): Play services are missing.
package com.google.android.gms.common;

/**
 * Carries no errorCode, unlike Play services' exception.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
