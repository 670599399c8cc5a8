/*
 * Carries one mutable long byte count that is visible inside the package.
 */
package info.selmevia.taskmanager;

public class NetworkStatBucketData {
    long bytes;
}
