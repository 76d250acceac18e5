package org.tensorflow.demo.env;

/**
 * Stand-in for the vendor's image helper org.tensorflow.demo.env.ImageUtils (no registry serves
 * it). The app only reads the static field {@code a} to load the class; its value is unused.
 */
public class ImageUtils {
    public static Object a;
}
