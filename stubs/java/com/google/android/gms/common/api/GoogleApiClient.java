// Stand-in for Google Play services (not available here): a type only, no caller creates one.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
