/*
 * Declares no members. The tests pass null wherever handleTouch expects one.
 */
package com.pelvalia.core.rendering;

public class PickResult {
}
