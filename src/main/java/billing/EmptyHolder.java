/*
 * Declares an empty public class with no fields or methods.
 */
package billing;

public class EmptyHolder {}
