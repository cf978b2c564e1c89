/*
 * Declares no members. Events and renderables carry one, and the tests also pass null.
 */
package com.pelvalia.data;

public class POI {
}
