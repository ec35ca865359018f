/*
 * Concrete repository adding nothing to BaseRepository's request tracking and error mapping.
 */
package repository

class DefaultRepository : BaseRepository()
