/*
 * Lists the five HTTP request methods as enum constants.
 */
package api

enum class HttpMethod {
    GET, POST, PUT, PATCH, DELETE
}
