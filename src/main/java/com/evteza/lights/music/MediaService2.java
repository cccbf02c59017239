/*
 * Declares an empty class with no fields or methods.
 */
package com.evteza.lights.music;

public class MediaService2 {
}
