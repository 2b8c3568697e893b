/*
 * Declares an empty class with no fields or behavior of its own.
 */
package unnamed

class ConfigData
