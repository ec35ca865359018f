/*
 * Adds one title to the user's favorites with a POST.
 */
package api2

import api.HttpMethod

class FavoriteTitleAddRequest(titleId: String) : FavoriteTitleRequest(HttpMethod.POST, titleId)
