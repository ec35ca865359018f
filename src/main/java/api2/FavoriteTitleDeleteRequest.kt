/*
 * Removes one title from the user's favorites with a DELETE.
 */
package api2

import api.HttpMethod

class FavoriteTitleDeleteRequest(titleId: String) : FavoriteTitleRequest(HttpMethod.DELETE, titleId)
