/*
 * An event class with no fields; only its type is posted.
 */
package event

class RouteEvent
