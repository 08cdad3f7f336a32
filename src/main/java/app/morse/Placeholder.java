/*
 * Declares an empty final class with no fields or methods.
 */
package app.morse;

public final class Placeholder {
}
